package com.nortevo.arglass.driver.xreal.onefamily

import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream

/** Closeable pair of input and output byte streams. */
internal interface OneByteConnection : Closeable {
    val inputStream: InputStream
    val outputStream: OutputStream
}
