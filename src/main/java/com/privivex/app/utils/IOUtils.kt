/*
 * Copies one stream into another through an 8 KB buffer until end of input, then flushes; it
 * closes neither stream, so the caller still owns both.
 */
package com.privivex.app.utils

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

class IOUtils {
    companion object {
        private const val BUFFER_SIZE = 8192

        @Throws(IOException::class)
        fun copy(input: InputStream, output: OutputStream) {
            val buffer = ByteArray(BUFFER_SIZE)
            var read = input.read(buffer)
            while (read != -1) {
                output.write(buffer, 0, read)
                read = input.read(buffer)
            }
            output.flush()
        }
    }
}
