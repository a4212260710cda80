package src.filter.iwater;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;

/**
 * Water with two waves on its surface, filling the view from the bottom up to the water level
 * ratio (0 empty, 1 full). When the view has a background (the drop picture), the water is drawn
 * only where the background is, so it takes the drop's shape. WaveHelper moves the waves by
 * changing the wave shift ratio.
 */
public class WaveView extends View {

    /** Height of a wave, as a part of the view's height. */
    private static final float AMPLITUDE_RATIO = 0.04f;
    /** One wave a view width. */
    private static final float WAVE_LENGTH_RATIO = 1.0f;
    private static final int FRONT_WAVE_COLOR = Color.parseColor("#CC1E88E5");
    private static final int BEHIND_WAVE_COLOR = Color.parseColor("#8864B5F6");

    private float mWaterLevelRatio = 0f;
    private float mWaveShiftRatio = 0f;

    private final Paint mWavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final PorterDuffXfermode mOnBackground = new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP);
    private final Path mPath = new Path();

    public WaveView(Context context) {
        super(context);
        init();
    }

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mWavePaint.setStyle(Paint.Style.FILL);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(0);
    }

    public float getWaterLevelRatio() {
        return mWaterLevelRatio;
    }

    /**
     * Sets the water height, 0 to 1. A value outside that is clamped, and NaN counts as 0.
     */
    public void setWaterLevelRatio(float waterLevelRatio) {
        if (Float.isNaN(waterLevelRatio)) {
            waterLevelRatio = 0f;
        }
        waterLevelRatio = Math.max(0f, Math.min(1f, waterLevelRatio));
        if (mWaterLevelRatio != waterLevelRatio) {
            mWaterLevelRatio = waterLevelRatio;
            invalidate();
        }
    }

    public float getWaveShiftRatio() {
        return mWaveShiftRatio;
    }

    /**
     * Moves the waves sideways by this part of a wave length (0 to 1 is one whole wave).
     */
    public void setWaveShiftRatio(float waveShiftRatio) {
        if (mWaveShiftRatio != waveShiftRatio) {
            mWaveShiftRatio = waveShiftRatio;
            invalidate();
        }
    }

    /**
     * A frame of the given width in pixels and colour round the view; 0 draws none.
     */
    public void setBorder(int width, int color) {
        mBorderPaint.setStrokeWidth(width);
        mBorderPaint.setColor(color);
        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        if (getBackground() == null) {
            super.draw(canvas);
            return;
        }
        // The background and the water go into a layer of their own, so SRC_ATOP can keep the
        // water inside the background's shape without touching what lies under the view.
        int saved = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        super.draw(canvas);
        canvas.restoreToCount(saved);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (width <= 0 || height <= 0) {
            return;
        }

        if (mWaterLevelRatio > 0f) {
            mWavePaint.setXfermode(getBackground() != null ? mOnBackground : null);
            float level = height * (1f - mWaterLevelRatio);
            float amplitude = height * AMPLITUDE_RATIO;
            float waveLength = width * WAVE_LENGTH_RATIO;

            // The wave behind is a quarter wave ahead of the front one.
            mWavePaint.setColor(BEHIND_WAVE_COLOR);
            buildWave(width, height, level, amplitude, waveLength, mWaveShiftRatio + 0.25f);
            canvas.drawPath(mPath, mWavePaint);

            mWavePaint.setColor(FRONT_WAVE_COLOR);
            buildWave(width, height, level, amplitude, waveLength, mWaveShiftRatio);
            canvas.drawPath(mPath, mWavePaint);
        }

        float border = mBorderPaint.getStrokeWidth();
        if (border > 0) {
            float half = border / 2f;
            canvas.drawRect(half, half, width - half, height - half, mBorderPaint);
        }
    }

    /**
     * mPath becomes the water: a sine surface at level, then straight down to the bottom.
     */
    private void buildWave(int width, int height, float level, float amplitude, float waveLength,
                           float shift) {
        mPath.reset();
        mPath.moveTo(0, height);
        double phase = 2 * Math.PI * shift;
        for (int x = 0; x <= width; x += 4) {
            float y = level + amplitude * (float) Math.sin(2 * Math.PI * x / waveLength + phase);
            mPath.lineTo(x, y);
        }
        float yEnd = level + amplitude * (float) Math.sin(2 * Math.PI * width / waveLength + phase);
        mPath.lineTo(width, yEnd);
        mPath.lineTo(width, height);
        mPath.close();
    }
}
