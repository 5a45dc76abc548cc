package com.ralsalor.integration.notification.mpns;

import com.ibm.json.java.JSONObject;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;

/**
 * An MPNS message that carries a raw payload.
 */
public final class MPNSRawMessage extends MPNSMessage implements Serializable {

    /**
     * Serialized form id; change it with any incompatible change to the fields.
     */
    private static final long serialVersionUID = 7296634609674303508L;

    /** Name of the payload property. */
    private static final String PARAM_PAYLOAD = "payload";

    /** The optional payload for the message. */
    private final byte[] payload;

    /** The builder class for {@link MPNSRawMessage} instances. */
    public static final class Builder extends MPNSMessage.Builder {
        /** The payload for the message. */
        private byte[] payload;

        /**
         * Sets the optional payload for the message.
         *
         * @param value the new payload bytes.
         *
         * @return the {@link MPNSRawMessage.Builder} instance to which this method was called.
         */
        public MPNSRawMessage.Builder payload(byte[] value) {
            payload = value;
            return this;
        }

        /**
         * Creates a new {@link MPNSRawMessage} instance using the preset values.
         *
         * @return the newly created instance.
         */
        public MPNSRawMessage build() {
            return new MPNSRawMessage(this);
        }
    }

    /**
     * Constructor called from the {@link MPNSRawMessage.Builder#build()} method.
     *
     * @param builder the {@link MPNSRawMessage.Builder} instance from which to retrieve the property values.
     */
    private MPNSRawMessage(MPNSRawMessage.Builder builder) {
        super(builder);

        // The array is shared with the builder and the caller, not copied, so changing it later
        // changes the message.
        payload = builder.payload;
    }

    /**
     * Returns the payload for this raw message.
     *
     * @return the payload bytes of this raw message.
     */
    public byte[] payload() {
        return payload;
    }

    //---------------------------------------------------------------------------------------------------------
    // Abstract method overrides
    //---------------------------------------------------------------------------------------------------------

    /** {@inheritDoc} */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("RawMessage(");

        if (payload != null) {
            // Appending a byte array prints its type and identity hash, not the payload text.
            builder.append(PARAM_PAYLOAD).append("=").append(payload);
        }
        builder.append(")");
        return builder.toString();
    }

    /** {@inheritDoc} */
    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        if (payload != null) {
            // The payload bytes are put as their UTF-8 text; the missing payload key means no
            // payload.
            json.put(PARAM_PAYLOAD, new String(payload, StandardCharsets.UTF_8));
        }
        return json;
    }

    /** {@inheritDoc} */
    @Override
    public byte[] toMessage() {
        // This returns the internal array itself and is null when no payload was set.
        return payload;
    }
}
