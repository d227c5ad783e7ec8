/*
 * Hosts the comment editor, send button and debug login button, and wires them to the comments and
 * sign-in view models scoped to the activity. onCreate must run before setupView, which connects
 * the two view models both ways: sign-in results reach the comments model, and its sign-in and
 * sign-out requests go back to the sign-in model. The send button is enabled only while the
 * trimmed text is non-empty. Post status then locks, unlocks or clears the input. The first send
 * tap while the editor is hidden only reveals it; later taps or the keyboard's send action post
 * the comment.
 */
package comments.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import lib.android.AndroidFlags
import lib.android.ui.view.util.visible
import rs.lib.mp.DebugFlags
import rs.lib.mp.event.EventListeners
import rs.lib.mp.locale.RsLocale
import yo.app.R
import yo.comments.model.CommentsViewModel
import yo.comments.model.SignInViewModel
import yo.host.Host
import yo.host.ui.landscape.viewmodel.state.TaskStatus
import yo.ui.view.anim.RevealAnimation

class CommentsFragment : Fragment() {
    private lateinit var viewModel: CommentsViewModel
    private lateinit var signInViewModel: SignInViewModel

    private lateinit var rootView: View
    private lateinit var imageView: ImageView
    private lateinit var sendButton: View
    private lateinit var loginButton: Button
    private lateinit var editor: EditText

    /**
     * Set only in setupView, when debug flags and reduced UI are both on; it gates the login
     * button.
     */
    private var isDebugMode = false
    private var editorEnabled = true

    private fun onSendClicked() {
        val editorHidden = editor.visibility == View.GONE
        if (editorHidden) {
            // reveal the hidden editor first, the comment is sent on a later action
            RevealAnimation(editor).also { animation ->
                animation.onStart.add(EventListeners.create {
                    // Disabled while the reveal runs, so a second tap neither starts another
                    // animation nor posts.
                    sendButton.isEnabled = false
                })
                animation.onFinish.add(EventListeners.create {
                    sendButton.isEnabled = true
                    // The editor action listener is attached only once the reveal ends.
                    showEditor()
                })
            }.start()
            return
        }
        sendComment()
    }

    private fun sendComment() {
        // Trimmed first, so whitespace-only text is never posted.
        val content = editor.text.trim().toString()
        if (content.isNotEmpty()) {
            hideKeyboard()
            viewModel.postComment(content)
        }
    }

    private fun showEditor() {
        editor.requestFocus()
        showKeyboard()
        // Each call replaces the previous listener; returning false leaves the action unconsumed,
        // so default IME handling still runs.
        editor.setOnEditorActionListener(object : TextView.OnEditorActionListener {

            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    sendComment()
                }
                return false
            }
        })
    }

    private fun showKeyboard() {
        // Requires an attached fragment: a null context makes the cast throw.
        val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(editor, 0)
    }

    private fun hideKeyboard() {
        val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(editor.windowToken, 0)
    }

    fun setInputEnabled(value: Boolean) {
        // The send button needs both enabled input and non-blank text; the editor only needs the
        // flag.
        sendButton.isEnabled = value && editor.text.trim().isNotEmpty()
        editor.isEnabled = value
        editorEnabled = value
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The sign-in view model consumes the results it recognizes; all others go to the default
        // handling.
        if (signInViewModel.onActivityResult(requestCode, resultCode, data)) {
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Activity-scoped, so these instances are shared with anything else in the same activity
        // that requests them.
        viewModel = ViewModelProviders.of(checkNotNull(activity)).get(CommentsViewModel::class.java)
        signInViewModel = ViewModelProviders.of(checkNotNull(activity)).get(SignInViewModel::class.java)
    }

    override fun onDestroyView() {
        // Callbacks set in setupView are registered again when a new view is set up.
        signInViewModel.release()
        super.onDestroyView()
    }

    fun setupView(view: View) {
        rootView = view
        imageView = rootView.findViewById(R.id.image)
        loginButton = rootView.findViewById(R.id.login)
        loginButton.setOnClickListener {
            signInViewModel.signIn()
        }

        // When activity is null nothing is wired, and sendButton and editor stay uninitialized, so
        // later access throws.
        activity?.let { activity ->
            signInViewModel.setSignInClient(Host.geti().signInManager.createSignInClient(activity))
            signInViewModel.setOnShowToast(SignInToastHandler(activity))
            signInViewModel.setOnProgress { setInputEnabled(!it) }
            // A null token is ignored and the comments model is not told of a sign-in.
            signInViewModel.setOnSignIn { token ->
                if (token != null) {
                    viewModel.onSignIn(token)
                }
            }
            signInViewModel.setOnSignOut {
                viewModel.onSignOut()
            }
            signInViewModel.setOnStartActivityForResult { intent, requestCode ->
                startActivityForResult(intent, requestCode)
            }
            viewModel.setOnSignInRequest { signInViewModel.signIn() }
            viewModel.setOnSignOutRequest { signInViewModel.signOut() }
            viewModel.setOnShowToast(LogoutToastHandler(activity))

            if (DebugFlags.debug && AndroidFlags.isReducedUi) {
                isDebugMode = true
            }

            // The observer follows the fragment's lifecycle; the current value is also read at
            // once so the button is right before the first change arrives.
            viewModel.isLogoutVisible.observe(this, logoutVisibleObserver)
            val isLogoutVisible = viewModel.isLogoutVisible.value ?: false
            loginButton.visible = isDebugMode && !isLogoutVisible


            viewModel.setOnPostStatus {
                // PROGRESS locks the editor and the send button. ERROR unlocks them and keeps the
                // text for a retry. Any other status clears the text and focus.
                when {
                    it === TaskStatus.PROGRESS -> setInputEnabled(false)
                    it === TaskStatus.ERROR -> setInputEnabled(true)
                    else -> {
                        // The send button is not enabled here: clearing the text fires
                        // onTextChanged with empty text, which keeps it disabled.
                        editor.isEnabled = true
                        editor.text.clear()
                        editor.clearFocus()
                    }
                }
            }

            sendButton = rootView.findViewById(R.id.button)
            sendButton.setOnClickListener {
                onSendClicked()
            }
            // Disabled until the user types non-blank text.
            sendButton.isEnabled = false

            editor = rootView.findViewById(R.id.editor)
            editor.hint = RsLocale.get("Add a comment")
            editor.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {}

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    if (s != null) {
                        // Text such as two spaces trims to empty, so sending stays disabled.
                        val allowSending = s.trim().isNotEmpty()
                        sendButton.isEnabled = allowSending
                    }
                }
            })
        }
    }

    private val logoutVisibleObserver = object : Observer<Boolean> {
        override fun onChanged(logoutVisible: Boolean?) {
            // A null value posted to isLogoutVisible makes this throw.
            loginButton.visible = isDebugMode && !logoutVisible!!
        }
    }

    companion object
}
