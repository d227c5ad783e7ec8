package rs.lib.mp.color;

/**
 * A colour transform as 8 floats: red, green, blue, alpha multipliers, then red, green, blue,
 * alpha offsets (offsets in 0..1).
 */
public class ColorTransform {
    public static float[] create() {
        return new float[]{1, 1, 1, 1, 0, 0, 0, 0};
    }

    /**
     * Tints by an 0xRRGGBB colour: the channels are multiplied by it and the alpha by alpha.
     */
    public static void setColor(float[] ct, int color, float alpha) {
        ct[0] = ((color >> 16) & 0xFF) / 255f;
        ct[1] = ((color >> 8) & 0xFF) / 255f;
        ct[2] = (color & 0xFF) / 255f;
        ct[3] = alpha;
        ct[4] = 0;
        ct[5] = 0;
        ct[6] = 0;
        ct[7] = 0;
    }
}
