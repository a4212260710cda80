package src.filter.iwater;

import android.animation.ValueAnimator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

/**
 * Runs a WaveView: start() raises (or lowers) the water to CloudParameter.waterheightcld and keeps
 * the waves moving until cancel().
 */
public class WaveHelper {

    private final WaveView mWaveView;
    private ValueAnimator mShiftAnimator;
    private ValueAnimator mLevelAnimator;

    public WaveHelper(WaveView waveView) {
        mWaveView = waveView;
    }

    public void start() {
        cancel();

        // waterheightcld is remaining (or used) over capacity; a capacity of 0 makes it NaN or
        // infinite, which counts as empty.
        float target = CloudParameter.waterheightcld;
        if (Float.isNaN(target) || Float.isInfinite(target)) {
            target = 0f;
        }
        target = Math.max(0f, Math.min(1f, target));

        mLevelAnimator = ValueAnimator.ofFloat(mWaveView.getWaterLevelRatio(), target);
        mLevelAnimator.setDuration(1000);
        mLevelAnimator.setInterpolator(new DecelerateInterpolator());
        mLevelAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mWaveView.setWaterLevelRatio((Float) animation.getAnimatedValue());
            }
        });

        // One wave length a second, over and over.
        mShiftAnimator = ValueAnimator.ofFloat(0f, 1f);
        mShiftAnimator.setDuration(1000);
        mShiftAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mShiftAnimator.setRepeatMode(ValueAnimator.RESTART);
        mShiftAnimator.setInterpolator(new LinearInterpolator());
        mShiftAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mWaveView.setWaveShiftRatio((Float) animation.getAnimatedValue());
            }
        });

        mLevelAnimator.start();
        mShiftAnimator.start();
    }

    /**
     * Stops both animations; the water stays where it is.
     */
    public void cancel() {
        if (mLevelAnimator != null) {
            mLevelAnimator.cancel();
            mLevelAnimator = null;
        }
        if (mShiftAnimator != null) {
            mShiftAnimator.cancel();
            mShiftAnimator = null;
        }
    }
}
