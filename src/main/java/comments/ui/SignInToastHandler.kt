/*
 * Shows a toast on the given activity with the message and duration it receives.
 */
package comments.ui

import android.widget.Toast
import androidx.fragment.app.FragmentActivity

internal class SignInToastHandler(private val activity: FragmentActivity) : (String, Int) -> Unit {
    override fun invoke(message: String, duration: Int) {
        Toast.makeText(activity, message, duration).show()
    }
}
