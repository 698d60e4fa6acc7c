/*
 * Builds a new MotionEvent whose pointer x and y are mapped through `matrix`, keeping pointer ids,
 * the other axis values and all event fields. The returned event comes from `MotionEvent.obtain`,
 * so the caller owns it and the source event is left unchanged.
 */
package com.nortevo.arctrl

import android.graphics.Matrix
import android.view.MotionEvent

internal fun MotionEvent.inTouchCoordinates(matrix: Matrix): MotionEvent {
    val pointerProperties = Array(pointerCount) { MotionEvent.PointerProperties() }
    for (index in pointerProperties.indices) {
        getPointerProperties(index, pointerProperties[index])
    }

    val pointerCoords = Array(pointerCount) { MotionEvent.PointerCoords() }
    for (index in pointerCoords.indices) {
        getPointerCoords(index, pointerCoords[index])
    }

    // Packed as interleaved x,y pairs, the layout `mapPoints` expects.
    val points = FloatArray(pointerCount * 2)
    var destinationIndex = 0
    for (coords in pointerCoords) {
        points[destinationIndex++] = coords.x
        points[destinationIndex++] = coords.y
    }
    // Maps in place; the results are then written back into the same pointer order.
    matrix.mapPoints(points)
    destinationIndex = 0
    for (coords in pointerCoords) {
        coords.x = points[destinationIndex++]
        coords.y = points[destinationIndex++]
    }

    // Only current positions are carried over; the new event has no historical samples.
    return MotionEvent.obtain(
        downTime,
        eventTime,
        action,
        pointerCount,
        pointerProperties,
        pointerCoords,
        metaState,
        buttonState,
        xPrecision,
        yPrecision,
        deviceId,
        edgeFlags,
        source,
        flags,
    )
}
