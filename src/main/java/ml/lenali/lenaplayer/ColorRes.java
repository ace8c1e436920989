/*
 * Gives the player's colour resource ids short package-private names.
 */
package ml.lenali.lenaplayer;

/**
 * The player's colour resources.
 */
final class ColorRes {
    static final int colorPrimary = R.color.colorPrimary;
    static final int coral = R.color.coral;
}
