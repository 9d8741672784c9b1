package com.velvitia.wellappmessenger.audioredactor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

/**
 * A SeekBar for the playback position with two more thumbs that choose the trim range. The range
 * is kept as fractions 0..1 of the bar and reported to the listener as whole percentages 0..100.
 * Touches near a range thumb move that thumb; all other touches go to the SeekBar.
 */
public class RangeSeekBar extends SeekBar {

    /**
     * The length in milliseconds the thumb time labels stand for. The editors set it to the media
     * duration and put it back to 100 when they close.
     */
    public static int DEFAULT_MAXIMUM = 100;

    public double normalizedMinValue = 0;
    public double normalizedMaxValue = 1;

    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanged(RangeSeekBar bar, T minValue, T maxValue);
    }

    private static final int NONE = 0, MIN = 1, MAX = 2;

    private OnRangeSeekBarChangeListener<Integer> listener;
    private ImageView playButton;
    private int pressedThumb = NONE;
    private int playVisibility;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11, getResources().getDisplayMetrics()));
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<Integer> listener) {
        this.listener = listener;
    }

    /**
     * The play overlay is hidden while a range thumb is dragged, so the frame at the thumb shows.
     */
    public void playButton(ImageView playButton) {
        this.playButton = playButton;
    }

    private float valueToX(double value) {
        return (float) (getPaddingLeft() + value * (getWidth() - getPaddingLeft() - getPaddingRight()));
    }

    private double xToValue(float x) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        if (width <= 0) return 0;
        return Math.min(1, Math.max(0, (x - getPaddingLeft()) / width));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                float dMin = Math.abs(event.getX() - valueToX(normalizedMinValue));
                float dMax = Math.abs(event.getX() - valueToX(normalizedMaxValue));
                float reach = 24 * density;
                // When the thumbs meet, the side of the touch decides which one moves.
                if (dMin <= reach && (dMin < dMax || (dMin == dMax && event.getX() < valueToX(normalizedMinValue))))
                    pressedThumb = MIN;
                else if (dMax <= reach)
                    pressedThumb = MAX;
                else
                    return super.onTouchEvent(event);
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                if (playButton != null) {
                    playVisibility = playButton.getVisibility();
                    playButton.setVisibility(View.GONE);
                }
                setPressed(true);
                moveThumb(event.getX());
                return true;
            case MotionEvent.ACTION_MOVE:
                if (pressedThumb == NONE) return super.onTouchEvent(event);
                moveThumb(event.getX());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pressedThumb == NONE) return super.onTouchEvent(event);
                moveThumb(event.getX());
                pressedThumb = NONE;
                setPressed(false);
                if (playButton != null) playButton.setVisibility(playVisibility);
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void moveThumb(float x) {
        double value = xToValue(x);
        if (pressedThumb == MIN) normalizedMinValue = Math.min(value, normalizedMaxValue);
        else normalizedMaxValue = Math.max(value, normalizedMinValue);
        invalidate();
        if (listener != null)
            listener.onRangeSeekBarValuesChanged(this, (int) Math.round(normalizedMinValue * 100),
                    (int) Math.round(normalizedMaxValue * 100));
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float minX = valueToX(normalizedMinValue);
        float maxX = valueToX(normalizedMaxValue);
        float top = getPaddingTop();
        float bottom = getHeight() - getPaddingBottom();
        // Outside the range the bar is dimmed.
        paint.setColor(0x99000000);
        canvas.drawRect(getPaddingLeft(), top, minX, bottom, paint);
        canvas.drawRect(maxX, top, getWidth() - getPaddingRight(), bottom, paint);
        paint.setColor(Color.WHITE);
        float half = 3 * density;
        canvas.drawRect(minX - half, top, minX + half, bottom, paint);
        canvas.drawRect(maxX - half, top, maxX + half, bottom, paint);
        // Time labels above the thumbs, as m:ss of DEFAULT_MAXIMUM.
        float textY = top - 4 * density;
        canvas.drawText(time(normalizedMinValue), minX - paint.measureText(time(normalizedMinValue)) / 2, textY, paint);
        canvas.drawText(time(normalizedMaxValue), maxX - paint.measureText(time(normalizedMaxValue)) / 2, textY, paint);
    }

    private String time(double value) {
        int ms = (int) (value * DEFAULT_MAXIMUM);
        return String.format("%01d:%02d", ms / 60000, (ms / 1000) % 60);
    }
}
