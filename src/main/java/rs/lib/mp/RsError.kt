package rs.lib.mp

/**
 * An error with an id ("error", "loadError", "outOfMemory", ...), a message for the user and
 * optional details.
 */
class RsError @JvmOverloads constructor(
    val id: String,
    message: String?,
    var details: String? = null
) : Exception(message) {
    val userMessage: String get() = message ?: id

    override fun toString(): String = "RsError(id=$id, message=$message" + (if (details != null) ", details=$details" else "") + ")"
}
