package rs.lib.mp.locale

import java.text.MessageFormat
import java.util.Locale

/**
 * Translation. Texts are English keys; English is the keys themselves, and the app ships no table
 * for other languages.
 */
object RsLocale {
    @JvmStatic
    fun getLanguage(): String = Locale.getDefault().language

    /** The translation of key, or null when the current language has none. */
    @JvmStatic
    fun findTranslation(key: String): String? = if (getLanguage() == "en") key else null

    @JvmStatic
    fun get(key: String): String = findTranslation(key) ?: key

    /** Translates pattern, then puts args in for {0}, {1}, ... */
    @JvmStatic
    fun format(pattern: String, vararg args: Any?): String =
        MessageFormat.format(get(pattern).replace("'", "''"), *args)

    @JvmStatic
    fun getSettingsTitle(): String = get("Settings")

    /** The language code the server expects: "zh-TW"/"zh-CN" kept, others reduced to the language. */
    @JvmStatic
    fun toServerLanguage(lang: String): String {
        val l = lang.replace('_', '-')
        if (l.startsWith("zh")) return if (l.contains("TW") || l.contains("HK")) "zh-TW" else "zh-CN"
        return l.substringBefore('-').lowercase()
    }
}
