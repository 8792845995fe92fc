/*
 * Covers start-up and navigation. This includes first launch keeping the owner hash and showing
 * onboarding once, the onboarding result, drawer items and the back key, routes served by another
 * route's screen, profile and settings data, the private-mode lock and the ruled note. Each test
 * builds its own App. screen() drains the main looper first because Router commits its fragment
 * transactions to run later.
 */
package com.privivex.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import com.privivex.app.fragments.EmptyFragment
import com.privivex.app.fragments.HomeFragment
import com.privivex.app.fragments.LoginFragment
import com.privivex.app.fragments.UpgradeFragment
import com.privivex.app.net.Api
import com.privivex.app.widget.LinedEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class StartTest {

    private fun MainActivity.screen(): Fragment? {
        shadowOf(Looper.getMainLooper()).idle()
        return supportFragmentManager.findFragmentById(R.id.mainFragment)
    }

    private fun MainActivity.click(id: Int) = findViewById<View>(id).performClick()

    @Test
    fun firstLaunchKeepsOwnerHashShowsOnBoardingOnceAndRoutesHome() {
        // onBoarded = false leaves prefs empty, so the hash read back was created at launch and
        // must match the one Api uses. The server then receives a clip for it.
        val app = App(onBoarded = false)
        val prefs = app.activity.getSharedPreferences(MainActivity.PREFERENCES_NAME, Context.MODE_PRIVATE)
        val hash = prefs.getString(MainActivity.PREFERENCES_KEY_OWNER_HASH, null)
        assertEquals(hash, Api.ownerHash)
        assertEquals(OnBoardingActivity::class.java.name, shadowOf(app.activity).nextStartedActivity.component?.className)
        assertTrue(app.activity.screen() is HomeFragment)
        app.idle { app.server.hashClips.containsKey(hash) }

        // A second launch starts no onboarding again and keeps the same hash.
        val second = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertNull(shadowOf(second).nextStartedActivity)
        assertEquals(hash, Api.ownerHash)
    }

    @Test
    fun onBoardingLoginChoiceOpensLoginAndCloseStaysWhereTheUserWas() {
        val app = App(onBoarded = false)
        val intent = shadowOf(app.activity).nextStartedActivity
        // The onboarding screen is built from the intent the main activity started, and its result
        // is handed back with receiveResult as a real return would be.
        val onBoarding = Robolectric.buildActivity(OnBoardingActivity::class.java, intent).setup().get()
        onBoarding.findViewById<View>(R.id.btnOnBoardingLogin).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(onBoarding).resultCode)
        shadowOf(app.activity).receiveResult(intent, shadowOf(onBoarding).resultCode, null)
        assertTrue(app.activity.screen() is LoginFragment)

        // With logged set, the login choice is hidden. Closing finishes onboarding, and its result
        // leaves the main screen on the login screen where it was.
        val closed = Robolectric.buildActivity(OnBoardingActivity::class.java, intent.putExtra("logged", true)).setup().get()
        assertEquals(View.GONE, closed.findViewById<View>(R.id.btnOnBoardingLogin).visibility)
        closed.findViewById<View>(R.id.btnOnBoardingClose).performClick()
        assertTrue(closed.isFinishing)
        shadowOf(app.activity).receiveResult(intent, shadowOf(closed).resultCode, null)
        assertTrue(app.activity.screen() is LoginFragment)
    }

    @Test
    fun drawerItemsOpenTheirScreensAndBackClosesDrawerThenGoesHomeThenLeaves() {
        val app = App()
        val activity = app.activity
        activity.click(R.id.navigationLogin)
        assertTrue(activity.screen() is LoginFragment)
        activity.click(R.id.navigationOnBoarding)
        assertEquals(OnBoardingActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        activity.click(R.id.navigationFeedback)
        // Feedback starts a chooser. The mail intent it wraps is SENDTO with the feedback URI as
        // data.
        val mail = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO to activity.getString(R.string.uri_feedback), mail.action to mail.dataString)
        activity.click(R.id.btnFacebook)
        assertEquals(activity.getString(R.string.uri_facebook), shadowOf(activity).nextStartedActivity.dataString)
        activity.click(R.id.btnTwitter)
        assertEquals(activity.getString(R.string.uri_twitter), shadowOf(activity).nextStartedActivity.dataString)
        activity.click(R.id.navigationUpgrade)
        assertTrue(activity.screen() is UpgradeFragment)

        val drawer = activity.findViewById<DrawerLayout>(R.id.drawerLayout)
        // The drawer opens without animation. The first back press only closes it, and
        // computeScroll is called inside the wait to advance the closing slide.
        drawer.openDrawer(GravityCompat.START, false)
        activity.onBackPressed()
        app.idle { drawer.computeScroll(); !drawer.isDrawerOpen(GravityCompat.START) }
        assertTrue(activity.screen() is UpgradeFragment)
        // Back from another screen returns to Home, and back on Home finishes the activity.
        activity.onBackPressed()
        assertTrue(activity.screen() is HomeFragment)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun routesWithoutTheirOwnScreenReachTheScreenThatServesThem() {
        val app = App()
        // None of these ids has a fragment of its own. The router shows the mapped fragment, yet
        // current keeps the requested id, e.g. signUpFragment shows LoginFragment with current
        // still signUpFragment.
        val routes = mapOf(R.id.messagesFragment to HomeFragment::class.java, R.id.signUpFragment to LoginFragment::class.java,
            R.id.action_view_offers to UpgradeFragment::class.java, R.id.randomCodeFragment to EmptyFragment::class.java)
        for ((route, screen) in routes) {
            app.activity.router.route(route)
            assertEquals(screen, app.activity.screen()!!.javaClass)
            assertEquals(route, app.activity.router.current)
        }
    }

    @Test
    fun profileAndSettingsShowTheProfileOfTheLoggedInUser() {
        val app = App(user = "ann@example.com") {
            // The prepare block runs before the app starts. It sets a yearly subscription ending
            // 86,400,000 ms (one day) from now and turns private mode on.
            users["ann@example.com"]!!.subscriptions["afs_premium_yearly"] = System.currentTimeMillis() + 86400000
            users["ann@example.com"]!!.privateMode = 1
        }
        // The profile arrives over the network after start, so this waits before reading the
        // screens that show it.
        app.idle { app.activity.profile.email != null }
        assertEquals(View.GONE, app.activity.findViewById<View>(R.id.navigationLogin).visibility)
        app.activity.click(R.id.navigationProfile)
        app.idle { app.activity.findViewById<TextView>(R.id.profileEmail) != null }
        assertEquals("E-mail: ann@example.com", app.activity.findViewById<TextView>(R.id.profileEmail).text.toString())
        assertEquals("Active products: afs_premium_yearly", app.activity.findViewById<TextView>(R.id.profileProducts).text.toString())
        app.activity.click(R.id.navigationSettings)
        app.idle { app.activity.findViewById<TextView>(R.id.settingsStorageTime) != null }
        // For this user the settings screen is expected to show 365 days of storage and private
        // mode on.
        assertEquals("Files kept 365 days", app.activity.findViewById<TextView>(R.id.settingsStorageTime).text.toString())
        assertEquals("Private mode: on", app.activity.findViewById<TextView>(R.id.settingsPrivateMode).text.toString())
    }

    @Test
    fun privateClipPutsLockInToolbar() {
        val app = App(user = "ann@example.com") { users["ann@example.com"]!!.privateMode = 1 }
        val custom = app.activity.findViewById<LinearLayout>(R.id.toolbarCustomViewLayout)
        app.idle { custom.childCount == 1 }
        // Private mode puts one visible ImageView in the toolbar's custom layout. A fresh app with
        // no user has nothing there.
        assertTrue(custom.getChildAt(0) is ImageView && custom.getChildAt(0).visibility == View.VISIBLE)
        assertEquals(0, App().activity.findViewById<LinearLayout>(R.id.toolbarCustomViewLayout).childCount)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun noteDrawsRuledLinesDownToItsBottom() {
        val app = App(text = "one line")
        val note = app.activity.findViewById<LinedEditText>(R.id.noteText)
        app.idle { note.text.toString().isNotEmpty() && note.height > 0 }
        val bitmap = Bitmap.createBitmap(note.width, note.height, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        note.draw(Canvas(bitmap))
        // Samples one column just inside the right padding, away from the short text, and counts
        // non-white rows. For example, a 600-pixel note with 50-pixel lines needs at least 11 such
        // rows, so ruling must continue below the single line of text.
        val x = note.width - note.paddingRight - 2
        val ruled = (0 until note.height).count { bitmap.getPixel(x, it) != Color.WHITE }
        assertTrue("ruled rows: $ruled", ruled >= note.height / note.lineHeight - 1)
    }
}
