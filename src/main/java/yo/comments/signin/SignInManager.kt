// Stand-in for the account sign-in service (no account service here): it signs in a local guest
// account at once, without starting a sign-in activity, and gives its name as the token.
package yo.comments.signin

import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.FragmentActivity

class SignInManager {
    fun createSignInClient(activity: FragmentActivity) = SignInClient()
}

class SignInClient {
    private val handler = Handler(Looper.getMainLooper())

    /** Signs in; a real service would start its activity through startActivity. */
    fun signIn(startActivity: (Intent, Int) -> Unit, onResult: (String?) -> Unit) {
        handler.post { onResult(GUEST) }
    }

    fun signOut(onDone: () -> Unit) {
        handler.post(onDone)
    }

    /** The stand-in starts no activity, so no result is its own. */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, onResult: (String?) -> Unit) = false

    companion object {
        const val GUEST = "Guest"
    }
}
