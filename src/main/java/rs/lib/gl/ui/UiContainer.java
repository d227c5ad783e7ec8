package rs.lib.gl.ui;

import rs.lib.gl.i.Sprite;

/**
 * The layout container a landscape is built on.
 */
public class UiContainer extends Sprite {
}
