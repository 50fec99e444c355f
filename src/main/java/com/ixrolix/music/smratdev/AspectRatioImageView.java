/*
 * Sizes an ImageView to follow its drawable's intrinsic proportions, using two bit flags read once
 * from XML attributes to choose which sides are adjusted. onMeasure starts from the space the
 * parent offers minus padding and may cap it by a scaled size of a named ancestor view. It then
 * derives the free side or sides from the drawable and passes exact specs on to the ImageView
 * measure. Without a drawable, flags or a usable intrinsic size, the parent's specs pass through
 * unchanged.
 */
package com.ixrolix.music.smratdev;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    @SuppressWarnings({"UnusedDeclaration"})

    // attributes from XML
    private final boolean adjustWidth;
    private final boolean adjustHeight;
    /**
     * Id of an ancestor whose scaled size caps the usable area; -1 means none.
     */
    private final int     referenceViewId;
    /**
     * Multipliers for the reference view's width and height; both default to 1.0, and with both at
     * 1.0 the reference view is ignored.
     */
    private final double  widthRatio;
    private final double  heightRatio;
    // end attributes from XML

    public AspectRatioImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs,
                                int defStyle)
    {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.
                AspectRatioImageView, defStyle, 0);

        // Index 0 holds one integer bit field: bit 0x01 turns on width adjustment and bit 0x02
        // height adjustment, so a value of 3 sets both.
        adjustWidth     = (a.getInt(0, 0) & 0x01) == 0x01;
        adjustHeight    = (a.getInt(0, 0) & 0x02) == 0x02;
        referenceViewId = a.getResourceId(2, -1);
        widthRatio      = a.getFloat(3, 1.0f);
        heightRatio     = a.getFloat(1, 1.0f);
        // All values are read before the array goes back to its pool.
        a.recycle();
    }

    @Override
    @SuppressWarnings({"UnnecessaryBoxing"})
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int   widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int   heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int   widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int   heightSize = MeasureSpec.getSize(heightMeasureSpec);
        final int horizontalPadding = getPaddingLeft() + getPaddingRight();
        final int verticalPadding   = getPaddingTop() + getPaddingBottom();
        // Usable sizes are the spec sizes without padding and go negative when the padding is
        // larger than the offered size.
        double usableWidth  = MeasureSpec.getSize(widthMeasureSpec) -
                              horizontalPadding;
        double usableHeight = MeasureSpec.getSize(heightMeasureSpec) -
                              verticalPadding;

        // The ancestor cap applies only when a reference id is set and at least one ratio differs
        // from 1.0.
        if (referenceViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0))
        {
            ViewParent parent = getParent();

            // Walks up the parent views until the view with referenceViewId is found; the window's
            // root above them is no View and ends the walk.
            while (parent instanceof View) {
                View v = (View) parent;
                if (v.getId() == referenceViewId) {
                    ViewGroup.LayoutParams params = v.getLayoutParams();

                    if (params != null) {
                        // A positive layout width is used as given; wrap_content and match_parent
                        // are negative constants, so the measured width is used instead. Example:
                        // width 400, ratio 0.5 and padding 20 give 180.
                        Double refWidth = Double.valueOf(
                                (params.width > 0 ?
                                params.width :
                                v.getMeasuredWidth()) * widthRatio -
                                horizontalPadding);
                        Double refHeight = Double.valueOf(
                                (params.height > 0 ?
                                params.height * heightRatio :
                                v.getMeasuredHeight() * heightRatio) -
                                verticalPadding);

                        // The cap only shrinks: a non-positive reference, or one larger than the
                        // usable size, leaves the usable size unchanged.
                        if (refWidth > 0 && usableWidth > refWidth) {
                            usableWidth = refWidth;
                        }
                        if (refHeight > 0 && usableHeight > refHeight) {
                            usableHeight = refHeight;
                        }
                    }
                    // The search stops at the first match, even when that view has no layout
                    // params.
                    break;
                }
                parent = v.getParent();
            }
        }

        Drawable d = getDrawable();

        if (d != null) {
            if (adjustWidth && adjustHeight) {
                double dWidth = d.getIntrinsicWidth();
                double dHeight = d.getIntrinsicHeight();

                // Scales the drawable by the smaller of the two fit ratios so it fits both ways.
                // Example: a 200x100 drawable in a 300x400 usable area gives ratios 1.5 and 4, so
                // 300x150 plus padding.
                if (dWidth > 0 && dHeight > 0) {
                    double wRatio = Math.abs(usableWidth / dWidth);
                    // A vertical scroller's unspecified height of zero sets no bound: the width decides.
                    double hRatio = heightMode == MeasureSpec.UNSPECIFIED && usableHeight <= 0 ? wRatio :
                                    Math.abs(usableHeight / dHeight);
                    double ratio  = Math.min(wRatio, hRatio);

                    // Adding 0.5 before the int cast rounds to the nearest value instead of
                    // truncating.
                    widthSize  = (int)(dWidth * ratio + 0.5) + horizontalPadding;
                    heightSize = (int)(dHeight * ratio + 0.5) + verticalPadding;
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(widthSize,
                                                        MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(heightSize,
                                                        MeasureSpec.EXACTLY));
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (adjustWidth) {
                double dWidth  = d.getIntrinsicWidth();
                double dHeight = d.getIntrinsicHeight();

                // Height is the usable width times height over width, and the width spec passes
                // through. Example: 300 wide with a 200x100 drawable gives 150 plus vertical
                // padding.
                if (dWidth > 0) {
                    double ratio = dHeight / dWidth;

                    heightSize  = (int)(usableWidth * ratio + 0.5) + verticalPadding;
                    super.onMeasure(
                            widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(heightSize,
                                                        MeasureSpec.EXACTLY));
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (adjustHeight) {
                double dWidth  = d.getIntrinsicWidth();
                double dHeight = d.getIntrinsicHeight();

                // Width is the usable height times width over height, and the height spec passes
                // through. Example: 150 high with a 200x100 drawable gives 300 plus horizontal
                // padding.
                if (dHeight > 0) {
                    double ratio  = dWidth / dHeight;

                    widthSize = (int)(usableHeight * ratio + 0.5) + horizontalPadding;

                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(widthSize,
                                                        MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
