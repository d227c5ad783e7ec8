/*
 * Holds one landscape view's settings. readJson fills them from a JSON node, and writeJson writes
 * part of them back. Sizes and levels use -1 for unset. The entrance mode is an int constant
 * converted to and from its JSON string. The depth, parallax and water objects exist only when
 * their nodes do. The owning landscape manifest is consulted only for its format version.
 */
package yo.lib.gl.stage.landscape;

import lib.core.json.JsonUtil;
import rs.lib.mp.Logger;

import org.json.JSONObject;

import rs.lib.mp.Range;
import rs.lib.util.Assert;

/**
 * Landscape view related properties read from the landscape manifest.
 */
public final class LandscapeViewManifest {
    /**
     * Entrance modes. Delayed is the default, and entranceModeToString gives null for it.
     */
    public static final int ENTRANCE_DELAYED = 0;
    public static final int ENTRANCE_INSTANT = 1;
    public static final Companion Companion = new Companion();
    private DepthInfo depthInfo;
    private String description;
    private int entranceMode = ENTRANCE_DELAYED;
    /**
     * -1 marks width, height, horizon level and HUD conflict level as unset.
     */
    private int height = -1;
    private int horizonLevel = -1;
    private int hudConflictLevel = -1;
    private boolean isOutlineBlurRequired;
    private final LandscapeManifest manifest;
    private String id;
    private ParallaxInfo parallaxInfo;
    private String photoAuthor;
    private String photoSource;
    private String photoUrl;
    private int rotation;
    private Range skyLevelRange;
    private boolean wantSky = true;
    private WaterInfo waterInfo;
    private int width = -1;

    public LandscapeViewManifest(LandscapeManifest manifest) {
        this.manifest = manifest;
    }

    /**
     * Null maps to delayed, so a missing entrance key reads as the default. Any string other than
     * instant or delayed throws IllegalArgumentException.
     */
    private final int entranceModeFromString(String mode) {
        if (mode == null) {
            return ENTRANCE_DELAYED;
        }
        if ("instant".equals(mode)) {
            return ENTRANCE_INSTANT;
        }
        if (!"delayed".equals(mode)) {
            throw new IllegalArgumentException("unexpected mode=" + mode);
        }
        return ENTRANCE_DELAYED;
    }

    private final String entranceModeToString(int mode) {
        // Delayed maps to null, matching entranceModeFromString, which reads null as delayed.
        switch (this.entranceMode) {
            case ENTRANCE_DELAYED:
                return null;
            case ENTRANCE_INSTANT:
                return "instant";
            default:
                throw new IllegalArgumentException("unexpected mode=" + mode);
        }
    }

    private final synchronized Range parseRange(JSONObject node) {
        if (node == null) {
            return null;
        }
        float min = JsonUtil.getFloat(node, "min");
        float max = JsonUtil.getFloat(node, "max");
        // A NaN in either bound drops the whole range, so callers get null rather than a
        // half-filled Range.
        if (Float.isNaN(min) || Float.isNaN(max)) {
            return null;
        }
        return new Range(min, max);
    }

    private final DepthInfo readDepthMapJson(JSONObject json) {
        // Returns null when the depthMap node is absent, otherwise a DepthInfo filled from that
        // node. The parallax and water readers below follow the same pattern.
        JSONObject mapNode = JsonUtil.getJsonObject(json, "depthMap");
        if (mapNode == null) {
            return null;
        }
        DepthInfo info = new DepthInfo();
        info.readJson(mapNode);
        return info;
    }

    private final ParallaxInfo readParallaxMapJson(JSONObject json) {
        JSONObject mapNode = JsonUtil.getJsonObject(json, "parallaxMap");
        if (mapNode == null) {
            return null;
        }
        ParallaxInfo info = new ParallaxInfo();
        info.readJson(mapNode);
        return info;
    }

    private final WaterInfo readWaterJson(JSONObject json) {
        JSONObject mapNode = JsonUtil.getJsonObject(json, "water");
        if (mapNode == null) {
            return null;
        }
        WaterInfo info = new WaterInfo();
        info.readJson(mapNode);
        return info;
    }

    public final DepthInfo getDepthInfo() {
        return this.depthInfo;
    }

    public final String getDescription() {
        return this.description;
    }

    public final int getEntranceMode() {
        return this.entranceMode;
    }

    public final synchronized int getHeight() {
        return this.height;
    }

    public final synchronized int getHorizonLevel() {
        return this.horizonLevel;
    }

    public final synchronized int getHudConflictLevel() {
        return this.hudConflictLevel;
    }

    public final String getId() {
        return this.id;
    }

    public final ParallaxInfo getParallaxInfo() {
        return this.parallaxInfo;
    }

    public final String getPhotoAuthor() {
        return this.photoAuthor;
    }

    public final String getPhotoSource() {
        return this.photoSource;
    }

    public final String getPhotoUrl() {
        return this.photoUrl;
    }

    public final int getRotation() {
        return this.rotation;
    }

    public final synchronized Range getSkyLevelRange() {
        return this.skyLevelRange;
    }

    public final WaterInfo getWaterInfo() {
        return this.waterInfo;
    }

    public final synchronized int getWidth() {
        return this.width;
    }

    public final synchronized boolean isHorizonLevelSet() {
        // setHorizonLevel never keeps a negative value, so the field is either the unset -1 or a
        // level from 0 up.
        return this.horizonLevel >= 0;
    }

    public final boolean isOutlineBlurRequired() {
        // Manifests with a format version below 2 always require outline blur, whatever the stored
        // flag says. writeJson calls this method, so it writes true for them.
        if (this.manifest.getFormatVersion() < 2) {
            return true;
        }
        return this.isOutlineBlurRequired;
    }

