package com.privivex.app

import android.content.Context
import android.os.Looper
import com.privivex.app.net.Api
import com.privivex.app.utils.StringUtils
import com.privivex.server.PrivivexServer
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the server replacement and the app pointed at it. A first launch ([onBoarded] false) starts with empty prefs;
 * otherwise the app keeps the owner hash [HASH], whose clip holds [text], and [user] starts it logged in.
 * [prepare] sets the server's state before the app starts.
 */
class App(onBoarded: Boolean = true, user: String = "", text: String = "", prepare: PrivivexServer.() -> Unit = {}) {
    val server = PrivivexServer(0).apply { start() }
    val controller = Robolectric.buildActivity(MainActivity::class.java)
    val activity: MainActivity get() = controller.get()

    init {
        // Api.client is shared, so calls left by an earlier test must finish before the base URL
        // moves to this server.
        while (Api.client.dispatcher().runningCallsCount() > 0) Thread.sleep(10)
        // Drains what those calls posted, so stale callbacks don't run against this app.
        shadowOf(Looper.getMainLooper()).idle()
        Api.baseUrl = server.url
        // A user "ann" gets token "token-ann", registered on the server so the saved token is
        // valid.
        val token = if (user.isEmpty()) "" else "token-$user"
        if (user.isNotEmpty()) {
            server.users[user] = PrivivexServer.User(user, "secret")
            server.tokens[token] = user
        }
        // The clip text is stored Base64 encoded, so tests pass plain text here.
        server.hashClips[HASH] = PrivivexServer.Clip(1, HASH).apply { this.text = StringUtils.encodeBase64(text) }
        // commit writes synchronously, so the prefs are in place before controller.setup reads
        // them.
        if (onBoarded) RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
            .putBoolean(MainActivity.PREFERENCES_KEY_ON_BOARD_VIEWED, true)
            .putString(MainActivity.PREFERENCES_KEY_OWNER_HASH, HASH)
            .putString(MainActivity.PREFERENCES_KEY_USERNAME, user)
            .putString(MainActivity.PREFERENCES_KEY_TOKEN, token).commit()
        // Runs after the default user and clip exist, so prepare can change them.
        server.prepare()
        controller.setup()
    }

    companion object {
        const val HASH = "owner-hash"
    }

    /** Runs the main looper until [done] holds, as the app's network answers arrive. */
    fun idle(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (true) {
            // Advances the looper clock 10 ms per round, then sleeps so network threads get real
            // time; gives up after 10 s.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (done()) return
            if (System.currentTimeMillis() > end) fail("timed out")
            Thread.sleep(10)
        }
    }
}
