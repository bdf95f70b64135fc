// Stand-in for the WheelPicker widget (com.aigestudio.wheelpicker.WheelPicker, not served by any
// registry). Written from the calls in TimeFilterActivity only: a vertical picker that shows the
// items' toString() with the selected one in the middle, scrolls by dragging, snaps to an item on
// release (wrapping round when cyclic) and reports the new selection to its listener.
package com.aigestudio.wheelpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class WheelPicker extends View {

    public interface OnItemSelectedListener {
        void onItemSelected(WheelPicker picker, Object data, int position);
    }

    /** Rows shown above and below the selected one. */
    private static final int HALF_VISIBLE = 2;

    private List data = new ArrayList();
    private boolean cyclic;
    private int selected;
    private OnItemSelectedListener listener;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int itemHeight;
    private float downY;
    private float dragOffset;

    public WheelPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        itemHeight = (int) (36 * density);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16,
                getResources().getDisplayMetrics()));
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        invalidate();
    }

    public void setData(List data) {
        this.data = data != null ? data : new ArrayList();
        selected = 0;
        invalidate();
    }

    public List getData() {
        return data;
    }

    public int getCurrentItemPosition() {
        return selected;
    }

    /** Selects an item from code; the listener is not called. Out-of-range positions are clamped. */
    public void setSelectedItemPosition(int position, boolean animated) {
        selected = Math.max(0, Math.min(position, data.size() - 1));
        dragOffset = 0;
        invalidate();
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = itemHeight * (HALF_VISIBLE * 2 + 1) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    /** Item index at offset rows from the selection, or -1 when off the end of a non-cyclic list. */
    private int indexAt(int offset) {
        int size = data.size();
        int index = selected + offset;
        if (cyclic) {
            return ((index % size) + size) % size;
        }
        return index >= 0 && index < size ? index : -1;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (data.isEmpty()) {
            return;
        }
        float centerY = getHeight() / 2f;
        float centerX = getWidth() / 2f;
        int shift = (int) (dragOffset / itemHeight);
        float rest = dragOffset - shift * itemHeight;
        for (int row = -HALF_VISIBLE - 1; row <= HALF_VISIBLE + 1; row++) {
            int index = indexAt(row - shift);
            if (index < 0) {
                continue;
            }
            float y = centerY + row * itemHeight + rest;
            boolean middle = Math.abs(y - centerY) < itemHeight / 2f;
            paint.setColor(middle ? Color.BLACK : Color.GRAY);
            canvas.drawText(String.valueOf(data.get(index)), centerX,
                    y - (paint.descent() + paint.ascent()) / 2, paint);
        }
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(0, centerY - itemHeight / 2f, getWidth(), centerY - itemHeight / 2f, paint);
        canvas.drawLine(0, centerY + itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (data.isEmpty()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                downY = event.getY();
                dragOffset = 0;
                return true;
            case MotionEvent.ACTION_MOVE:
                dragOffset = event.getY() - downY;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Only the rows dragged count here; there is no fling, whereas the WheelPicker
                // library keeps scrolling after a fast release from the finger's speed before it
                // settles on an item.
                int rows = Math.round(dragOffset / itemHeight);
                if (rows == 0 && Math.abs(dragOffset) < itemHeight / 4f
                        && event.getActionMasked() == MotionEvent.ACTION_UP) {
                    // A tap above or below the middle moves one row that way.
                    float fromCenter = event.getY() - getHeight() / 2f;
                    rows = -Math.round(fromCenter / itemHeight);
                }
                dragOffset = 0;
                int target = selected - rows;
                if (cyclic) {
                    target = ((target % data.size()) + data.size()) % data.size();
                } else {
                    target = Math.max(0, Math.min(target, data.size() - 1));
                }
                boolean changed = target != selected;
                selected = target;
                invalidate();
                if (changed && listener != null) {
                    listener.onItemSelected(this, data.get(selected), selected);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }
}
