package rs.lib.mp.display;

/**
 * A text style the stage keeps for its labels; nothing in the app draws text yet.
 */
public class FontStyle {
}
