package rs.lib.mp

/**
 * Debug flags: debug turns on debug-only checks and reports; strict makes unexpected states throw.
 */
object DebugFlags {
    @JvmField
    var debug = false

    @JvmField
    var strict = false

    /** Quick-scale (double tap and drag) of the stage's scale detector. */
    @JvmField
    var allowQuickScale = false
}
