/*
 * Returns the Android Context that Host.geti() holds, through a static call.
 */
package rs.lib.mp

import android.content.Context
import yo.host.Host

object Platform {
    @JvmStatic
    fun getContext(): Context = Host.geti().context
}
