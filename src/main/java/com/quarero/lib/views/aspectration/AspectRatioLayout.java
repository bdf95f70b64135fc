/*
 * Fills in whichever side the parent did not give exactly, using the exact side and a fixed 16:9
 * ratio. It then lets FrameLayout measure its children with both sides exact.
 */
package com.quarero.lib.views.aspectration;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * FrameLayout that keeps a width:height ratio (16:9): the side that is not fixed by its measure
 * spec (wrap_content) is derived from the other.
 */
public class AspectRatioLayout extends FrameLayout {
    /**
     * Width divided by height. There is no setter, so every instance uses 16:9.
     */
    private float ratio = 16f / 9f;

    public AspectRatioLayout(Context context) {
        super(context);
    }

    public AspectRatioLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AspectRatioLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // When both sides are exact, or neither is, the specs pass through unchanged and the ratio
        // is not applied.
        if (widthMode == MeasureSpec.EXACTLY && heightMode != MeasureSpec.EXACTLY) {
            int h = (int) (width / ratio);
            // An exact width of 1600 gives h = 900. Under an AT_MOST limit of 600 the height
            // becomes 600, which drops the ratio to respect the limit; under UNSPECIFIED the
            // height stays 900.
            height = heightMode == MeasureSpec.AT_MOST ? Math.min(h, height) : h;
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        } else if (heightMode == MeasureSpec.EXACTLY && widthMode != MeasureSpec.EXACTLY) {
            // An exact height of 450 gives w = 800, which an AT_MOST width caps in the same way.
            int w = (int) (height * ratio);
            width = widthMode == MeasureSpec.AT_MOST ? Math.min(w, width) : w;
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
