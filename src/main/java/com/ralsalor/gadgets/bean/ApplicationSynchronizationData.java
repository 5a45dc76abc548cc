/*
 * A JPA entity with one row per deployable key. It holds the uploaded archive's bytes, their hash
 * and an optional last-change time. The key can only be set through the file constructor, so a row
 * made with the no-argument constructor has no key until JPA fills it.
 */
package com.ralsalor.gadgets.bean;

import java.io.File;
import java.io.IOException;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

import org.apache.commons.io.FileUtils;

/**
 * The archive of one deployable (by its key), its hash, and when it or its application's
 * settings last changed.
 */
@Entity
@Table(name = "APPLICATION_SYNC_DATA")
public class ApplicationSynchronizationData {

	@Id
	@Column(name = "DEPLOYABLE_KEY")
	private String deployableKey;

	@Column(name = "DEPLOYABLE_HASH", nullable = false)
	private String deployableHash;

	/**
	 * Loaded eagerly with the row, so reading one entity brings the whole archive into memory; the
	 * column length allows up to 200 MB (200 × 1024 × 1024 bytes).
	 */
	@Lob
	@Basic(fetch = FetchType.EAGER)
	@Column(name = "DEPLOYABLE", length = 209715200)
	private byte[] deployable;

	@Column(name = "LAST_CHANGE")
	private Long lastChange;

	/**
	 * Needed by JPA to build the entity from a stored row.
	 */
	public ApplicationSynchronizationData() {
	}

	/**
	 * Reads the whole file into memory at once; lastChange stays null until setLastChange is
	 * called.
	 */
	public ApplicationSynchronizationData(String deployableKey, String deployableHash, File deployable) throws IOException {
		this.deployableKey = deployableKey;
		this.deployableHash = deployableHash;
		this.deployable = FileUtils.readFileToByteArray(deployable);
	}

	public String getDeployableHash() {
		return deployableHash;
	}

	public void setDeployableHash(String deployableHash) {
		this.deployableHash = deployableHash;
	}

	public byte[] getDeployable() {
		return deployable;
	}

	public void setDeployable(byte[] deployable) {
		this.deployable = deployable;
	}

	public Long getLastChange() {
		return lastChange;
	}

	public void setLastChange(Long lastChange) {
		this.lastChange = lastChange;
	}
}
