package rs.lib.mp.display

/** The display list container, under the name Landscape uses. */
typealias DisplayContainer = Container
