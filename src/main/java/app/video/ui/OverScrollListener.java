package app.video.ui;

public interface OverScrollListener {
    /**
     * Receives the over-scroll deltaY together with isTouchEvent, and returns true when it used
     * the over-scroll.
     */
    boolean onOverScroll(int deltaY, boolean isTouchEvent);
}
