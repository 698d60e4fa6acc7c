/*
 * Decodes a little-endian FlatBuffers calibration blob into per-eye frustums, eye rotations and
 * positions, and accelerometer and gyroscope biases. parse reads the root table, then the
 * calibration table (field 0) and the IMU table (field 5) through Reader and Table. Any
 * out-of-bounds read throws IllegalArgumentException, which parse turns into null. Absent fields
 * fall back to zero-filled arrays. Decoded can then build a stereo tangent-FOV projection, or pack
 * its arrays into bytes for comparison.
 */
package com.nortevo.arglass.driver.viture.raw

import com.nortevo.arglass.GlassesOpticalProjection
import com.nortevo.arglass.GlassesProjectionSource
import com.nortevo.arglass.GlassesStereoOpticalProjection
import com.nortevo.arglass.GlassesTangentFov
import java.nio.ByteBuffer
import java.nio.ByteOrder

internal object VitureV1FactoryCalibration {
    fun parse(bytes: ByteArray): Decoded? = try {
        val reader = Reader(bytes)
        // Byte 0 holds the unsigned offset to the root table.
        val root = reader.table(reader.target(0))
        val calibration = root.field(0)?.let { reader.table(reader.target(it)) }
        val imu = root.field(5)?.let { reader.table(reader.target(it)) }
        // A missing width or height becomes 0 here. The stored calibrationWidth and
        // calibrationHeight keep only values in 1..Int.MAX_VALUE, so zero or huge values make
        // stereoProjection return null.
        val width = calibration?.field(1)?.let(reader::unsignedInt)?.toFloat() ?: 0f
        val height = calibration?.field(2)?.let(reader::unsignedInt)?.toFloat() ?: 0f
        val leftMat = parseEye(reader, calibration, 3, 4)
        val rightMat = parseEye(reader, calibration, 8, 9)
        val leftFrustum = parseFrustum(calibration, reader, width, height, 6)
        val rightFrustum = parseFrustum(calibration, reader, width, height, 11)
        // A field size of 12 reads three floats stored inline in the table. Plain fields are
        // 4-byte offsets that need target.
        val acceleration = imu?.field(6, 12)?.let { reader.floats(it, 3) } ?: FloatArray(3)
        val gyro = imu?.field(1, 12)?.let { reader.floats(it, 3) } ?: FloatArray(3)
        Decoded(
            leftFrustum = leftFrustum,
            rightFrustum = rightFrustum,
            leftRotationWxyz = leftMat.first,
            leftPosition = leftMat.second,
            rightRotationWxyz = rightMat.first,
            rightPosition = rightMat.second,
            accelerationBiasVendorUnits = acceleration,
            gyroscopeBiasVendorUnits = gyro,
            calibrationWidth = calibration?.field(1)?.let(reader::unsignedInt)?.takeIf { it in 1L..Int.MAX_VALUE.toLong() }?.toInt() ?: 0,
            calibrationHeight = calibration?.field(2)?.let(reader::unsignedInt)?.takeIf { it in 1L..Int.MAX_VALUE.toLong() }?.toInt() ?: 0,
        )
    } catch (e: IllegalArgumentException) {
        null
    }

    private fun parseEye(reader: Reader, calibration: Table?, rotationField: Int, positionField: Int): Pair<FloatArray, FloatArray> {
        val rotationVector = calibration?.field(rotationField, 16)
        val positionVector = calibration?.field(positionField, 12)
        // If either field is missing, both results are zero-filled, including the four-value
        // rotation.
        if (rotationVector == null || positionVector == null) return Pair(FloatArray(4), FloatArray(3))
        return Pair(reader.floats(rotationVector, 4), reader.floats(positionVector, 3))
    }

    private fun parseFrustum(calibration: Table?, reader: Reader, width: Float, height: Float, field: Int): FloatArray {
        val vector = calibration?.field(field) ?: return FloatArray(6)
        val target = reader.target(vector)
        // The vector's length word must be exactly 4; the four floats follow it.
        if (reader.unsignedInt(target) != 4L) return FloatArray(6)
        return frustum(width, height, reader.floats(target + 4, 4))
    }

    /** Converts the calibration boundary into frustum extents: left, right, bottom, top, near, far. */
    private fun frustum(width: Float, height: Float, boundary: FloatArray): FloatArray {
        // Example: width 1920 with boundary[0] = -1 and boundary[1] = 1 gives fx = 960,
        // cardboardRight = 0.1, cx = 960 and offsetX = 0. That yields left -0.1 and right 0.1,
        // which are halved to -0.05 and 0.05 at the return.
        val fx = width / (boundary[1] - boundary[0])
        val fy = height / (boundary[3] - boundary[2])
        val cardboardRight = width * 0.05f / fx
        val cardboardTop = height * 0.05f / fy
        val cx = Math.fma(-boundary[0], fx, -0.5f) + 0.5f
        val cy = Math.fma(-boundary[2], fy, -0.5f) + 0.5f
        val offsetX = Math.fma(-cx, 2f / width, 1f) * cardboardRight
        val offsetY = Math.fma(cy, 2f / height, -1f) * cardboardTop
        val left = offsetX - cardboardRight
        val right = cardboardRight + offsetX
        // Vertical extents are halved here and horizontal ones at the return, so both axes end
        // halved. At height 1080 the vertical pair is also scaled by 1.1111112.
        val bottom = (offsetY - cardboardTop) * 0.5f
        val top = (cardboardTop + offsetY) * 0.5f
        // Near is fixed at 0.05 and far at 100. frustumProjection divides by near, so -0.05
        // becomes a tangent of -1.
        return floatArrayOf(
            left * 0.5f,
            right * 0.5f,
            if (height == 1080f) bottom * 1.1111112f else bottom,
            if (height == 1080f) top * 1.1111112f else top,
            0.05f,
            100f,
        )
    }

