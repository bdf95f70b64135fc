package com.quarero.app.common.medialist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.quarero.dr.novatek.wh.R;

/**
 * simple dash board.<br/>
 * view list:<br/>
 * 1. background picture<br/>
 * 2. speed arcs<br/>
 * 3. pointer picture<br/>
 * uses a handler callback to move the pointer step by step.<br/>
 * call setSpeed to set the target speed.
 */
public class SpeedDashboard extends View {
	/**
	 * bounds of this canvas.
	 */
	private Rect bounds;

	/**
	 * bounds of the speed arcs.
	 */

	private RectF arcBounds;

	/**
	 * Paint to draw the bitmaps.
	 */
	private Paint bitmapPaint;

	/**
	 * Paint to draw background arc.
	 */
	private Paint backgroundArcPaint;
	/**
	 * Paint to draw pointer arc.
	 */
	private Paint progressArcPaint;
	/**
	 * Paint to draw the speed string.
	 */
	private TextPaint speedTextPaint;

	/**
	 * background dashboard picture.
	 */
	private Bitmap backgroundBitmap;

	/**
	 * pointer picture.
	 */
	private Bitmap pointerBitmap;

	/**
	 * text of the current speed.
	 */
	private String speedText = "0";

	/**
	 * the pointer rotate degree.
	 */
	private float pointerDegree;

	/**
	 * current speed, like in speedText.
	 */
	private int currentSpeed = -1;

	/**
	 * secondary speed, stepped by 2 toward the target.
	 */
	private int pendingSpeed = -1;

	/**
	 * final speed.
	 */
	private int targetSpeed;

	/**
	 * last speedtext to check if need to redraw.
	 */
	private String lastSpeedText = null;

	/**
	 * The pointer starts at -1 and jumps to 0 on the first resize, because onSizeChanged calls
	 * setSpeed(0).
	 */
	public SpeedDashboard(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		init(attrs, 0);
	}

	private Handler handler;

	/**
	 * Decodes both bitmaps and sets up the paints once. The stroke widths and text size set here
	 * are replaced in onSizeChanged from the view height.
	 */
	private void init(final AttributeSet attrs, final int defStyle) {
		// handler that steps the speed toward the target.
		handler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(final Message msg) {
				switch (msg.what) {
				case 1:
					stepTowardTarget();
					break;
				}

				return true;
			}
		});

		bounds = new Rect();
		arcBounds = new RectF();

		backgroundBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.db_speed_bg);

		pointerBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.db_speed_pointer);

		bitmapPaint = new Paint();
		bitmapPaint.setAntiAlias(true);

		backgroundArcPaint = new Paint();
		backgroundArcPaint.setAntiAlias(true);
		backgroundArcPaint.setStyle(Paint.Style.STROKE);
		backgroundArcPaint.setColor(Color.parseColor("#545450"));
		backgroundArcPaint.setStrokeWidth(9);

		progressArcPaint = new Paint();
		progressArcPaint.setAntiAlias(true);
		progressArcPaint.setStyle(Paint.Style.STROKE);
		progressArcPaint.setColor(Color.parseColor("#76D3FD"));
		progressArcPaint.setStrokeWidth(8);

		speedTextPaint = new TextPaint();
		speedTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);// set anti alias
		speedTextPaint.setTextAlign(Paint.Align.LEFT);
		speedTextPaint.setTextSize(30);
		speedTextPaint.setColor(0xffffffff);
	}

	/**
	 * change the current speed towards to the target speed.
	 */
	private void stepTowardTarget() {
		// Moves one unit per message and reposts every 50 ms until currentSpeed equals
		// targetSpeed. A rise from 0 to 40 takes about 2 seconds.
		if (targetSpeed > currentSpeed) {
			currentSpeed++;
			currentSpeed = Math.min(currentSpeed, targetSpeed);
			pendingSpeed += 2;
			pendingSpeed = Math.min(pendingSpeed, targetSpeed);
			handler.sendEmptyMessageDelayed(1, 50);
		} else if (targetSpeed < currentSpeed) {
			currentSpeed--;
			currentSpeed = Math.max(currentSpeed, targetSpeed);
			pendingSpeed -= 2;
			pendingSpeed = Math.max(pendingSpeed, targetSpeed);
			handler.sendEmptyMessageDelayed(1, 50);
		}

		speedText = "" + currentSpeed;
		// 1.125 degrees per unit maps the 0..240 range onto the 270 degree dial. 240 × 1.125 =
		// 270, and speed 80 gives 90.
		pointerDegree = 1.125f * currentSpeed;

		Log.d("Vkrun", "pointerDegree:" + pointerDegree + "currentSpeed:"
				+ currentSpeed + ", targetSpeed:" + targetSpeed);

		// Redraws only when the shown number changes. pointerDegree follows the same currentSpeed,
		// so no visible change is skipped.
		if (!speedText.equals(lastSpeedText)) {
			lastSpeedText = speedText;
			invalidate();
		}
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);

		canvas.drawBitmap(backgroundBitmap, null, bounds, bitmapPaint);

		// Angles run clockwise from 3 o'clock. The track starts at 135 (lower left) and sweeps 270
		// degrees to end at 45 (lower right).
		canvas.drawArc(arcBounds, 135, 270, false, backgroundArcPaint);

		canvas.drawArc(arcBounds, 135, pointerDegree, false, progressArcPaint);
		canvas.save();
		// The pointer bitmap is stretched to the whole view and rotated about its centre. At
		// rotation 0 it marks speed 0.
		canvas.rotate(pointerDegree, bounds.centerX(), bounds.centerY());
		canvas.drawBitmap(pointerBitmap, null, bounds, bitmapPaint);
		canvas.restore();
	}

	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw,
			final int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		bounds.set(0, 0, w, h);

		speedTextPaint.setTextSize(h / 5f);

		backgroundArcPaint.setStrokeWidth(h / 50f);
		progressArcPaint.setStrokeWidth(h / 50f);
		// Insets the arc by 0.20318 of each dimension. A 500 px square view gives an arc box from
		// about 101.6 to 398.4.
		arcBounds.set(w * 0.20318f, h * 0.20318f, w - w * 0.20318f, h - h
				* 0.20318f);

		setSpeed(0);
	}

	public void setSpeed(final float speed) {
		// Clamps to 0..240. The cast drops the fraction, so 59.9 becomes 59.
		int s = (int) speed;
		if (speed < 0) {
			s = 0;
		} else if (speed > 240) {
			s = 240;
		}

		targetSpeed = s;
		// Only rises of more than 50 jump straight to the target. Falls always animate, so going
		// from 120 to 0 takes about 6 seconds.
		if (targetSpeed - currentSpeed > 50) {
			/**
			 * set it directly, end the 'moving'.
			 */
			currentSpeed = targetSpeed;
			pendingSpeed = targetSpeed;
		}
		handler.removeMessages(1);
		stepTowardTarget();
	}
}