    /**
     * Null input leaves every field as it was. Otherwise each field read here is overwritten, with
     * defaults for absent keys, so nothing carries over from an earlier call. The id is not
     * touched.
     */
    public final synchronized void readJson(JSONObject json) {
        if (json == null) {
            return;
        }
        this.description = JsonUtil.getString(json, "description");
        // An absent description or photo source becomes an empty string rather than null.
        if (this.description == null) {
            this.description = "";
        }
        this.photoSource = JsonUtil.getString(json, "photoSource");
        if (this.photoSource == null) {
            this.photoSource = "";
        }
        this.photoAuthor = JsonUtil.getString(json, "photoAuthor", "");
        this.photoUrl = JsonUtil.getString(json, "photoUrl", "");
        // An unknown entrance string throws IllegalArgumentException after the fields above have
        // already been updated.
        this.entranceMode = entranceModeFromString(JsonUtil.getString(json, "entrance", null));
        this.isOutlineBlurRequired = JsonUtil.getBoolean(json, "outlineBlurRequired", false);
        this.rotation = JsonUtil.getInt(json, "rotation", 0);
        // Reset first so that an absent key means true.
        this.wantSky = true;
        if (json.has("wantSky")) {
            this.wantSky = JsonUtil.getBoolean(json, "wantSky", true);
        }
        // A missing level stays unset (-1). A given one goes through setHorizonLevel, so a negative
        // level hits Assert.check and, if execution continues, is logged and stored as 0.
        resetHorizonLevel();
        if (json.has("horizonLevel")) {
            setHorizonLevel(JsonUtil.getInt(json, "horizonLevel", -1));
        }
        // An absent HUD conflict level, width or height reads as -1, the unset marker.
        this.hudConflictLevel = JsonUtil.getInt(json, "hudConflictLevel", -1);
        this.width = JsonUtil.getInt(json, "width", -1);
        this.height = JsonUtil.getInt(json, "height", -1);
        this.skyLevelRange = parseRange(JsonUtil.getJsonObject(json, "skyLevelRange"));
        this.depthInfo = readDepthMapJson(json);
        this.parallaxInfo = readParallaxMapJson(json);
        this.waterInfo = readWaterJson(json);
    }

    /**
     * Marks the level as not set (-1).
     */
    public final synchronized void resetHorizonLevel() {
        this.horizonLevel = -1;
    }

    /**
     * Wraps by one turn at most. For example, 350 plus 20 gives 370, then 10, and 10 minus 30
     * gives -20, then 340. Exactly 360 is kept as is, and a delta larger than one turn can leave
     * the value outside 0 to 360.
     */
    public final void rotate(int delta) {
        this.rotation += delta;
        if (this.rotation > 360) {
            this.rotation -= 360;
        } else if (this.rotation < 0) {
            this.rotation += 360;
        }
    }

    public final synchronized void setDescription(String description) {
        this.description = description;
    }

    public final synchronized void setHeight(int heightPx) {
        this.height = heightPx;
    }

    /**
     * Once the assert check returns, the stored level is never negative: -5 is logged and replaced
     * by 0, while 0 or more is stored as given.
     */
    public final synchronized void setHorizonLevel(int horizonLevel) {
        boolean valid = true;
        if (horizonLevel < 0) {
            valid = false;
        }
        Assert.check(valid, "Invalid level value " + horizonLevel);
        this.horizonLevel = horizonLevel;
        if (horizonLevel < 0) {
            Logger.error(new IllegalArgumentException("Invalid horizon level " + horizonLevel));
            this.horizonLevel = 0;
        }
    }

    public final void setId(String id) {
        this.id = id;
    }

    public final void setOutlineBlurRequired(boolean outlineBlurRequired) {
        this.isOutlineBlurRequired = outlineBlurRequired;
    }

    public final void setPhotoAuthor(String photoAuthor) {
        this.photoAuthor = photoAuthor;
    }

    public final synchronized void setPhotoSource(String photoSource) {
        this.photoSource = photoSource;
    }

    public final void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public final void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public final synchronized void setWantSky(boolean value) {
        this.wantSky = value;
    }

    public final synchronized void setWidth(int widthPx) {
        this.width = widthPx;
    }

    public final synchronized boolean wantSky() {
        return this.wantSky;
    }

    /**
     * Writes the photo fields, description, entrance, blur flag, rotation and wantSky, and
     * horizonLevel only when it is set. Width, height, HUD conflict level, sky range and the
     * depth, parallax and water infos are not written.
     */
    public final synchronized void writeJson(JSONObject node) {
        JsonUtil.put(node, "photoAuthor", this.photoAuthor);
        JsonUtil.put(node, "photoUrl", this.photoUrl);
        JsonUtil.put(node, "photoSource", this.photoSource);
        JsonUtil.put(node, "description", this.description);
        JsonUtil.put(node, "entrance", entranceModeToString(this.entranceMode));
        JsonUtil.put(node, "outlineBlurRequired", isOutlineBlurRequired());
        JsonUtil.put(node, "rotation", this.rotation);
        JsonUtil.put(node, "wantSky", this.wantSky);
        if (this.horizonLevel != -1) {
            JsonUtil.put(node, "horizonLevel", this.horizonLevel);
        }
        // Reads wantSky back from the node just written. If that node has no wantSky key, a hasSky
        // key is used instead, defaulting to true.
        this.wantSky = node.has("wantSky") ? JsonUtil.getBoolean(node, "wantSky", true) : JsonUtil.getBoolean(node, "hasSky", true);
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
