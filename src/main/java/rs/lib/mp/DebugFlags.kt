package rs.lib.mp

/**
 * Debug flags: the one class behind DebugConfig, DebugFlags, Flags, RsFlags and RsConfig.
 * debug (also read as isDebug) turns on debug-only checks and reports; strict makes
 * unexpected states throw.
 */
object DebugFlags {
    @JvmField
    var debug = false

    @JvmField
    var strict = false

    /** Quick-scale (double tap and drag) of the stage's scale detector. */
    @JvmField
    var allowQuickScale = false

    val isDebug: Boolean get() = debug
}
