/*
 * Callbacks that a player or recorder reports in order: setup, start, stop and teardown, with
 * failure variants carrying a message for setup and start.
 */
package ml.lenali.lenaplayer;

/**
 * Events of a PlayerInstance. The source is the played or recorded object: a raw resource id, a
 * file path or a URL.
 */
public interface PlayerListener {
    void onSetupStarted(PlayerInstance player, Object source);

    void onSetupCompleted(PlayerInstance player, Object source, int duration);

    void onSetupFailed(PlayerInstance player, Object source, String message);

    void onStart(PlayerInstance player, Object source);

    void onStartCompleted(PlayerInstance player, Object source);

    void onStartFailed(PlayerInstance player, Object source, String message);

    void onStop(PlayerInstance player, Object source);

    void onTeardown(PlayerInstance player, Object source);

    /**
     * The empty default means only listeners that care about pauses need to implement it.
     */
    default void onPause(PlayerInstance player, Object source) {
    }
}
