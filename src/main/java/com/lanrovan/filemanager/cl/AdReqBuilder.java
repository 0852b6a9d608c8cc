/*
 * Builds an AdMob request that carries the "npa" and "rdp" extras for the AdMob adapter; every
 * call returns a new request.
 */
package com.lanrovan.filemanager.cl;

import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

public class AdReqBuilder {

    public static AdRequest get() {
        Bundle extras = new Bundle();
        extras.putString("npa", "1");
        extras.putInt("rdp", 1);

        return new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .build();
    }
}
