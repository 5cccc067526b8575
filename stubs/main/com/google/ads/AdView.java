/*
 * Stand-in for the ad service (com.google.ads): a plain, blank banner of the given size.
 * loadAd fetches nothing and tells the listener the ad was received.
 */
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View implements Ad {
    private AdListener mListener;
    public boolean destroyed = false;

    public AdView(Activity activity, AdSize size, String adUnitId) {
        super(activity);
        setMinimumWidth(size.width);
        setMinimumHeight(size.height);
    }

    public void setAdListener(AdListener listener) {
        mListener = listener;
    }

    public void loadAd(AdRequest request) {
        if (mListener != null) {
            mListener.onReceiveAd(this);
        }
    }

    public void destroy() {
        destroyed = true;
    }
}
