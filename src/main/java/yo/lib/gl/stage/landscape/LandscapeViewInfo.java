/*
 * Pairs a landscape info, fixed at construction, with a view manifest that is set later. The id
 * and the night test both read through that manifest.
 */
package yo.lib.gl.stage.landscape;

import java.util.Objects;

/**
 * View info of a landscape, backed by its view manifest.
 */
public final class LandscapeViewInfo {
    public static final Companion Companion = new Companion();
    public static String ID_NIGHT = "night";
    public LandscapeViewManifest manifest;
    private final LandscapeInfo landscapeInfo;

    public LandscapeViewInfo(LandscapeInfo landscapeInfo) {
        this.landscapeInfo = landscapeInfo;
    }

    public final String getId() {
        // Throws NullPointerException until setManifest has stored a non-null manifest.
        return this.manifest.getId();
    }

    public final LandscapeInfo getLandscapeInfo() {
        return this.landscapeInfo;
    }

    public final LandscapeViewManifest getManifest() {
        return this.manifest;
    }

    public final boolean isNight() {
        // Objects.equals lets a null id compare unequal to the night id instead of throwing.
        return Objects.equals(ID_NIGHT, getId());
    }

    public final void setManifest(LandscapeViewManifest manifest) {
        this.manifest = manifest;
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
