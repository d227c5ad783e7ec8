package rs.lib.mp.locale

import java.text.MessageFormat
import java.util.Locale

/**
 * Translation: the one class behind RsLocale, Translator and Localization. Texts are English
 * keys; a language's table (set with setTranslations) maps them to its text, and English is the
 * keys themselves.
 */
object RsLocale {
    private var language: String? = null
    private val tables = HashMap<String, Map<String, String>>()

    @JvmStatic
    fun getLanguage(): String = language ?: Locale.getDefault().language

    @JvmStatic
    fun setLanguage(lang: String?) {
        language = lang
    }

    @JvmStatic
    fun setTranslations(lang: String, table: Map<String, String>) {
        tables[lang] = HashMap(table)
    }

    /** The translation of key, or null when the current language has none. */
    @JvmStatic
    fun findTranslation(key: String): String? {
        val lang = getLanguage()
        if (lang == "en") return key
        return tables[lang]?.get(key)
    }

    @JvmStatic
    fun get(key: String): String = findTranslation(key) ?: key

    @JvmStatic
    fun translate(key: String): String = get(key)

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
