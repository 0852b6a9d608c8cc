// Stand-in for the AdMob SDK's banner view, which no registry here serves: a blank view that
// keeps the last request it was given. It loads and shows no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Unlike the SDK's loadAd, which requests and displays an ad, loadAd here only replaces the stored
 * request that getAdRequest returns, which is null before any load.
 */
public class AdView extends View {
    private AdRequest adRequest;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest) {
        this.adRequest = adRequest;
    }

    public AdRequest getAdRequest() {
        return adRequest;
    }
}