    data class Decoded(
        val leftFrustum: FloatArray,
        val rightFrustum: FloatArray,
        val leftRotationWxyz: FloatArray,
        val leftPosition: FloatArray,
        val rightRotationWxyz: FloatArray,
        val rightPosition: FloatArray,
        val accelerationBiasVendorUnits: FloatArray,
        val gyroscopeBiasVendorUnits: FloatArray,
        val calibrationWidth: Int = 0,
        val calibrationHeight: Int = 0,
    ) {
        fun stereoProjection(): GlassesStereoOpticalProjection? {
            // A zero dimension, which parse falls back to when a value is missing or out of range,
            // blocks the projection.
            if (calibrationWidth <= 0 || calibrationHeight <= 0) return null
            return GlassesStereoOpticalProjection(
                frustumProjection(leftFrustum, "left") ?: return null,
                frustumProjection(rightFrustum, "right") ?: return null,
                calibrationWidth,
                calibrationHeight,
            )
        }

        private fun frustumProjection(
            boundary: FloatArray,
            eyeName: String,
        ): GlassesOpticalProjection? {
            // Zero-filled fallback frustums pass this check but fail the sign check below.
            if (boundary.size != 6 || boundary.any { !it.isFinite() }) return null
            val near = boundary[4]
            if (near <= 0f) return null
            val left = boundary[0] / near
            val right = boundary[1] / near
            val bottom = boundary[2] / near
            val top = boundary[3] / near
            // Left and bottom must be negative and right and top positive, so the view straddles
            // the optical axis.
            if (left >= 0f || right <= 0f || bottom >= 0f || top <= 0f) return null
            // GlassesTangentFov takes top before bottom.
            return GlassesOpticalProjection(
                GlassesTangentFov(left, right, top, bottom),
                GlassesProjectionSource.DEVICE_CALIBRATION,
                "viture.v1.flatbuffer.$eyeName-frustum",
            )
        }

        fun comparisonBytes(): ByteArray =
            ByteBuffer.allocate(8 * 4 * 4).order(ByteOrder.LITTLE_ENDIAN).apply {
                // Raw bits keep 0 and -0 distinct and preserve NaN bit patterns.
                listOf(leftFrustum, rightFrustum, leftRotationWxyz, leftPosition, rightRotationWxyz, rightPosition, accelerationBiasVendorUnits, gyroscopeBiasVendorUnits)
                    .forEach { values -> values.forEach { putInt(it.toRawBits()) } }
            }.array()
    }

    /** Bounds-checked little-endian FlatBuffers reader. */
    private class Reader(bytes: ByteArray) {
        private val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)

        fun span(address: Long, size: Int): Int {
            // The span [address, address+size) must lie within the buffer. Comparing against
            // capacity minus size in Long arithmetic avoids overflow.
            require(address >= 0L && size >= 0 && address <= buffer.capacity().toLong() - size)
            return address.toInt()
        }

        fun unsignedInt(address: Int): Long = buffer.getInt(span(address.toLong(), 4)).toLong() and 0xFFFFFFFFL
        /**
         * The stored unsigned offset is relative to its own position: a value of 16 at address 0
         * targets 16.
         */
        fun target(address: Int): Int = span(address + unsignedInt(address), 4)
        fun floats(address: Int, count: Int): FloatArray {
            span(address.toLong(), count * 4)
            return FloatArray(count) { buffer.getFloat(address + it * 4) }
        }

        fun table(address: Int): Table {
            val tableStart = span(address.toLong(), 4)
            // The vtable sits at the table start minus the signed offset stored there, so a
            // negative value puts it after the table.
            val vtable = span(address.toLong() - buffer.getInt(tableStart), 4)
            // The vtable begins with two unsigned 16-bit values: its own size and the object's
            // inline size.
            val vtableSize = buffer.getShort(vtable).toInt().and(0xFFFF)
            val objectSize = buffer.getShort(vtable + 2).toInt().and(0xFFFF)
            require(vtableSize >= 4 && vtableSize % 2 == 0 && objectSize >= 4)
            // The whole vtable and object are bounds-checked once here, before any field lookup.
            span(vtable.toLong(), vtableSize)
            span(address.toLong(), objectSize)
            return Table(this, buffer, tableStart, vtable, vtableSize, objectSize)
        }
    }

    private class Table(
        val reader: Reader,
        val buffer: ByteBuffer,
        val address: Int,
        val vtable: Int,
        val vtableSize: Int,
        val objectSize: Int,
    ) {
        fun field(index: Int, fieldSize: Int = 4): Int? {
            // Field slots are 2 bytes each and follow the 4-byte header: field 5 maps to offset
            // 14.
            val offset = index * 2 + 4
            // Slots past the end of the vtable count as absent, the same as a stored zero.
            if (offset + 2 > vtableSize) return null
            val relative = buffer.getShort(vtable + offset).toInt().and(0xFFFF)
            if (relative == 0) return null
            // The field must start after the table's soffset and end inside the object. With
            // objectSize 20 and fieldSize 12, relative can be at most 8.
            require(relative >= 4 && relative <= objectSize - fieldSize)
            return reader.span(address.toLong() + relative, fieldSize)
        }
    }
}
