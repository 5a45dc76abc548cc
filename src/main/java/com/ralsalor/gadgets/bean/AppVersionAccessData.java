/*
 * JPA entity that records, for one gadget name, environment and version, the message, action,
 * optional download link and multi-language messages JSON to apply to that app version. The two
 * named queries either load every row or find one row by name, environment and version. The public
 * constructor fills the required fields and stamps the creation time. Equality and hashing use the
 * same three columns as the table's unique constraint, so two objects that are equal map to the
 * same database row.
 */
package com.ralsalor.gadgets.bean;

import com.ralsalor.common.type.Environment;
import com.ralsalor.gadgets.GadgetRuntimeException;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Lob;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.UniqueConstraint;

@Entity
@Table(name = "APP_VERSION_ACCESS_DATA", uniqueConstraints = @UniqueConstraint(columnNames = { "GADGET_NAME", "ENV", "VERSION" }))
@NamedQueries({ @NamedQuery(name = "AppVersionAccessData.getAll", query = "SELECT a FROM AppVersionAccessData a"),
		@NamedQuery(name = "AppVersionAccessData.getByNameEnvVersion", query = "SELECT a FROM AppVersionAccessData a WHERE a.gadgetName = ?1 AND a.environment = ?2 AND a.version = ?3"), })
public class AppVersionAccessData implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String QUERY_GET_ALL = "AppVersionAccessData.getAll";
	// Positional parameters go in order: ?1 gadget name, ?2 Environment enum, ?3 version string.
	// Because of the unique constraint on those columns, at most one row can match.
	public static final String QUERY_GET_BY_NAME_ENV_VERSION = "AppVersionAccessData.getByNameEnvVersion";
	
	@Basic
	@Column(name = "ID", nullable = false)
	private Long id;

	@Basic(optional = false)
	@Column(name = "GADGET_NAME", nullable = false)
	private String gadgetName;

	// The column stores the enum constant's name, so renaming a constant leaves existing rows
	// unreadable as that value.
	@Basic(optional = false)
	@Column(name = "ENV", nullable = false)
	@Enumerated(EnumType.STRING)
	private Environment environment;

	@Basic(optional = false)
	@Column(name = "VERSION", nullable = false)
	private String version;

	@Basic(optional = false)
	@Column(name = "MESSAGE", nullable = false)
	private String message;
	
	@Basic(optional = false)
	@Column(name = "ACTION", nullable = false)
	@Enumerated(EnumType.STRING)
	private AppVersionAccessAction action;

	@Basic(optional = false)
	@Column(name = "CREATED_TIME", nullable = false)
	@Temporal(TemporalType.TIMESTAMP)
	private Date createdTime;

	@Basic
	@Column(name = "DOWNLOAD_LINK")
	private String downloadLink;

	// Holds the JSON text exactly as given to the constructor or setter; this class never parses
	// or checks it.
	@Basic
	@Column(name = "MULTILANGUAGE_MESSAGES", length = 1024000)
	@Lob
	private String multiLanguageMessagesJSON;

	public AppVersionAccessData() {
	}

	// Only the gadget's unique name is kept, not the Gadget itself. The download link and messages
	// JSON may be null, but a null in any of the other five arguments throws before any field is
	// set.
	public AppVersionAccessData(Gadget gadget, Environment environment, String version, String message, AppVersionAccessAction action, String downloadLink, String messagesJSON) {

		if (gadget == null || environment == null || version == null || message == null || action == null) {
			throw new GadgetRuntimeException("Cannot create AppVersionAccessData instance with null properties.");
		}
		this.gadgetName = gadget.getUniqueName();
		this.environment = environment;
		this.version = version;
		this.message = message;
		this.action = action;
        // Sets the creation time from the current clock in milliseconds; setCreatedTime can
        // overwrite it later.
        this.createdTime = new Timestamp(new Date().getTime());
		this.downloadLink = downloadLink;
		this.multiLanguageMessagesJSON = messagesJSON;
	}

	public String getGadgetName() {
		return gadgetName;
	}

	public Environment getEnvironment() {
		return environment;
	}

	public void setEnvironment(Environment environment) {
		this.environment = environment;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
	
	public Date getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(Date createdTime) {
		this.createdTime = createdTime;
	}
	
	public AppVersionAccessAction getAction() {
		return action;
	}

	public void setAction(AppVersionAccessAction action) {
		this.action = action;
	}

	public String getDownloadLink() {
		return downloadLink;
	}

	public void setDownloadLink(String downloadLink) {
		this.downloadLink = downloadLink;
	}

	public String getMultiLanguageMessagesJSON() {
		return multiLanguageMessagesJSON;
	}

	public void setMultiLanguageMessagesJSON(String multiLanguageMessagesJSON) {
		this.multiLanguageMessagesJSON = multiLanguageMessagesJSON;
	}

	// Any null among environment, gadgetName and version causes a NullPointerException. An
	// instance from the no-argument constructor has all three null until they are filled. Calling
	// setEnvironment or setVersion changes the hash, so an instance already in a hash-based
	// collection should not be changed that way.
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + environment.hashCode();
		result = prime * result + gadgetName.hashCode();
		result = prime * result + version.hashCode();
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// The exact-class check means an instance of a subclass never equals an instance of this
		// class.
		if (getClass() != obj.getClass())
			return false;
		AppVersionAccessData that = (AppVersionAccessData) obj;
		if(!this.environment.equals(that.environment) || !this.gadgetName.equals(that.gadgetName) || !this.version.equals(that.version))
			return false;

		return true;
	}

	@Override
	public String toString() {
		// The full messages JSON is included, so the result can be as long as the stored text.
		return "AppVersionAccessData [id=" + id + ", gadgetName=" + gadgetName + ", environment=" + environment + ", version=" + version + ", message=" + message + ", action=" + action
				+ ", createdTime=" + createdTime + ", downloadLink=" + downloadLink + ", multiLanguageMessagesJSON=" + multiLanguageMessagesJSON + "]";
	}

}
