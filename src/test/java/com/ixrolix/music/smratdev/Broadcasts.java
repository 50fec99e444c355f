package com.ixrolix.music.smratdev;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Records local broadcasts as the last part of their action, then the value of the extra given. */
final class Broadcasts extends BroadcastReceiver {
    private final List<String> sent = new ArrayList<>();
    private final String[] extras;

    Broadcasts(String[] extras, String prefix, String... actions) {
        this.extras = extras;
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(prefix + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the text after the last dot is kept: "...broadcast.STATE_CHANGED" gives
        // "STATE_CHANGED".
        String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
        for (String extra : extras) {
            // Each listed extra that is present appends " value", in the order given. Absent
            // extras add nothing.
            name += intent.hasExtra(extra) ? " " + intent.getStringExtra(extra) : "";
        }
        sent.add(name);
    }

    /** What was sent since the last call, once the main looper has delivered it. */
    List<String> take() {
        // Local broadcasts arrive through the main looper, so it is idled before copying.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> taken = new ArrayList<>(sent);
        sent.clear();
        return taken;
    }
}
