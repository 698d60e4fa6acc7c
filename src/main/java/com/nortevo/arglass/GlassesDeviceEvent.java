package com.nortevo.arglass;

import java.nio.charset.StandardCharsets;
import java.util.Objects;

/**
 * Device-level event from glasses SDK or transport layers
 * (wearing, session end, transport errors).
 */
public final class GlassesDeviceEvent {

    /** Semantic category of the event. */
    public enum Kind {
        WEARING_CHANGED,
        SESSION_END,
        TRANSPORT_ERROR,
        VENDOR_NOTIFICATION
    }

    public final Kind kind;

    /**
     * Primary value — wearing flag (0/1), session-end reason code, etc.
     * Interpretation depends on {@link #kind}.
     */
    public final int value;

    /** Raw vendor event ID from the SDK. */
    public final int vendorEvent;

    /** Raw payload bytes from the vendor event. */
    private final byte[] payload;

    /** Decoded text message (empty if none). */
    public final String message;

    /** Raw extra bytes from the vendor event. */
    private final byte[] vendorData;

    public GlassesDeviceEvent(Kind kind, int value, int vendorEvent, byte[] payload, String message) {
        // Events built here carry no vendor data.
        this(kind, value, vendorEvent, payload, message, null);
    }

    private GlassesDeviceEvent(Kind kind, int value, int vendorEvent, byte[] payload,
                               String message, byte[] vendorData) {
        this.kind = Objects.requireNonNull(kind);
        this.value = value;
        this.vendorEvent = vendorEvent;
        // Cloned so later changes to the caller's array cannot alter this event.
        this.payload = payload == null ? new byte[0] : payload.clone();
        this.message = message == null ? "" : message;
        this.vendorData = vendorData == null ? new byte[0] : vendorData.clone();
    }

    /** Returns a defensive copy of the payload bytes. */
    public byte[] getPayload() {
        return payload.clone();
    }

    /** Returns a defensive copy of the raw extra bytes from the vendor event. */
    public byte[] getVendorData() {
        return vendorData.clone();
    }

    /**
     * Convert from a vendor SDK notification. Maps known vendor event IDs to semantic kinds.
     *
     * @param vendorEvent the SDK event ID
     * @param payload     raw payload (first 4 bytes, if present, are a little-endian int)
     * @param extra       extra vendor bytes, decoded as UTF-8 into the message
     */
    public static GlassesDeviceEvent fromXrealSdk(int vendorEvent, byte[] payload, byte[] extra) {
        // Malformed UTF-8 is replaced rather than rejected, so decoding never throws.
        String message = extra == null ? "" : new String(extra, StandardCharsets.UTF_8);
        int value = 0;
        if (payload != null && payload.length >= 4) {
            // Assembles the first four bytes little-endian; masking with 0xff stops negative bytes
            // from sign-extending, so bytes 01 00 00 00 give 1 and FF FF FF FF gives -1. Shorter
            // payloads leave value at 0.
            value = (payload[0] & 0xff)
                    | ((payload[1] & 0xff) << 8)
                    | ((payload[2] & 0xff) << 16)
                    | ((payload[3] & 0xff) << 24);
        }
        // Only values 1 and 2 count as wearing changes: 1 maps to 1, 2 maps to 0. Any other value
        // falls through to VENDOR_NOTIFICATION.
        if (vendorEvent == 2024 && (value == 1 || value == 2)) {
            return new GlassesDeviceEvent(Kind.WEARING_CHANGED, value == 1 ? 1 : 0, vendorEvent, payload, message, extra);
        }
        if (vendorEvent == 2000 || vendorEvent == 2001 || vendorEvent == 2027) {
            // Reason codes: 2000 -> 1, 2001 -> 2, 2027 -> 3.
            return new GlassesDeviceEvent(Kind.SESSION_END,
                    vendorEvent == 2000 ? 1 : (vendorEvent == 2001 ? 2 : 3),
                    vendorEvent, payload, message, extra);
        }
        // Unmapped IDs always carry value 0, even when the payload held a decoded int.
        return new GlassesDeviceEvent(Kind.VENDOR_NOTIFICATION, 0, vendorEvent,
                payload, message, extra);
    }
}
