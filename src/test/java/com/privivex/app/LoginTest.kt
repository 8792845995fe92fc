/*
 * Exercises the login screen against the PrivivexServer that App starts. E-mail sign-in either
 * registers an unknown address or checks a known password. Results are read from the server's
 * users and tokens, the saved preferences, the router and the drawer items. Facebook sign-in uses
 * the account LoginManager reports, which some tests change.
 */
package com.privivex.app

import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.facebook.login.LoginManager
import com.privivex.app.fragments.HomeFragment
import com.privivex.app.fragments.LoginFragment
import com.privivex.app.net.Api
import com.privivex.server.PrivivexServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    /**
     * accountEmail is static, so the value seen before each test is put back after it, including
     * after a test that sets it to null.
     */
    private val fbEmail = LoginManager.accountEmail

    @After
    fun restoreFacebookAccount() {
        LoginManager.accountEmail = fbEmail
    }

    private fun openLogin(app: App) {
        app.activity.findViewById<View>(R.id.navigationLogin).performClick()
        // Routing goes through a fragment transaction that runs later, so the wait covers it
        // before the form fields are looked up.
        app.idle { app.activity.supportFragmentManager.findFragmentById(R.id.mainFragment) is LoginFragment }
    }

    private fun login(app: App, email: String, password: String) {
        openLogin(app)
        app.activity.findViewById<EditText>(R.id.email).setText(email)
        app.activity.findViewById<EditText>(R.id.password).setText(password)
        app.activity.findViewById<View>(R.id.btnLogin).performClick()
    }

    private fun errorShown(app: App): String {
        val label = app.activity.findViewById<TextView>(R.id.errorLabel)
        // The label turns visible only once the local check or the server's answer is in, so this
        // waits for that.
        app.idle { label.visibility == View.VISIBLE }
        return label.text.toString()
    }

    private fun visible(app: App, id: Int) = app.activity.findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun shortPasswordIsRefusedWithoutSending() {
        val app = App()
        // A five-character password is refused before any request, so the address is never
        // registered on the server.
        login(app, "new@b.c", "12345")
        assertEquals(app.activity.getString(R.string.short_password), errorShown(app))
        assertFalse(app.server.users.containsKey("new@b.c"))
    }

    @Test
    fun newAddressIsRegisteredAndLoggedIn() {
        val app = App()
        login(app, "new@b.c", "secret1")
        app.idle { app.activity.supportFragmentManager.findFragmentById(R.id.mainFragment) is HomeFragment }
        assertEquals("secret1", app.server.users["new@b.c"]?.password)
        // Username and token are saved in the prefs file, and the token maps back to the same user
        // on the server.
        val prefs = app.activity.getSharedPreferences("prefs", Context.MODE_PRIVATE)
        assertEquals("new@b.c", prefs.getString("username", ""))
        assertEquals("new@b.c", app.server.tokens[prefs.getString("token", "")])
        // A fresh login lands on the messages route, whose screen is Home.
        assertEquals(R.id.messagesFragment, app.activity.router.current)
        assertTrue(visible(app, R.id.navigationProfile) && visible(app, R.id.navigationSettings))
        assertEquals(View.GONE, app.activity.findViewById<View>(R.id.navigationLogin).visibility)
    }

    @Test
    fun wrongPasswordShowsTheLoginError() {
        val app = App()
        app.server.users["a@b.c"] = PrivivexServer.User("a@b.c", "secret")
        login(app, "a@b.c", "wrong-password")
        assertEquals("Wrong password", errorShown(app))
        assertEquals("", app.activity.currentUserName)
    }

    @Test
    fun knownUserLogsInAndARestartKeepsTheUserAndLoadsTheProfile() {
        val app = App()
        app.server.users["a@b.c"] = PrivivexServer.User("a@b.c", "secret")
        login(app, "a@b.c", "secret")
        app.idle { app.activity.currentUserName == "a@b.c" }
        // A second activity picks up the saved login from preferences and fetches the profile with
        // it.
        val restarted = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        app.idle { restarted.profile.email == "a@b.c" }
        assertEquals(View.VISIBLE, restarted.findViewById<View>(R.id.navigationProfile).visibility)
    }

    @Test
    fun stoppedServerShowsNetworkError() {
        val app = App()
        app.server.stop()
        login(app, "a@b.c", "secret")
        assertEquals(app.activity.getString(R.string.network_error), errorShown(app))
    }

    @Test
    fun facebookSignsInWithTheAccountEmail() {
        val app = App()
        openLogin(app)
        // While the server is locked, the Facebook request stays running and the user leaves for
        // Upgrade. The answer that arrives after the lock is released must not log anyone in.
        synchronized(app.server) {
            app.activity.findViewById<View>(R.id.btnLoginFacebook).performClick()
            app.idle { Api.client.dispatcher().runningCallsCount() == 1 }
            app.activity.router.route(R.id.navigationUpgrade)
            shadowOf(Looper.getMainLooper()).idle()
        }
        app.idle { Api.client.dispatcher().runningCallsCount() == 0 }
        assertEquals("", app.activity.currentUserName)
        openLogin(app)
        app.activity.findViewById<View>(R.id.btnLoginFacebook).performClick()
        app.idle { app.activity.currentUserName == fbEmail }
        // The second attempt registers the account e-mail and stores the account id as its fbId.
        assertEquals(LoginManager.accountId, app.server.users[fbEmail]?.fbId)
        assertEquals(R.id.messagesFragment, app.activity.router.current)
    }

    @Test
    fun facebookAccountWithoutEmailIsRefused() {
        // With no e-mail from the account, the app shows a toast and registers nobody.
        LoginManager.accountEmail = null
        val app = App()
        openLogin(app)
        app.activity.findViewById<View>(R.id.btnLoginFacebook).performClick()
        app.idle { ShadowToast.showedToast(app.activity.getString(R.string.fb_no_email_passed)) }
        assertEquals("", app.activity.currentUserName)
        assertTrue(app.server.users.isEmpty())
    }
}
