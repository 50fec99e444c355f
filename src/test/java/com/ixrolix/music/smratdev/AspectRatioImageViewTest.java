package com.ixrolix.music.smratdev;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /**
     * The activity is built but not set up, and serves only as a context.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).get();

    /**
     * The view may take 300 px of width at most.
     */
    private static final int ROOM = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST);

    /** Measures a view of a 200x100 drawable 300 wide at most, with the height spec given, and returns its size. */
    private String measure(String adjust, String widthRatio, ViewGroup parent, int heightSpec) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust);
        if (widthRatio != null) {
            // "@+id/recycler" resolves to R.id.recycler, the id the reference FrameLayout below is
            // given.
            attrs.addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.referenceView, "@+id/recycler");
        }
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        if (parent != null) {
            // The view is added before measuring so it can search its parent chain for the
            // reference.
            parent.addView(view);
        }
        view.measure(ROOM, heightSpec);
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void sizeFollowsDrawableAndAttributes() {
        // The 200x100 drawable fills 300 wide, so its height is 300 x 100 / 200 = 150.
        assertEquals("300x150", measure("width|height", null, null, ROOM));
        // In a vertical scroller the height is unspecified and bounds nothing.
        assertEquals("300x150", measure("width|height", null, null, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)));
        // Only the height follows the usable width; the width stays the drawable's.
        assertEquals("200x150", measure("width", null, null, ROOM));

        // The reference view caps the width at 400 x 0.5.
        FrameLayout reference = new FrameLayout(activity);
        reference.setId(R.id.recycler);
        reference.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        // At a width of 200, the height is 200 x 100 / 200 = 100.
        assertEquals("200x100", measure("width|height", "0.5", reference, ROOM));

        // A reference view that is no ancestor caps nothing, up to the window's root.
        Activity shown = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout content = new FrameLayout(shown);
        shown.setContentView(content);
        assertEquals("300x150", measure("width|height", "0.5", content, ROOM));
    }
}
