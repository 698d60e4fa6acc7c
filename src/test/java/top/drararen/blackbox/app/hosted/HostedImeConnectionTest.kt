package top.drararen.blackbox.app.hosted

import android.view.inputmethod.InputConnection
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** A keyboard's edits reach the remote editor; only accepted ones reach the local mirror. */
class HostedImeConnectionTest {
    private val mirrored = mutableListOf<String>()
    private val mirror = Proxy.newProxyInstance(
        InputConnection::class.java.classLoader, arrayOf(InputConnection::class.java),
    ) { _, method, arguments ->
        mirrored += "${method.name}${arguments?.toList().orEmpty()}"
        if (method.returnType == Boolean::class.javaPrimitiveType) true else null
    } as InputConnection

    @Test
    fun editsGoToTheEditorAndAcceptedOnesToTheMirror() {
        val sent = mutableListOf<List<Any>>()
        var changes = 0
        val connection = HostedImeConnection(
            mirror,
            { operation, text, first, second -> sent += listOf(operation, text, first, second); operation != "deleteSurroundingText" },
            { changes++ },
        )
        assertTrue(connection.commitText("hi", 1))
        assertFalse(connection.deleteSurroundingText(2, 0))
        assertEquals(
            listOf(
                listOf("commitText", "hi", 1, 0),
                listOf("deleteSurroundingText", "", 2, 0),
            ),
            sent,
        )
        assertEquals(listOf("commitText[hi, 1]"), mirrored)
        assertEquals(1, changes)
    }
}
