package app.video.ui;

public interface FlagListener {
    /**
     * Receives an int value together with a boolean state, and returns a boolean.
     */
    boolean onToggle(int value, boolean state);
}
