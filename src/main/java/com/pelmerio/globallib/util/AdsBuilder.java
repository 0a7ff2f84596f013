/*
 * Builds a banner ad view with the given size and unit id, adds it to a LinearLayout found in the
 * activity by id, and shows that layout once an ad loads. Call load() after construction to
 * request an ad, and destroy() when done. Every method prints exceptions rather than throwing
 * them.
 */
package com.pelmerio.globallib.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class AdsBuilder {
    private AdView adView = null;
    
    /**
     * Uses the smart banner size.
     */
    public AdsBuilder(Activity act, int containerId, String unitId) {
        init(act, containerId, unitId, AdSize.SMART_BANNER);
    }
    
    public AdsBuilder(Activity act, int containerId, String unitId, AdSize adSize) {
        init(act, containerId, unitId, adSize);
    }
    
    private void init(Activity act, int containerId, String unitId, AdSize adSize) {
        try {
            // Criar a view de anúncio.
            adView = new AdView(act);
            adView.setAdSize(adSize);
            adView.setAdUnitId(unitId);

            // Inserir a view no layout.
            final LinearLayout linearLayout = act.findViewById(containerId);
            // A missing id or a non-LinearLayout view throws here and is caught, so adView exists
            // but is never attached.
            linearLayout.addView(adView);
            
            // Escutar o evento de anúncio carregado.
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // Nothing changes the container's visibility unless an ad loads.
                    linearLayout.setVisibility(View.VISIBLE);
                }
            });
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public void destroy() {
        try {
            if (adView != null) adView.destroy();
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }
    
    @SuppressLint("MissingPermission")
    public void load() {
        try {
            if (adView != null) {
                AdRequest.Builder builder = new AdRequest.Builder();
                // Sends a request built with no extra options.
                adView.loadAd(builder.build());
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }
}
