/*
 * Asserts nothing, so it fails only if the wait times out or if drawing or writing the image
 * fails. It waits for the note field to fill because the clip text arrives from the server, and it
 * falls back to the activity title when the toolbar has none. It draws the whole window, which
 * needs native graphics mode to produce real pixels.
 */
package com.privivex.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.EditText
import android.widget.TextView
import java.io.FileOutputStream
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Starts the app on the server replacement, prints the Home screen and writes it to target/screen.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        val app = App(text = "Hello from Privivex")
        val screen = app.activity
        val note = screen.findViewById<EditText>(R.id.noteText)
        app.idle { note.text.isNotEmpty() }
        println("Toolbar: ${screen.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).title ?: screen.title}")
        println("Tab: ${screen.findViewById<TextView>(R.id.title).text}")
        println("Subtitle: ${screen.findViewById<TextView>(R.id.subtitle).text}")
        println("Note: ${note.text}")
        val view = screen.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The relative path resolves against the working directory, and the target folder has to
        // exist already.
        FileOutputStream("target/screen.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to target/screen.png")
    }
}
