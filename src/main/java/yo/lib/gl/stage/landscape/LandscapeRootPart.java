/*
 * Root of a landscape part tree. It owns a new Container that it adds to the landscape as its
 * display object, and it passes attach and detach on to its children after setting its own flags.
 */
package yo.lib.gl.stage.landscape;

import java.util.ArrayList;

import rs.lib.mp.display.Container;

public class LandscapeRootPart extends LandscapePart {
    public LandscapeRootPart(Landscape landscape) {
        setLandscape(landscape);

        dob = new Container();
        landscape.addChild(dob);
    }

    @Override
    public void attach() {
        isStarted = true;
        isAttached = true;

        attachChildren();
    }

    @Override
    public void detach() {
        isStarted = false;
        isAttached = false;
        detachChildren();
    }

    /**
     * Disposes of all child parts.
     */
    @Override
    public void dispose() {
        while (children.size() != 0) children.get(0).dispose();
        // Replaces the list with a new empty one once the loop has disposed of every child.
        children = new ArrayList<LandscapePart>();
    }
}
