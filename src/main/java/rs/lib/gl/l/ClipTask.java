/*
 * A clip load task that adds nothing to ClipTaskBase except a concrete type to create.
 */
package rs.lib.gl.l;

import k.a.a0.Renderer;

public class ClipTask extends ClipTaskBase {
    public ClipTask(Renderer renderer, String path) {
        super(renderer, path);
    }
}
