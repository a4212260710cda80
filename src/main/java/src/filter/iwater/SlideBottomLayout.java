package src.filter.iwater;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * The panel at the bottom of middlestationmap that the user drags up and down by its first child
 * (the handle; the list below scrolls by itself). Each move is reported as a short slide, which
 * moves the panel: from fully shown down to only the handle in view.
 */
public class SlideBottomLayout extends LinearLayout {

    private float mLastY;

    private final ShortSlideListener mShortSlideListener = new ShortSlideListener() {
        @Override
        public void onShortSlide(float slideDistance) {
            float lowest = getHeight() - getChildAt(0).getBottom();
            setTranslationY(Math.max(0f, Math.min(lowest, getTranslationY() + slideDistance)));
        }
    };

    public SlideBottomLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            mShortSlideListener.onShortSlide(ev.getRawY() - mLastY);
        }
        mLastY = ev.getRawY();
        return true;
    }
}
