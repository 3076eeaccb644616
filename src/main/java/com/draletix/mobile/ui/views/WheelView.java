/*
 * A three-row vertical picker drawn straight onto the canvas. Scrolling is one float, offset, that
 * touch drags, OverScroller flings and setSelection all move. Whichever of these ends a movement,
 * it reaches settle, which picks the row nearest the middle. settle animates there first if
 * needed, then reports the row. notifySelection reports through notifiedIndex, so the listener
 * hears a row only when it differs from the last one reported. A re-layout also posts a report,
 * which gives the first notification once the view has a height.
 */
package com.draletix.mobile.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.OverScroller;

import com.zhy.autolayout.utils.AutoUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical picker wheel: the view's height holds three rows and the middle one is the selection.
 * Dragging or flinging scrolls the items and the wheel settles on the nearest row. The listener
 * hears the first settled row after layout, then every settle on a different row, whether a drag or
 * setSelection moved it.
 */
public class WheelView extends View {

    /**
     * rowHeight divides the view's height by this, so a 300 px view has 100 px rows.
     */
    private static final int VISIBLE_ROWS = 3;

    public interface OnWheelViewListener {
        void onWheelItemSelected(int selectedIndex, String item);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final OverScroller scroller;
    private final GestureDetector gestureDetector;
    private List<String> items = new ArrayList<>();
    private OnWheelViewListener listener;
    private int selectedIndex;
    /**
     * -1 matches no index, so the first report, even for row 0, reaches the listener.
     */
    private int notifiedIndex = -1;
    private float offset; // scroll position in px; row i is centred at offset == i * rowHeight
    /**
     * Set on touch down and cleared by a fling, so the release settles only drags that did not
     * fling; a fling settles in computeScroll when it ends.
     */
    private boolean dragging;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(Color.WHITE);
        setFontSize(60);
        scroller = new OverScroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Stops a running fling or snap, so a touch catches the wheel where it is.
                scroller.forceFinished(true);
                dragging = true;
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // dy is the previous finger position minus the current one, so moving the finger
                // up raises offset and brings later rows to the middle; the clamp keeps the first
                // and last row from passing the centre.
                offset = Math.max(0, Math.min(maxOffset(), offset + dy));
                invalidate();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                dragging = false;
                // The velocity is negated because a downward fling must lower offset; the scroller
                // works in whole pixels within 0..maxOffset.
                scroller.fling(0, Math.round(offset), 0, Math.round(-vy), 0, 0, 0, Math.round(maxOffset()));
                postInvalidateOnAnimation();
                return true;
            }
        });
    }

    public void setItems(List<String> items, int selectedIndex) {
        this.items = new ArrayList<>(items);
        // An empty list gives min(-1, index) = -1, clamped to 0.
        this.selectedIndex = Math.max(0, Math.min(items.size() - 1, selectedIndex));
        // Before layout the row height is 0, so this is 0 until onSizeChanged recomputes it from
        // the index.
        offset = this.selectedIndex * rowHeight();
        invalidate();
    }

    public void setOnWheelViewListener(OnWheelViewListener listener) {
        this.listener = listener;
    }

    /**
     * size is in design pixels, like the layouts.
     */
    public void setFontSize(int size) {
        paint.setTextSize(AutoUtils.getPercentWidthSize(size));
        invalidate();
    }

    public void setSelection(int index) {
        if (index < 0 || index >= items.size()) {
            return;
        }
        // Without this, a running fling would overwrite the new offset in the next computeScroll.
        scroller.forceFinished(true);
        selectedIndex = index;
        offset = index * rowHeight();
        invalidate();
        notifySelection();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The index is the lasting state; offset is re-derived because the row height changed with
        // the size.
        offset = selectedIndex * rowHeight();
        // Posted so the listener is called after the layout pass, not during it.
        post(new Runnable() {
            @Override
            public void run() {
                notifySelection();
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false here also leaves the gesture detector without the touch, so no drag
        // starts.
        if (!isEnabled() || items.isEmpty()) {
            return false;
        }
        gestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && dragging) {
            dragging = false;
            settle();
        }
        return true;
    }

    @Override
    public void computeScroll() {
        // Returns false once the scroller is done and its last position has been read, so settle
        // runs once per animation.
        if (scroller.computeScrollOffset()) {
            offset = scroller.getCurrY();
            if (scroller.isFinished()) {
                // After a snap, offset is exactly on the row, so settle reports it; after a fling,
                // settle may first start a snap.
                settle();
            } else {
                postInvalidateOnAnimation();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float rowHeight = rowHeight();
        if (rowHeight <= 0) {
            return;
        }
        float centerY = getHeight() / 2f;
        // The ascent is negative, so this is half the text height above the baseline; subtracting
        // it centres the glyphs on y.
        float textShift = (paint.descent() + paint.ascent()) / 2f;
        int baseAlpha = isEnabled() ? 255 : 110;
        for (int i = 0; i < items.size(); i++) {
            float y = centerY + i * rowHeight - offset;
            // Skips rows more than one row beyond the top or bottom edge.
            if (y < -rowHeight || y > getHeight() + rowHeight) {
                continue;
            }
            // Rows fade with their distance from the middle.
            float distance = Math.min(1f, Math.abs(y - centerY) / rowHeight);
            // Example: a row one full row from the middle draws at 255 × 0.4 = 102 alpha when
            // enabled.
            paint.setAlpha(Math.round(baseAlpha * (1f - 0.6f * distance)));
            canvas.drawText(items.get(i), getWidth() / 2f, y - textShift, paint);
        }
        paint.setAlpha(baseAlpha / 2);
        // The two lines mark the middle row's edges, half a row above and below the centre.
        canvas.drawLine(0, centerY - rowHeight / 2, getWidth(), centerY - rowHeight / 2, paint);
        canvas.drawLine(0, centerY + rowHeight / 2, getWidth(), centerY + rowHeight / 2, paint);
    }

    private float rowHeight() {
        return getHeight() / (float) VISIBLE_ROWS;
    }

    private float maxOffset() {
        // Example: 5 items in a 300 px view give 4 × 100 = 400, which centres the last row.
        return Math.max(0, (items.size() - 1) * rowHeight());
    }

    /**
     * Snaps the nearest row to the middle, animating there, and reports it once it is reached.
     */
    private void settle() {
        float rowHeight = rowHeight();
        if (items.isEmpty() || rowHeight <= 0) {
            return;
        }
        // Example: offset 149 with 100 px rows rounds to row 1, target 100, so a 49 px snap upward
        // starts.
        int index = Math.max(0, Math.min(items.size() - 1, Math.round(offset / rowHeight)));
        int target = Math.round(index * rowHeight);
        selectedIndex = index;
        // Compared in whole pixels because the scroller stops on integers; with a float
        // comparison, a 100.4 offset would never count as reached.
        if (Math.round(offset) != target) {
            scroller.startScroll(0, Math.round(offset), 0, target - Math.round(offset));
            postInvalidateOnAnimation();
        } else {
            // Snaps to the exact float position so later drawing and scrolling start from the row
            // itself.
            offset = index * rowHeight;
            invalidate();
            notifySelection();
        }
    }

    private void notifySelection() {
        if (listener != null && !items.isEmpty() && selectedIndex != notifiedIndex) {
            notifiedIndex = selectedIndex;
            listener.onWheelItemSelected(selectedIndex, items.get(selectedIndex));
        }
    }
}
