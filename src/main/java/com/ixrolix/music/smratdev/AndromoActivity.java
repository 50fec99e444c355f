package com.ixrolix.music.smratdev;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view and the toolbar, offers up navigation when a
 * parent screen can be reached, tells the screen its toolbar colour and loads ads after start-up.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Finds whether a screen has a parent screen of the app to navigate up to. */
    static class ParentNavigation {
        /**
         * True for the "material" navigation style (the toolbar's up arrow) when the screen's
         * parent class list names another activity than the screen itself.
         */
        boolean isReachable(Activity activity, String navigationStyle) {
            // Only AndromoActivity subclasses expose parent class names, so any other activity, or
            // any style other than "material", is never reachable.
            if (!"material".equals(navigationStyle) || !(activity instanceof AndromoActivity)) {
                return false;
            }
            for (String className : ((AndromoActivity) activity).getParentClassNamesArray()) {
                // The list holds simple names, so they are qualified with the package first. One
                // name other than the screen's own is enough; an empty list, or one naming only
                // this screen, gives false.
                if (!activity.getClass().getName().equals(activity.getPackageName() + "." + className)) {
                    return true;
                }
            }
            return false;
        }
    }

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    /** Told the toolbar's colour (-1 when unknown) and an accent colour that reads on it. */
    protected void onToolbarSwatchReady(int swatch, int accentColor) {
    }

    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses inflate their layout here, and the toolbar lookup below needs it in place.
        setContentView();
        if (isToolbarEnabled()) {
            // The toolbar has to become the support action bar before getSupportActionBar can hand
            // it back for the up arrow.
            setSupportActionBar(findViewById(R.id.toolbar));
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null && isParentReachable()) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The screen has built its views by now, so it can colour them after the toolbar.
        Toolbar toolbar = findViewById(R.id.toolbar);
        Drawable background = toolbar != null ? toolbar.getBackground() : null;
        // Only a plain colour background gives a swatch. A gradient, an image or a missing toolbar
        // gives -1, and the accent is then -1 too.
        int swatch = background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1;
        onToolbarSwatchReady(swatch, swatch != -1 ? ThemeUtils.contrastColor(swatch) : -1);
        // Posted to the decor view so ad loading runs after the messages already queued on the
        // main thread, not inside creation.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    protected void setToolbarTitle(int titleResId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        } else {
            // With no action bar, the window title is set instead.
            setTitle(titleResId);
        }
    }

    /** The part of option menus that all screens share; this app adds no common items. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        // addCommonItems is ignored; the result is the plain activity menu result.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up only finishes this screen, returning to what lies beneath it. Without a reachable
        // parent, home falls through to the default handling.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
