/*
 * Robolectric tests of CommentsActivity against a StubServer whose port is written into
 * YoServer.url before each test. They load two comments, open a reply thread, post, keep the text
 * when a post fails, keep a folded thread folded after posting, and reveal a hidden editor before
 * sending. waitFor drives the asynchronous loading: each round idles the main looper and lays out
 * the list, because rows are looked up by their view holders.
 */
package comments.ui

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StubServer
import java.time.Duration
import yo.app.R
import yo.lib.model.server.YoServer

@RunWith(RobolectricTestRunner::class)
class CommentsActivityTest {
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = StubServer.start(0)
        // The URL uses the port the server reports after starting with 0.
        YoServer.url = "http://127.0.0.1:" + server.port
    }

    @After
    fun tearDown() {
        server.stop()
    }

    private fun waitFor(list: RecyclerView, condition: () -> Boolean) {
        for (i in 0 until 200) {
            shadowOf(Looper.getMainLooper()).idle()
            // findViewHolderForAdapterPosition finds only laid-out rows, so the list is measured
            // and laid out 1080×4000 each round, tall enough for the few rows here.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 4000)
            if (condition()) return
            Thread.sleep(20)
        }
        // Up to 200 rounds of idling plus a 20 ms sleep, about 4 s, before failing.
        throw AssertionError("timed out")
    }

    private fun row(list: RecyclerView, position: Int) = list.findViewHolderForAdapterPosition(position)!!.itemView

    private fun text(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()

    private fun start() = Robolectric.buildActivity(CommentsActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), CommentsActivity::class.java)
            .putExtra(CommentsActivity.EXTRA_LANDSCAPE_ID, "meadow")).setup().get()

    @Test
    fun showsLoadsRepliesAndPosts() {
        val activity = start()
        val list = activity.findViewById<RecyclerView>(R.id.comments_list)
        waitFor(list) { list.adapter!!.itemCount == 2 }
        assertEquals("Anna", text(row(list, 0), R.id.comment_author))
        assertEquals("Tom", text(row(list, 1), R.id.comment_author))
        // Anna's comment text ends in the REPLY label, and her row has no "more" button.
        assertTrue(text(row(list, 0), R.id.comment_text).endsWith("REPLY "))
        assertEquals(View.GONE, row(list, 0).findViewById<View>(R.id.comment_more).visibility)

        // Tapping Tom's "more" loads one reply from the server. It appears as row 2, indented by a
        // larger start padding, and Tom's button hides.
        row(list, 1).findViewById<View>(R.id.comment_more).performClick()
        waitFor(list) { list.adapter!!.itemCount == 3 }
        assertEquals("Anna", text(row(list, 2), R.id.comment_author))
        assertTrue(text(row(list, 2), R.id.comment_text).startsWith("No, it is inland"))
        assertTrue(row(list, 2).paddingStart > row(list, 1).paddingStart)
        assertEquals(View.GONE, row(list, 1).findViewById<View>(R.id.comment_more).visibility)

        val editor = activity.findViewById<EditText>(R.id.editor)
        val send = activity.findViewById<View>(R.id.button)
        // Blank text keeps send disabled. Text with surrounding spaces enables it, and the posted
        // comment is trimmed.
        editor.setText("   ")
        assertFalse(send.isEnabled)
        editor.setText("  Hello meadow ")
        assertTrue(send.isEnabled)
        send.performClick()
        waitFor(list) { list.adapter!!.itemCount == 4 }
        // The row text is compared only up to its six-space separator.
        assertEquals("Hello meadow", text(row(list, 3), R.id.comment_text).substringBefore("      "))
        assertEquals("Guest", text(row(list, 3), R.id.comment_author))
        assertEquals("", editor.text.toString())

        // With the server stopped, the post fails. Send stays disabled while the post is in
        // flight, then the editor comes back with its text kept and no row added.
        server.stop()
        editor.setText("Again")
        send.performClick()
        // a second tap can't post it again while it is on its way
        assertFalse(send.isEnabled)
        waitFor(list) { editor.isEnabled }
        assertEquals("Again", editor.text.toString())
        assertTrue(send.isEnabled)
        assertEquals(4, list.adapter!!.itemCount)
    }

    @Test
    fun foldedThreadStaysFoldedAfterPost() {
        val activity = start()
        val list = activity.findViewById<RecyclerView>(R.id.comments_list)
        waitFor(list) { list.adapter!!.itemCount == 2 }
        row(list, 1).findViewById<View>(R.id.comment_more).performClick()
        waitFor(list) { list.adapter!!.itemCount == 3 }
        // Folding the thread hides the reply again. The new post then adds one row, not two, so
        // the reply stays hidden.
        row(list, 1).findViewById<View>(R.id.comment_expand).performClick()
        waitFor(list) { list.adapter!!.itemCount == 2 }
        activity.findViewById<EditText>(R.id.editor).setText("Folded stays")
        activity.findViewById<View>(R.id.button).performClick()
        waitFor(list) { list.adapter!!.itemCount == 3 }
        assertEquals("Folded stays", text(row(list, 2), R.id.comment_text).substringBefore("      "))
    }

    @Test
    fun hiddenEditorIsRevealedThenImeSends() {
        val activity = start()
        val list = activity.findViewById<RecyclerView>(R.id.comments_list)
        val editor = activity.findViewById<EditText>(R.id.editor)
        val send = activity.findViewById<View>(R.id.button)
        // Tapping send while the editor is hidden makes it visible and leaves send disabled until
        // a second of looper time has passed. Then the keyboard's send action posts and clears the
        // editor.
        editor.visibility = View.GONE
        editor.setText("Revealed")
        send.performClick()
        assertEquals(View.VISIBLE, editor.visibility)
        assertFalse(send.isEnabled)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(send.isEnabled)
        editor.onEditorAction(EditorInfo.IME_ACTION_SEND)
        waitFor(list) { list.adapter!!.itemCount == 3 }
        assertEquals("", editor.text.toString())
    }
}
