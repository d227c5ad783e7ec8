package lib.android

object AndroidFlags {
    /** Reduced UI (e.g. a TV or a car screen): menus and debug buttons are left out. */
    @JvmField
    var isReducedUi = false
}
