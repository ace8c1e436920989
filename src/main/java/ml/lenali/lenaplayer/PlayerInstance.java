package ml.lenali.lenaplayer;

/**
 * A player or recorder that reports to a PlayerListener: AudioPlayer, AudioRecorder and the
 * button layouts that drive them.
 */
public interface PlayerInstance {
}
