// Stand-in for the ad helper library's AdManager, whose interstitial and rewarded ad services aren't
// rebuilt here: a load makes one ad of that kind ready, and a show uses it up, with nothing on screen.
package app.ads.helper.manager;

import android.app.Activity;
import android.content.Context;

public final class AdManager {

    public static final Companion Companion = new Companion();

    private static final AdManager INSTANCE = new AdManager();

    private boolean interstitialReady;
    private boolean rewardedReady;

    public static final class Companion {
        public AdManager getInstance() {
            return INSTANCE;
        }
    }

    public void loadInterstitialAd(Context context) {
        interstitialReady = true;
    }

    public void loadRewardedAd(Context context) {
        rewardedReady = true;
    }

    public void showInterstitialAd(Activity activity, AdCallback callback) {
        boolean shown = interstitialReady;
        interstitialReady = false;
        callback.onResult(shown);
    }

    public void showRewardedAd(Activity activity, AdCallback callback) {
        boolean shown = rewardedReady;
        rewardedReady = false;
        callback.onResult(shown);
    }
}
