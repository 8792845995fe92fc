/*
 * Robolectric tests of the home screen's clip text: loading it, Copy, Paste, saving with Done, and
 * which toolbar action is offered. Each test builds an App whose stub server already holds a clip
 * text, then acts through clicks, the clipboard and the activity's router. It checks the result in
 * the note field, the clipboard, toasts and the server's clip for App.HASH, whose text is stored
 * Base64-encoded. The helpers below reach the note, the toolbar menu's action buttons, the server
 * text and the home fragment's refresh.
 */
package com.privivex.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.privivex.app.fragments.HomeFragment
import com.privivex.app.net.Api
import com.privivex.app.utils.StringUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TextTest {

    private fun App.note() = activity.findViewById<EditText>(R.id.noteText)

    /**
     * Returns the same App after idling on the note showing the given text, so a test can chain it
     * onto the constructor.
     */
    private fun App.loaded(text: String): App = apply { idle { note().text.toString() == text } }

    private fun App.item(id: Int) = activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(id)

    /**
     * single throws unless exactly one of Copy, Paste and Done is visible, so each check here also
     * proves the other two are hidden.
     */
    private fun App.visibleItem() = listOf(R.id.copy, R.id.paste, R.id.done).single { item(it)?.isVisible == true }

    /**
     * The toolbar items carry an action view, and the Button inside it is what gets clicked, not
     * the MenuItem; the !! fails the test if the item has no action view.
     */
    private fun App.click(id: Int) = item(id).actionView!!.findViewById<Button>(R.id.button).performClick()

    /**
     * getValue throws if the server has no clip for App.HASH yet.
     */
    private fun App.serverText() = StringUtils.decodeBase64(server.hashClips.getValue(App.HASH).text)

    /**
     * Calls the fragment's pull-to-refresh handler directly instead of swiping; the cast fails if
     * mainFragment holds another fragment.
     */
    private fun App.refresh() = (activity.supportFragmentManager.findFragmentById(R.id.mainFragment) as HomeFragment).onRefresh()

    private val clipboard get() =
        org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

    @Test
    fun homeShowsTheClipTextAndWifiStateAndPullToRefreshReloads() {
        val app = App(text = "Milk, bread").loaded("Milk, bread")
        assertEquals("Text", app.activity.findViewById<TextView>(R.id.title).text.toString())
        assertTrue(app.activity.findViewById<TextView>(R.id.subtitle).text.startsWith("Wi-Fi:"))
        // Changes the clip on the server only, so the new text can reach the note only through the
        // refresh that follows.
        app.server.hashClips.getValue(App.HASH).text = StringUtils.encodeBase64("Milk, bread, eggs")
        app.refresh()
        app.loaded("Milk, bread, eggs")
    }

    @Test
    fun copyPutsTheClipTextOnTheClipboard() {
        // Umlaut, accent and check mark show that Copy keeps non-ASCII text intact.
        val app = App(text = "Über café ✓").loaded("Über café ✓")
        app.click(R.id.copy)
        assertEquals("Über café ✓", clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun pastePutsTheClipboardIntoTheNoteAndSavesIt() {
        val app = App(text = "old").loaded("old")
        clipboard.setPrimaryClip(ClipData.newPlainText("text", "from another app"))
        app.click(R.id.paste)
        // Idles until the "pasted" toast appears, so the note and server are read only after the
        // paste has finished.
        app.idle { ShadowToast.getTextOfLatestToast() == app.activity.getString(R.string.text_pasted) }
        assertEquals("from another app", app.note().text.toString())
        assertEquals("from another app", app.serverText())
        clipboard.setPrimaryClip(ClipData.newPlainText("text", "pasted, then left"))
        // The server routes each request while holding its own lock, so holding it here keeps the
        // paste's save unanswered while the app leaves for the upgrade screen; the final check
        // shows the save still arrives after the screen is gone.
        synchronized(app.server) {
            app.click(R.id.paste)
            app.activity.router.route(R.id.navigationUpgrade)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Waits until the HTTP client's dispatcher has no call left, then runs what those calls
        // posted to the main looper.
        app.idle { Api.client.dispatcher().runningCallsCount() == 0 }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("pasted, then left", app.serverText())
    }

    @Test
    fun typingThenDoneSavesTheNoteWhichAReloadShows() {
        val app = App(text = "draft").loaded("draft")
        // Routing away and back makes the home screen load the note again.
        app.activity.router.route(R.id.navigationLogin)
        app.activity.router.route(R.id.navigationHome)
        app.loaded("draft")
        val root = app.activity.window.decorView
        root.layout(0, 0, root.width, root.height * 2) // the keyboard now covers half of the window
        // Dispatching runs the global-layout listeners against the doubled height, which the check
        // below expects to hide the bottom navigation.
        root.viewTreeObserver.dispatchOnGlobalLayout()
        assertEquals(View.GONE, app.activity.findViewById<View>(R.id.bottomNavigation).visibility)
        app.note().setText("final")
        app.click(R.id.done)
        app.idle { app.serverText() == "final" }
        // A separately built MainActivity loads the note on its own, so seeing "final" there shows
        // the save reached the server, not just this field.
        val reloaded = Robolectric.buildActivity(MainActivity::class.java).setup().get().findViewById<EditText>(R.id.noteText)
        app.idle { reloaded.text.toString() == "final" }
    }

    @Test
    fun actionBarOffersCopyAfterLoadDoneAfterTypingAndPasteForNewClipboardText() {
        val app = App(text = "note").loaded("note")
        app.refresh()
        app.idle { app.visibleItem() == R.id.copy }
        app.note().setText("note, edited")
        assertEquals(R.id.done, app.visibleItem())
        // Paste is expected only after the pause and resume cycle that follows the clipboard
        // change.
        clipboard.setPrimaryClip(ClipData.newPlainText("text", "copied elsewhere"))
        app.controller.pause().resume()
        assertEquals(R.id.paste, app.visibleItem())
    }
}
