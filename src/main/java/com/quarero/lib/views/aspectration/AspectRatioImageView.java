/*
 * Measures as a normal ImageView first, then, when widthHeightRatio is positive, keeps the
 * measured width and replaces the height with one that matches the ratio.
 */
package com.quarero.lib.views.aspectration;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView whose height follows its width: height = width / widthHeightRatio. A ratio of 0 or
 * less leaves the normal measuring.
 */
public class AspectRatioImageView extends ImageView {

    public float widthHeightRatio = 0f;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setWidthHeightRatio(float ratio) {
        this.widthHeightRatio = ratio;
        // Asks for a new measure pass so that the new ratio takes effect.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (widthHeightRatio > 0f) {
            int width = getMeasuredWidth();
            // For example, width 300 with ratio 1.5 gives height 200. The height spec is ignored
            // here, and the cast truncates.
            setMeasuredDimension(width, (int) (width / widthHeightRatio));
        }
    }
}
