/*
 * Callback that receives the distance of a short slide gesture.
 */
package src.filter.iwater;

public interface ShortSlideListener {
    /**
     * 當滑動時被呼叫
     */
    public void onShortSlide(float slideDistance);
}
