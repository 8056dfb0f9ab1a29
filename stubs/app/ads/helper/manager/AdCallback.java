// Stand-in for the ad helper library's AdCallback: told whether an ad was shown.
package app.ads.helper.manager;

public interface AdCallback {
    void onResult(boolean isAvailable);
}
