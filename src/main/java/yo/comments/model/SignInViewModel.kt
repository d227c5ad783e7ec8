/*
 * Holds the client and the screen's callbacks between calls. Whether the client answers directly
 * or through onActivityResult, the answer ends in onSignInResult, which hides progress, shows a
 * toast and passes the token on. Every call does nothing where its client or callback is missing,
 * so calls after release() are ignored.
 */
package yo.comments.model

import android.content.Intent
import android.widget.Toast
import androidx.lifecycle.ViewModel
import rs.lib.mp.locale.RsLocale
import yo.comments.signin.SignInClient

/**
 * Drives a sign-in client for a screen: progress while signing in, the account token on success,
 * toasts. The screen installs the client and callbacks, and release() drops them with its view.
 */
class SignInViewModel : ViewModel() {
    private var client: SignInClient? = null
    private var onShowToast: ((String, Int) -> Unit)? = null
    private var onProgress: ((Boolean) -> Unit)? = null
    private var onSignIn: ((String?) -> Unit)? = null
    private var onSignOut: (() -> Unit)? = null
    private var onStartActivityForResult: ((Intent, Int) -> Unit)? = null

    fun setSignInClient(client: SignInClient) { this.client = client }
    fun setOnShowToast(callback: (String, Int) -> Unit) { onShowToast = callback }
    fun setOnProgress(callback: (Boolean) -> Unit) { onProgress = callback }
    fun setOnSignIn(callback: (String?) -> Unit) { onSignIn = callback }
    fun setOnSignOut(callback: () -> Unit) { onSignOut = callback }
    fun setOnStartActivityForResult(callback: (Intent, Int) -> Unit) { onStartActivityForResult = callback }

    fun signIn() {
        // Without a client no progress is shown and nothing starts.
        val client = client ?: return
        onProgress?.invoke(true)
        // The client starts any activity through the screen, and that activity's result must come
        // back through onActivityResult.
        client.signIn({ intent, requestCode -> onStartActivityForResult?.invoke(intent, requestCode) }, ::onSignInResult)
    }

    fun signOut() {
        client?.signOut { onSignOut?.invoke() }
    }

    /** True when the result belonged to the sign-in client. */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        return client?.onActivityResult(requestCode, resultCode, data, ::onSignInResult) ?: false
    }

    /**
     * A null token means failure: the toast reads "Error", and onSignIn still receives null.
     */
    private fun onSignInResult(token: String?) {
        onProgress?.invoke(false)
        val message = if (token != null) RsLocale.get("Signed in as") + " " + token else RsLocale.get("Error")
        onShowToast?.invoke(message, Toast.LENGTH_SHORT)
        onSignIn?.invoke(token)
    }

    fun release() {
        client = null
        onShowToast = null
        onProgress = null
        onSignIn = null
        onSignOut = null
        onStartActivityForResult = null
    }
}
