package com.nortevo.arglass

/**
 * Preserved IMU protocol response. The bytes are copied on construction and
 * on every read so callers cannot mutate the stored response.
 */
public class ImuProtocolResponse(
    public val format: String,
    public val command: Int,
    bytes: ByteArray
) {
    private val response = bytes.copyOf()

    /**
     * Each read allocates a new copy, so cache the result when reading it repeatedly.
     */
    public val bytes: ByteArray get() = response.copyOf()
}
