package com.ralsalor.core.persistence;

import java.util.Date;

/**
 * An entity kept in the database, with its id, the time of its last update and the natural key
 * that names it.
 */
public interface PersistentEntity {

	Object getId();

	Date getLastUpdateDate();

	Comparable<String> getNaturalKey();
}
