package com.ixrolix.music.smratdev;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service that shows the app's banner ads, which is not rebuilt here: it shows
 * no ad and hides the banner's place.
 */
final class AdHelper {
    private AdHelper() {
    }

    static void loadBannerAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    static void onActivityRestart() {
    }
}
