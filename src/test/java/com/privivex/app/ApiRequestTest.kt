/*
 * Checks what ApiRequest passes to its callbacks when run against the PrivivexServer that App
 * starts. A server error status arrives as an Error with the server's message, a stopped server
 * gives an IOException, and an abort before or after execute also gives an IOException.
 */
package com.privivex.app

import com.privivex.app.net.Api
import com.privivex.app.net.ApiRequest
import com.privivex.app.net.models.Error
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiRequestTest {
    private val app = App()

    private fun <T> outcome(request: ApiRequest<T>, start: ApiRequest<T>.() -> Unit = { execute() }): Any {
        var result: Any? = null
        // Success and error write one slot, so whichever fires is returned. idle fails with "timed
        // out" after ten seconds if neither fires.
        request.success { result = it }.error { result = it }.start()
        app.idle { result != null }
        return result!!
    }

    @Test
    fun serverErrorStatusArrivesAsErrorWithTheServersMessage() {
        val error = outcome(Api.login("nobody@b.c", "secret"))
        assertEquals("User not found", (error as Error).error)
    }

    @Test
    fun networkFailureArrivesAsTheUnderlyingException() {
        app.server.stop()
        val error = outcome(Api.getClipData())
        assertTrue(error is IOException)
    }

    @Test
    fun abortedRequestDeliversAnErrorAndNoSuccess() {
        assertTrue(outcome(Api.getClipData()) { execute(); abort() } is IOException)
        assertTrue(outcome(Api.getClipData()) { abort(); execute() } is IOException)
    }
}
