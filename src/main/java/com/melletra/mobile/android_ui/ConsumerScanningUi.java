package com.melletra.mobile.android_ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.melletra.mobile.android_sdk.R;

/**
 * Overlay drawn over the camera preview: the scanning window, a torch button, the instruction
 * bubble, one dot per stage after STAGE0 and the result thumbnail.
 */
public class ConsumerScanningUi extends FrameLayout {

    private final TextView bubble;
    private final View torchButton;
    private final ViewGroup stages;
    private final View resultContainer;
    private final ImageView resultImg;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF window = new RectF();
    private float windowSide;
    private boolean torchOn;
    private boolean zoomedOutGray;
    private TorchOnClickListener torchOnClickListener;

    public ConsumerScanningUi(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        LayoutInflater.from(context).inflate(R.layout.overlay_scanning_ui, this, true);
        bubble = findViewById(R.id.overlay_bubble);
        torchButton = findViewById(R.id.overlay_torch);
        stages = findViewById(R.id.overlay_stages);
        resultContainer = findViewById(R.id.overlay_result);
        resultImg = findViewById(R.id.overlay_result_img);
        torchButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                torchOn = !torchOn;
                torchButton.setActivated(torchOn);
                if (torchOnClickListener != null) {
                    torchOnClickListener.onClick();
                }
            }
        });
    }

    /**
     * Sizes the scanning window from onConfigurationDone's values: the zoomed-in frame covers
     * 1/zoom of the preview, so the window is a centred square of side min(w, h) / zoom. The
     * first value (share of the frame height one cm of code needs) does not change that area.
     */
    public void setWindowProportion(float proportionWidth, Size previewViewSize, float proportionHeight) {
        windowSide = Math.min(previewViewSize.getWidth(), previewViewSize.getHeight()) / proportionHeight;
        invalidate();
    }

    public void setTorchOnClickListener(TorchOnClickListener listener) {
        torchOnClickListener = listener;
    }

    public boolean isTorchOn() {
        return torchOn;
    }

    public void showInstructionBubble(String text, int backgroundDrawableRes) {
        bubble.setText(text);
        bubble.setBackgroundResource(backgroundDrawableRes);
        bubble.setVisibility(VISIBLE);
    }

    public void hideInstructionBubble() {
        bubble.setVisibility(GONE);
    }

    /** Lights one dot per stage reached; leaving STAGE0 also ends the zoomed-out gray look. */
    public void setCurrentStage(ScanStage stage) {
        for (int i = 0; i < stages.getChildCount(); i++) {
            stages.getChildAt(i).setActivated(i < stage.ordinal());
        }
        if (stage != ScanStage.STAGE0 && zoomedOutGray) {
            zoomedOutGray = false;
            invalidate();
        }
    }

    public void resetScanningStage() {
        setCurrentStage(ScanStage.STAGE0);
    }

    public void showResultContainer(boolean show) {
        resultContainer.setVisibility(show ? VISIBLE : GONE);
    }

    /** Shows the thumbnail, or hides the image when the bitmap is null. */
    public void setResultImg(Bitmap bitmap) {
        resultImg.setImageBitmap(bitmap);
        resultImg.setVisibility(bitmap == null ? GONE : VISIBLE);
    }

    /** Grows the result container from a quarter of its size to full size. */
    public void runThumbScalingAnim() {
        resultContainer.setScaleX(0.25f);
        resultContainer.setScaleY(0.25f);
        resultContainer.animate().scaleX(1f).scaleY(1f).setDuration(400).start();
    }

    public void setZoomedOutGrayLayout() {
        zoomedOutGray = true;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (windowSide <= 0) {
            return;
        }
        float w = getWidth(), h = getHeight();
        window.set((w - windowSide) / 2, (h - windowSide) / 2, (w + windowSide) / 2, (h + windowSide) / 2);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getResources().getColor(zoomedOutGray ? R.color.overlay_dim_gray : R.color.overlay_dim));
        canvas.drawRect(0, 0, w, window.top, paint);
        canvas.drawRect(0, window.bottom, w, h, paint);
        canvas.drawRect(0, window.top, window.left, window.bottom, paint);
        canvas.drawRect(window.right, window.top, w, window.bottom, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        paint.setColor(getResources().getColor(zoomedOutGray ? R.color.overlay_window_gray : R.color.overlay_window));
        canvas.drawRect(window, paint);
    }
}
