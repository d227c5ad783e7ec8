package rs.lib.mp.color;

/**
 * The name ParticleManager uses for ColorTransform's helpers.
 */
public final class ColorTransformUtil extends ColorTransform {
}
