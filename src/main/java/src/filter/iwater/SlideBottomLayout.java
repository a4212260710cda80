package src.filter.iwater;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

/**
 * The panel at the bottom of middlestationmap that the user drags up and down. It starts fully
 * shown and can be pushed down until only its first child (the handle) is left in view. Each
 * move reports the distance moved to the ShortSlideListener, if one is set.
 */
public class SlideBottomLayout extends LinearLayout {

    private ShortSlideListener mShortSlideListener;
    private final int mTouchSlop;
    private float mDownY;
    private float mLastY;
    private boolean mDragging;

    public SlideBottomLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setShortSlideListener(ShortSlideListener listener) {
        mShortSlideListener = listener;
    }

    /**
     * A vertical drag that starts on the handle is taken from the children; with a single child
     * the whole panel is the handle. Taps and drags elsewhere stay with the children, so a list
     * inside still scrolls.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = mLastY = ev.getRawY();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && Math.abs(ev.getRawY() - mDownY) > mTouchSlop && startedOnHandle(ev)) {
                    mDragging = true;
                    mLastY = ev.getRawY();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = mLastY = ev.getRawY();
                mDragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                float y = ev.getRawY();
                if (!mDragging && Math.abs(y - mDownY) > mTouchSlop) {
                    mDragging = true;
                    mLastY = y;
                }
                if (mDragging) {
                    slideBy(y - mLastY);
                    mLastY = y;
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                return true;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Where the touch went down, in the panel's own coordinates: on the first child, or anywhere
     * when there is only one.
     */
    private boolean startedOnHandle(MotionEvent ev) {
        if (getChildCount() <= 1) {
            return true;
        }
        float downYInPanel = ev.getY() - (ev.getRawY() - mDownY);
        return downYInPanel < getChildAt(0).getBottom();
    }

    /**
     * Moves the panel by distance pixels (positive is down), kept between fully shown and only the
     * handle shown, and reports the distance it moved.
     */
    private void slideBy(float distance) {
        View handle = getChildCount() > 0 ? getChildAt(0) : null;
        float lowest = Math.max(0, getHeight() - (handle != null ? handle.getBottom() : 0));
        float target = Math.max(0f, Math.min(lowest, getTranslationY() + distance));
        float moved = target - getTranslationY();
        if (moved == 0f) {
            return;
        }
        if (mShortSlideListener != null) {
            mShortSlideListener.onShortSlide(moved);
        }
        setTranslationY(target);
    }
}
