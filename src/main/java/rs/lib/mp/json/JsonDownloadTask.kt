package rs.lib.mp.json

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.serialization.json.JsonElement
import rs.lib.mp.RsError
import rs.lib.mp.locale.RsLocale
import rs.lib.mp.task.WorkTask

/**
 * Downloads JSON from url on its own thread with HttpURLConnection; json is the parsed result.
 * A failed connection, an HTTP error or a parse error finishes with an RsError.
 */
class JsonDownloadTask(val url: String) : WorkTask() {
    var json: JsonElement? = null
        private set

    /** The response text or the failure, for error reports. */
    var debugData: String? = null
        private set

    init {
        name = "JsonDownloadTask, url=$url"
    }

    override fun doRun() {
        val connection = try {
            URL(url).openConnection() as HttpURLConnection
        } catch (e: Exception) {
            debugData = e.toString()
            throw RsError("error", RsLocale.get("Error"), e.message)
        }
        try {
            connection.connectTimeout = 15000
            connection.readTimeout = 15000
            val code = try {
                connection.responseCode
            } catch (e: Exception) {
                debugData = e.toString()
                throw RsError("networkError", RsLocale.get("Network error"), e.message)
            }
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
            debugData = text
            if (code !in 200..299) throw RsError("error", RsLocale.get("Error"), "HTTP $code, url=$url")
            json = try {
                JsonUtil.parse(text)
            } catch (e: Exception) {
                throw RsError("error", RsLocale.get("Error"), "JSON parse error: " + e.message)
            }
        } finally {
            connection.disconnect()
        }
    }
}
