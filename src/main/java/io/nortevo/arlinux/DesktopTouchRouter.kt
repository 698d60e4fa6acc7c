/*
 * Gives each (source, pointer id) contact the lowest free slot in 0..31 on ACTION_DOWN and
 * forwards its events with that slot. Events for contacts without a slot are dropped.
 */
package io.nortevo.arlinux

import android.view.MotionEvent

/**
 * Maps pointer contacts from several input sources to touch slots 0 to 31.
 * A slot stays taken until its contact is lifted or cancelled.
 */
class DesktopTouchRouter(private val send: (Int, Int, Float, Float) -> Unit) {
  private val contacts = mutableMapOf<Pair<Int, Int>, Int>()

  fun dispatch(source: Int, id: Int, action: Int, x: Float, y: Float) {
    val key = source to id
    val slot =
      if (action == MotionEvent.ACTION_DOWN) {
        // A repeated DOWN for a live contact first cancels its old slot, which frees that slot for
        // reuse.
        contacts.remove(key)?.let { send(it, MotionEvent.ACTION_CANCEL, 0f, 0f) }
        (0 until 32).firstOrNull { it !in contacts.values }?.also {
          contacts[key] = it
        } ?: return
      } else {
        contacts[key] ?: return
      }
    send(slot, action, x, y)
    if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
      contacts.remove(key)
    }
  }

  /**
   * A null source cancels every contact, and the iterator lets entries be removed during the loop.
   */
  fun cancel(source: Int? = null) {
    val iterator = contacts.entries.iterator()
    while (iterator.hasNext()) {
      val (key, slot) = iterator.next()
      if (source == null || key.first == source) {
        send(slot, MotionEvent.ACTION_CANCEL, 0f, 0f)
        iterator.remove()
      }
    }
  }

  companion object {
    const val PHONE = 0
    const val EXTERNAL = 1
    const val WIRELESS = 2
  }
}
