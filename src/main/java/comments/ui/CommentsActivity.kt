/*
 * Binds CommentsViewModel to the screen. Each comments update rebuilds the list as trees of rows.
 * The row callbacks start replies, load more replies or fold threads, and the log-out menu item
 * follows isLogoutVisible.
 */
package comments.ui

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import rs.lib.mp.locale.RsLocale
import yo.app.R
import yo.comments.model.CommentModel
import yo.comments.model.CommentsViewModel

/**
 * Shows the comments of the landscape named by EXTRA_LANDSCAPE_ID: the list of comment trees, and
 * CommentsFragment on the editor and sign-in views of the same layout.
 */
class CommentsActivity : AppCompatActivity(), CommentListener {
    private lateinit var viewModel: CommentsViewModel
    private val adapter = CommentsAdapter()
    /** The ids of the comments whose threads the user folded: they stay folded when the comments update. */
    private val foldedIds = mutableSetOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.comments_title)
        setContentView(R.layout.comments_fragment)
        viewModel = ViewModelProviders.of(this).get(CommentsViewModel::class.java)
        // After recreation the fragment is found by its tag instead of being added twice.
        // commitNow attaches it before setupView runs.
        val fragment = supportFragmentManager.findFragmentByTag(FRAGMENT_TAG) as CommentsFragment?
            ?: CommentsFragment().also { supportFragmentManager.beginTransaction().add(it, FRAGMENT_TAG).commitNow() }
        fragment.setupView(findViewById<View>(R.id.comments_root)!!)

        val list = findViewById<RecyclerView>(R.id.comments_list)!!
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter
        viewModel.comments.observe(this) { comments ->
            adapter.update(comments.map { CommentTreeAdapter(null, it, 1, this, foldedIds) })
            // While a reply is pending, the editor keeps its reply hint.
            if (viewModel.replyTo == null) findViewById<EditText>(R.id.editor)!!.hint = RsLocale.get("Add a comment")
        }
        // invalidateOptionsMenu makes onCreateOptionsMenu rebuild the menu with or without the
        // log-out item.
        viewModel.isLogoutVisible.observe(this) { invalidateOptionsMenu() }
        if (savedInstanceState == null) {
            // Loads only on first creation, since the ViewModel keeps its data across recreation.
            viewModel.load(intent.getStringExtra(EXTRA_LANDSCAPE_ID) ?: "")
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (viewModel.isLogoutVisible.value == true) {
            menu.add(R.string.comments_log_out)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // onCreateOptionsMenu adds only the log-out item, so this handler signs out without
        // checking which item was chosen.
        viewModel.signOut()
        return true
    }

    override fun onReplyClicked(position: Int, model: CommentModel) {
        // replyTo also keeps the comments observer from resetting this hint.
        viewModel.replyTo = model
        val editor = findViewById<EditText>(R.id.editor)!!
        editor.hint = RsLocale.get("Reply") + " " + model.author
        editor.requestFocus()
    }

    override fun onMoreClicked(position: Int, item: CommentsAdapterItem) {
        viewModel.loadReplies(item.item)
    }

    override fun onExpandClicked(view: View, position: Int, model: CommentModel) {
        val tree = (adapter.getItem(position) as CommentsAdapterItem).parentGroup as CommentTreeAdapter
        tree.toggle()
        // Recording the fold after the toggle keeps the thread's state when the list is rebuilt
        // from a new comments update.
        if (tree.isExpanded) foldedIds.remove(model.id) else foldedIds.add(model.id)
    }

    override fun onBound(position: Int, item: CommentsAdapterItem) {
        // An expanded row skips its "More..." bind: a reused row must not keep the one it showed.
        if (item.item.replies.isNotEmpty()) CommentViews.moreButton(item.viewHolder!!).visibility = View.GONE
    }

    companion object {
        const val EXTRA_LANDSCAPE_ID = "landscapeId"
        private const val FRAGMENT_TAG = "comments"
    }
}
