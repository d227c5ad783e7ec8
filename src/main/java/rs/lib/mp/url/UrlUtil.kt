package rs.lib.mp.url

object UrlUtil {
    private val SCHEME = Regex("^[a-zA-Z][a-zA-Z0-9+.-]*://.+")

    /** True for a text with a scheme, such as "http://x", "file:///a" or "assets://b". */
    @JvmStatic
    fun isUrl(s: String?): Boolean = s != null && SCHEME.matches(s)
}
