package io.nortevo.arlinux

import org.junit.Assert.assertEquals
import org.junit.Test

/** Pointer-mode cast input: touchpad motion and wheel become Bluetooth HID mouse reports (report 6). */
class WirelessCastPointerTest {
    private val reports = mutableListOf<Pair<Int, List<Byte>>>()
    private val pointer = WirelessCastPointer(
        WirelessCastControls(CastInputMode.POINTER) { id, data -> reports += id to data.toList(); true },
    )

    private fun mouse(buttons: Int, dx: Int, dy: Int, wheel: Int) =
        6 to listOf(buttons.toByte(), dx.toByte(), dy.toByte(), wheel.toByte())

    @Test
    fun largeMotionIsSplitIntoStepsAndKeepsTheButton() {
        pointer.relative(300.7f, -2f, 0x110, 1)
        pointer.relative(0.4f, 0f, 0x110, -1)
        assertEquals(
            listOf(mouse(1, 127, -2, 0), mouse(1, 127, 0, 0), mouse(1, 46, 0, 0), mouse(1, 1, 0, 0)),
            reports,
        )
    }

    @Test
    fun wheelTicksAccumulateIntoInvertedSteps() {
        pointer.axis(30f)
        pointer.axis(66f)
        pointer.reset()
        assertEquals(listOf(mouse(0, 0, 0, -2), mouse(0, 0, 0, 0)), reports)
    }
}
