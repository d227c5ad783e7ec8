package yo.lib.gl.animals.horse;

import rs.lib.gl.texture.TextureAtlas;
import rs.lib.gl.ui.SpriteSource;

/**
 * Horses and cows of the landscapes: their sprites come from the "horse" and "cow" atlases.
 */
public class Horse {
    public static final int ROLE_HORSE = 0;
    public static final int ROLE_COW = 1;

    /**
     * The sprite source of a role's atlas.
     */
    public static SpriteSource createHorseSource(int role, TextureAtlas atlas) {
        if (role != ROLE_HORSE && role != ROLE_COW) throw new IllegalArgumentException("unexpected role=" + role);
        return new SpriteSource(atlas);
    }
}
