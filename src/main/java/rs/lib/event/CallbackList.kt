package rs.lib.event

import rs.lib.mp.event.Signal

/** A listener list; the same mechanism as rs.lib.mp.event.Signal. */
open class CallbackList<T> : Signal<T>()
