/*
 * Runs the player screen end to end under Robolectric with native graphics, using the shared local
 * StreamServer for remote media. host.runUntil waits first until the list holds the playlist and
 * then until the audio service reports Playing. The screen is laid out at a fixed 480 by 800
 * before the tap and again before drawing, and the bitmap uses that same size.
 */
package com.ixrolix.music.smratdev;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * Opens the player screen as the launcher does, waits for its playlist, taps the first track, lets
 * it play for a few seconds, prints what the screen shows and saves it as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenTour {
    @Test
    public void show() throws Exception {
        // Started before the activity, so the remote tracks and playlists the screen loads can be
        // fetched.
        StreamServer.start();
        AppHost host = new AppHost();
        Audio585920 screen = Robolectric.buildActivity(Audio585920.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        View root = screen.getWindow().getDecorView();
        // More than four adapter items is taken as the sign that the playlist has loaded.
        host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 4);
        // Measuring and laying out gives the RecyclerView a size so it creates rows, and
        // getChildAt(0) then returns the first track's row.
        layOut(root);
        list.getChildAt(0).performClick();
        host.runUntil(() -> host.audioService.getState() == AudioService.State.Playing);
        // idleFor advances the main looper's clock by five seconds, running any delayed
        // main-thread work that falls due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        System.out.println("Toolbar: " + toolbar.getTitle());
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            // Each row must be a ViewGroup whose first two children are TextViews; any other row
            // layout throws ClassCastException.
            System.out.println("Row " + i + ": " + ((TextView) row.getChildAt(0)).getText() + " / " + ((TextView) row.getChildAt(1)).getText());
        }
        System.out.println("Now playing: " + text(screen, R.id.track_title) + "  " + text(screen, R.id.time_current) + " / " + text(screen, R.id.time_total));
        System.out.println("Play button " + (screen.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "shown" : "hidden")
                + ", pause button " + (screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "shown" : "hidden"));

        // Laid out again, because the rows and labels may have changed while the track played.
        layOut(root);
        // NATIVE graphics mode lets draw render real pixels into this bitmap.
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private static void layOut(View root) {
        // EXACTLY on both axes makes the decor view take exactly that size, whatever its content
        // asks for.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
    }

    private static CharSequence text(Audio585920 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText();
    }
}
