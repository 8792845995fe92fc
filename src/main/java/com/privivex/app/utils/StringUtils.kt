/*
 * String helpers: random 32-character tokens, UTF-8 text to and from base64 without line breaks,
 * and HTML to styled text on old and new Android versions.
 */
package com.privivex.app.utils

import android.os.Build
import android.text.Html
import android.text.Spanned
import android.util.Base64
import java.security.SecureRandom

class StringUtils {
    companion object {
        private const val RANDOM_LENGTH = 32
        private const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        private val random = SecureRandom()

        fun generateRandomString(): String {
            val builder = StringBuilder(RANDOM_LENGTH)
            for (i in 0 until RANDOM_LENGTH) {
                // Each character is one of 62 symbols picked uniformly by SecureRandom, about 190
                // bits for 32 characters.
                builder.append(ALPHABET[random.nextInt(ALPHABET.length)])
            }
            return builder.toString()
        }

        fun encodeBase64(text: String): String {
            return Base64.encodeToString(text.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
        }

        fun decodeBase64(text: String): String {
            // Android's Base64.decode throws IllegalArgumentException when the input is not valid
            // base64.
            return String(Base64.decode(text, Base64.NO_WRAP), Charsets.UTF_8)
        }

        fun createSpannableFromHtml(html: String): Spanned {
            // The one-argument fromHtml is deprecated from API 24, so newer devices take the flag
            // form.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
            else
                Html.fromHtml(html)
        }
    }
}
