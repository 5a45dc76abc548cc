package com.ralsalor.integration.notification.mpns;

import com.ibm.json.java.JSONObject;

import java.io.Serializable;

/**
 * The abstract base class for specific message types supported by Microsoft Push Notification Service (MPNS).
 * Instances of subclasses of this class encapsulate the information required to deliver an MPNS message.
 */
public abstract class MPNSMessage implements Serializable {

    /**
     * The fields are serialized, so subclasses must stay Serializable and this id must change with
     * any incompatible field change.
     */
    private static final long serialVersionUID = -2651453596068030024L;

    /** Identifies the application to which this message is directed. */
    private final String applicationId;

    /** The PNS URI to which this message is directed. */
    private final String uri;

    /** The event source ID, or null if unset. */
    private final String eventSourceId;

    /**
     * The abstract base builder class for {@link MPNSMessage} instances. The properties are valid for every message
     * type.
     */
    protected abstract static class Builder {
        /** The application identifier for the {@link MPNSMessage} instance. */
        private String applicationId;

        /** The PNS URI to which this message is directed. */
        private String uri;

        /** The event source ID, or null if unset. */
        private String eventSourceId;

        /** Builder constructor that is only called by derived classes. */
        public Builder() {
        }

        /**
         * Sets the application identifier.
         *
         * @param value the new value for the application identifier.
         *
         * @return the {@link Builder} instance to which this method was called.
         */
        public Builder applicationId(String value) {
            // No checks are made; a null or empty application id is accepted and only shows up
            // when the mediator finds no sender.
            applicationId = value;
            return this;
        }

        /**
         * Sets the PNS URI.
         *
         * @param value the new PNS URI
         *
         * @return the {@link Builder} instance to which this method was called.
         */
        public Builder uri(String value) {
            // The URI is stored as given; it is also the token used to delete an expired
            // subscription.
            uri = value;
            return this;
        }

        /**
         * Sets the event source ID.
         *
         * @param value the new event source ID
         *
         *  @return the {@link Builder} instance to which this method was called.
         */
        public Builder eventSourceId(String value) {
            // Null means no event source ID is set.
            eventSourceId = value;
            return this;
        }
    }

    /**
     * {@link MPNSMessage} constructor that is called only by derived classes. Initializes this class's properties
     * with values from the supplied builder.
     *
     * @param builder the {@link Builder} instance from which to retrieve the property values.
     */
    protected MPNSMessage(Builder builder) {
        // The builder values are copied once, so later builder changes do not affect the built
        // message.
        applicationId = builder.applicationId;
        uri = builder.uri;
        eventSourceId = builder.eventSourceId;
    }

    /**
     * Returns the application identifier for this message.
     *
     * @return the String form of the application identifier for this message.
     */
    public String applicationId() {
        return applicationId;
    }

    /**
     * Returns the PNS URI for this message.
     *
     * @return the PNS URI address to which this message will be sent.
     */
    public String uri() {
        return uri;
    }

    /**
     * Returns the event source ID.
     *
     * @return the event source ID of this message.
     */
    public String eventSourceId() {
        return eventSourceId;
    }

    /**
     * Returns a String representation of the state of this {@link MPNSMessage} instance.
     *
     * @return a String representation of the state of this {@link MPNSMessage} instance.
     *
     * @see Object#toString()
     */
    @Override
    public abstract String toString();

    /**
     * Converts to a {@link JSONObject} representation of this {@link MPNSMessage} instance.
     *
     * @return a {@link JSONObject} representation of this {@link MPNSMessage} instance.
     */
    public abstract JSONObject toJson();

    /**
     * Returns the payload that will be sent for this {@link MPNSMessage} instance.
     *
     * @return A byte array containing the payload for this {@link MPNSMessage} instance.
     */
    public abstract byte[] toMessage();
}
