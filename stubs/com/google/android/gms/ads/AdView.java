// Stand-in for the Google Mobile Ads SDK's AdView, whose ad service isn't rebuilt here: a banner-sized
// placeholder (a solid colour and the word "Ad") that fills every request unless a test turns filling off.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View {

    private static boolean fillsRequests = true;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private AdSize adSize = AdSize.BANNER;
    private AdListener listener;

    public AdView(Context context) {
        super(context);
    }

    /** For tests only: whether the following requests are filled. */
    public static void setFillsRequests(boolean fills) {
        fillsRequests = fills;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    /**
     * The ID is ignored in this stub, and loadAd never checks it, unlike the Mobile Ads SDK, which
     * throws when loadAd runs before the ad size and ad unit ID are set.
     */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        boolean filled = fillsRequests;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) return;
            if (filled) listener.onAdLoaded();
            else listener.onAdFailedToLoad(new LoadAdError());
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(Math.round(adSize.width * density), Math.round(adSize.height * density));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.rgb(0x30, 0x60, 0xC0));
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(getHeight() / 2f);
        canvas.drawText("Ad", getWidth() / 2f, getHeight() * 0.68f, paint);
    }
}
