package com.ralsalor.integration.notification;

/**
 * The push services a notification is delivered through. The names are stored in the database.
 */
public enum MediatorType {
	Apple, Google, Blackberry, SMS, Microsoft, Unsupported
}
