/*
 * Maps region names to regions of one shared texture. Insertion order is kept, so getRegionNames
 * lists the names in the order they were added.
 */
package rs.lib.gl.texture;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import engine.core.gl.TextureRegion;
import engine.core.texture.Texture;

/**
 * Named regions of one texture.
 */
public class TextureAtlas {
    public final Texture texture;
    private final LinkedHashMap<String, TextureRegion> myRegions = new LinkedHashMap<>();

    public TextureAtlas(Texture texture) {
        this.texture = texture;
    }

    public void addRegion(String name, TextureRegion region) {
        // A duplicate name replaces the region but keeps the name's first position in the order.
        myRegions.put(name, region);
    }

    public TextureRegion getRegion(String name) {
        return myRegions.get(name);
    }

    /**
     * In the order of the atlas description.
     */
    public List<String> getRegionNames() {
        return new ArrayList<>(myRegions.keySet());
    }

    public void dispose() {
        // Releases the single texture that every region refers to.
        texture.dispose();
    }
}
