/*
 * Custom view that draws a compass background, then a line image cut by a rotating mask, then a
 * rotating letters image, with the turn set by currentAngle. setAngle picks a target, and
 * animateAngle walks currentAngle toward it in fixed steps driven by Handler messages, redrawing
 * after each step. onSizeChanged fits the drawing bounds to the view and resets the target to 0.
 */
package com.quarero.app.common.medialist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.quarero.dr.novatek.wh.R;

public class CompressDashboard extends View {
    public Handler animHandler;

    /**
     * Whole degrees. This value may leave 0..360, for example -10, when setAngle arranges a short
     * turn across zero.
     */
    public int currentAngle;
    public int targetAngle;

    public Bitmap compassBitmap;

    public Bitmap lineBitmap;

    public Bitmap lineMaskBitmap;

    public Bitmap eswnBitmap;

    public Paint paint;

    public PorterDuffXfermode xfermode;

    public Rect bounds;

    public RectF layerBounds;

    public CompressDashboard(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public final void init(AttributeSet attrs, int defStyle) {

        // Built without a Looper, so it runs on the thread that constructs the view. It acts only
        // on STEP_ANIM, and each such message advances the angle by one step.
        animHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == AnimationMessages.STEP_ANIM) {
                    animateAngle();
                }
                return true;
            }
        });

        bounds = new Rect();
        layerBounds = new RectF();

        // load the bitmaps
        compassBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.db_compass_bg);
        lineBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.db_compass_line);
        lineMaskBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.db_compass_line_mask);
        eswnBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.db_compass_line_eswn);

        // DST_OUT keeps the layer's existing pixels only where the mask is transparent, so drawing
        // the mask erases the line under the mask's opaque parts.
        xfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);
        paint = new Paint();
        paint.setAntiAlias(true);
    }

    /**
     * Moves currentAngle by ANGLE_INC toward targetAngle, clamped so it never overshoots, and
     * posts another step after ANIM_DELAY only when it moved. From 0 to a target of 12 the angle
     * goes 5, 10, 12, and a fourth call finds the two equal and posts nothing. Every call
     * invalidates, the last one included.
     */
    public final void animateAngle() {
        if (targetAngle > currentAngle) {
            currentAngle += AnimationMessages.ANGLE_INC;
            currentAngle = Math.min(currentAngle, targetAngle);
            animHandler.sendEmptyMessageDelayed(AnimationMessages.STEP_ANIM,
                    AnimationMessages.ANIM_DELAY);
        } else if (targetAngle < currentAngle) {
            currentAngle -= AnimationMessages.ANGLE_INC;
            currentAngle = Math.max(currentAngle, targetAngle);
            animHandler.sendEmptyMessageDelayed(AnimationMessages.STEP_ANIM,
                    AnimationMessages.ANIM_DELAY);
        }
        Log.d("DashboardView", "currentAngle:" + currentAngle + ", targetAngle:" + targetAngle);
        invalidate();

    }

    @Override
    public void onDraw(Canvas canvas) {
        // The line image is drawn unrotated into an offscreen layer. The canvas is then rotated,
        // so only the mask and the letters turn by -currentAngle. The mask erases inside that
        // layer alone, leaving the background untouched, and restore undoes the rotation and
        // composites the layer onto the view.
        super.onDraw(canvas);

        // draw the background
        canvas.drawBitmap(compassBitmap, null, bounds, paint);

        // the line drawing stuff
        {
            // save the layer for PorterDuff
            canvas.saveLayer(layerBounds, paint, Canvas.ALL_SAVE_FLAG);

            // draw the line
            canvas.drawBitmap(lineBitmap, null, bounds, paint);

            // rotate
            canvas.rotate(-currentAngle, bounds.centerX(), bounds.centerY());

            // apply the mask
            paint.setXfermode(xfermode);
            canvas.drawBitmap(lineMaskBitmap, null, bounds, paint);
            // Cleared right away so the letters, and the next frame's drawing, use normal
            // blending.
            paint.setXfermode(null);

            // draw the e-s-w-n text
            canvas.drawBitmap(eswnBitmap, null, bounds, paint);

            // restore rotation and layer
            canvas.restore();
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // layerBounds matches bounds so the offscreen layer covers the whole view.
        bounds.set(0, 0, w, h);
        layerBounds.set(0, 0, w, h);
        setAngle(0f);
    }

    /**
     * assumes angle is between 0 and 360 degrees
     *
     * @param angle the new angle to set
     */
    public void setAngle(float angle) {
        // The cast binds before %, so the float is truncated first: 370.7 becomes 370 and then 10.
        // A negative input stays negative after % and is raised to 0.
        targetAngle = (int) angle % 360;

        if (targetAngle < 0) {
            targetAngle = 0;
        } else if (targetAngle > 360) {
            targetAngle = 360;
        }

        // Compute the smaller angle of the difference between two angles
        if (targetAngle - currentAngle > 180) {
            // Example: current 10 and target 350 differ by 340, so the target becomes -10 and the
            // angle steps down through 0 instead of up through 180.
            targetAngle = targetAngle - 360;
        } else if (targetAngle - currentAngle < -180) {
            // Example: current 350 and target 10 differ by -340, so current becomes -10 and steps
            // up through 0 to 10.
            currentAngle = currentAngle - 360;
        }

        // Drops any pending step so only one chain of steps runs, then starts the new chain at
        // once.
        animHandler.removeMessages(AnimationMessages.STEP_ANIM);
        animateAngle();
    }

    private static final class AnimationMessages {
        public static final int STEP_ANIM = 1;
        public static final int ANGLE_INC = 5;
        /**
         * Milliseconds between steps. At 5 degrees per step, a 90-degree turn takes 18 steps,
         * about 0.9 seconds.
         */
        public static final int ANIM_DELAY = 50;
    }
}
