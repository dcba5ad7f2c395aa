/*
 * Draws a circular progress ring in layers: an optional filled disc, a full-circle track, an arc
 * whose sweep follows a 0–100 progress value, and optional centred percentage text. Appearance is
 * read once from XML styled attributes in the constructor. setProgress clamps the value and
 * schedules a redraw, and onDraw repaints every layer back to front with one shared Paint, so each
 * draw step sets the colour and style it needs first.
 */
package com.renvorio.android.arziroqrplus.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.renvorio.android.arziroqrplus.R;

public class BorderProgressBar extends View {

    /**
     * One Paint is reused by every draw step, and style, colour and stroke width carry over
     * between steps, so each step sets its own.
     */
    private Paint paint;

    private int fillColor;
    private int progressColor;
    private int trackColor;
    private int radius;
    private int strokeWidth;
    private int startAngle;
    private int progress = 0;
    private boolean showText;
    private int textColor;
    private int textSize;
    private String displayText;
    private String label;

    public BorderProgressBar(Context context) {
        this(context, null);
    }

    public BorderProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BorderProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BorderProgressBar);
        try {
            // getIndex visits only attributes actually set in XML, so any attribute left out keeps
            // its Java default: colours and sizes 0, startAngle 0, and showText false, which hides
            // the text.
            int count = a.length();
            for (int i = 0; i < count; i++) {
                int attr = a.getIndex(i);
                switch (attr) {
                    case R.styleable.BorderProgressBar_bpbFillColor:
                        fillColor = a.getColor(attr, Color.parseColor("#ff0d00"));
                        break;
                    case R.styleable.BorderProgressBar_bpbProgressColor:
                        progressColor = a.getColor(attr, Color.parseColor("#ff0d00"));
                        break;
                    case R.styleable.BorderProgressBar_bpbTrackColor:
                        trackColor = a.getColor(attr, Color.parseColor("#FF7281E1"));
                        break;
                    case R.styleable.BorderProgressBar_bpbRadius:
                        radius = (int) a.getDimension(attr,
                                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics()));
                        break;
                    case R.styleable.BorderProgressBar_bpbShowText:
                        showText = a.getBoolean(attr, true);
                        break;
                    case R.styleable.BorderProgressBar_bpbLabel:
                        label = a.getString(R.styleable.BorderProgressBar_bpbLabel);
                        break;
                    case R.styleable.BorderProgressBar_bpbTextColor:
                        textColor = a.getColor(attr, Color.parseColor("#FF000000"));
                        break;
                    case R.styleable.BorderProgressBar_bpbTextSize:
                        textSize = (int) a.getDimension(attr,
                                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 30, getResources().getDisplayMetrics()));
                        break;
                    case R.styleable.BorderProgressBar_bpbStrokeWidth:
                        strokeWidth = (int) a.getDimension(attr,
                                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()));
                        break;
                    case R.styleable.BorderProgressBar_bpbStartAngle:
                        startAngle = a.getInteger(attr, -90);
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            // A failure stops the loop at the failing attribute; fields read so far are kept and
            // painting is still set up below.
            e.printStackTrace();
        } finally {
            // recycle returns the TypedArray to the framework and runs even after a failure; the
            // array is not touched afterwards.
            a.recycle();
        }
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
    }

    public synchronized int getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Height is not read: the vertical centre is also half the width, so the ring sits centred
        // only in a square view.
        int centre = getWidth() / 2;

        // A fill colour of 0, the value left when the attribute is absent, skips the disc.
        if (fillColor != 0) {
            drawFill(canvas, centre, centre);
        }
        drawTrack(canvas, centre, centre);
        drawProgressArc(canvas, centre, centre);
        drawProgressText(canvas, centre, centre);
    }

    private void drawFill(Canvas canvas, int centreX, int centreY) {
        paint.setColor(fillColor);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(centreX, centreY, radius, paint);
    }

    private void drawTrack(Canvas canvas, int centreX, int centreY) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(trackColor);
        paint.setStrokeWidth(strokeWidth);
        canvas.drawCircle(centreX, centreY, radius, paint);
    }

    private void drawProgressArc(Canvas canvas, int centreX, int centreY) {
        paint.setColor(progressColor);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);

        RectF oval = new RectF(centreX - radius, centreY - radius, centreX + radius, centreY + radius);

        // Maps percent to degrees, e.g. progress 25 gives 25 * 360 / 100 = 90 degrees.
        float sweepAngle = (float) (progress * 360.0 / 100);

        // A positive sweep runs clockwise from startAngle, where 0 is the three o'clock position;
        // useCenter false draws only the arc, not a wedge.
        canvas.drawArc(oval, startAngle, sweepAngle, false, paint);
    }

    private void drawProgressText(Canvas canvas, int centreX, int centreY) {
        if (!showText) {
            return;
        }

        paint.setColor(textColor);
        paint.setTextSize(textSize);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        // Undo the ring's stroke width and style left on the shared Paint.
        paint.setStrokeWidth(0);
        paint.setStyle(Paint.Style.FILL);

        if (TextUtils.isEmpty(label)) {
            // Rebuilt on every draw, e.g. label "Load" with progress 42 gives "Load 42%", and a
            // null or empty label gives just "42%".
            displayText = getProgress() + "%";
        } else {
            displayText = label + " " + getProgress() + "%";
        }

        float textWidth = paint.measureText(displayText);

        // The measured width centres the text horizontally, and the baseline drops half the text
        // size below centre, e.g. textSize 40 puts it 20 px down, which roughly centres the glyphs
        // vertically.
        canvas.drawText(displayText, centreX - textWidth / 2, centreY + textSize / 2, paint);
    }

    /**
     * Clamps into 0..100, e.g. 150 becomes 100 and -5 becomes 0; postInvalidate lets any thread
     * call this, and the redraw runs later on the UI thread.
     */
    public synchronized void setProgress(int progress) {
        if (progress < 0) {
            progress = 0;
        } else if (progress > 100) {
            progress = 100;
        }
        this.progress = progress;
        postInvalidate();
    }

}
