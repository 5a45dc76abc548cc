package com.ralsalor.integration.notification;

import com.ibm.json.java.JSONObject;

import java.io.IOException;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

import org.apache.commons.lang.ObjectUtils;

/**
 * Both "uniques" queries return one row of two counts, distinct devices and distinct user
 * subscriptions; ?1 takes a collection of application ids.
 */
@NamedQueries({
	// Rows whose platform is SMS keep their token when a device's token is updated.
	@NamedQuery(
			name = DeviceSubscription.QUERY_GET_UNIQUES_PER_APP,
			query = "SELECT COUNT(DISTINCT d.device),COUNT(DISTINCT d.parent) FROM DeviceSubscription d WHERE d.applicationId in (?1)"),

	@NamedQuery(
			name = DeviceSubscription.QUERY_GET_UNIQUES_PER_APP_AND_MEDIATOR,
			query = "SELECT COUNT(DISTINCT d.device),COUNT(DISTINCT d.parent) FROM DeviceSubscription d WHERE d.applicationId in (?1) and d.platform = ?2"),
		
	@NamedQuery(
			name = DeviceSubscription.QUERY_GET_BY_TOKEN, 
			query = "SELECT d FROM DeviceSubscription d WHERE d.token = ?1"),

	@NamedQuery(
			name = DeviceSubscription.QUERY_GET_BY_DEVICE, 
			query = "SELECT d FROM DeviceSubscription d WHERE d.device = ?1"),

	@NamedQuery(
			name = DeviceSubscription.QUERY_GET_BY_EVENT_SOURCE, 
			query = "SELECT d FROM DeviceSubscription d WHERE d.parent.eventSource = ?1"),

	@NamedQuery(
			name = DeviceSubscription.QUERY_GET_PARENT, 
			query = "SELECT d.parent FROM DeviceSubscription d WHERE d.applicationId = ?1 AND d.device = ?2"),

	@NamedQuery(
			name = DeviceSubscription.UPDATE_TOKEN, 
			query = "UPDATE DeviceSubscription d SET d.token = ?1 WHERE d.device = ?2" + " AND NOT(d.platform = 'SMS')")})


@Table(name = "NOTIFICATION_DEVICE")
@Entity
public class DeviceSubscription {

	// The named queries above are registered under these names, so callers must use these
	// constants to look them up.
	public static final String QUERY_GET_UNIQUES_PER_APP = "DeviceSubscription.getDistinctByAppId";
	public static final String QUERY_GET_UNIQUES_PER_APP_AND_MEDIATOR = "DeviceSubscription.getDistinctByAppIdAndMediator";
	public static final String QUERY_GET_BY_TOKEN = "DeviceSubscription.getByToken";
	public static final String QUERY_GET_BY_DEVICE = "DeviceSubscription.getByDevice";
	public static final String QUERY_GET_BY_EVENT_SOURCE = "DeviceSubscription.getByEventSource";
	public static final String QUERY_GET_PARENT = "DeviceSubscription.getParent";
	public static final String UPDATE_TOKEN = "DeviceSubscription.updateToken";

	@Column(name = "ID", nullable = false)
	private Long id;

	@JoinColumn(name = "USERSUBSCRIPTIONID", referencedColumnName = "ID", nullable = false)
	@ManyToOne(optional = false)
	private UserSubscription parent;
	
	// Application id, user agent and platform are not updatable, so changes after the first insert
	// are not written.
	@Column(name = "APPLICATIONID", nullable = false, updatable = false)
	@Basic(optional = false)
	private String applicationId;

	@Column(name = "USERAGENT", nullable = false, updatable = false)
	@Basic(optional = false)
	private String userAgent;

	@Column(name = "PLATFORM", nullable = false, updatable = false)
	@Basic(optional = false)
	private String platform;

	@Column(name = "DEVICE", nullable = false)
	@Basic(optional = false)
	private String device;

	@Column(name = "TOKEN", nullable = false)
	@Basic(optional = false)
	private String token;

	@Column(name = "OPTIONS")
	private String options;

	@Column(name = "ALIAS")
	private String alias;
	
	//Property names (for queries) 
	static final String APPLICATION_ID_PROPERY_NAME = "applicationId";
	static final String PLATFORM_PROPERTY_NAME = "platform";
	
	/**
	 * Default constructor.
	 */
	public DeviceSubscription() {
	}

	/**
	 * Construct a new DeviceSubscription with the provided device settings.
	 * 
	 * @param applicationId
	 *            The application id
	 * @param userAgent
	 *            The user agent string
	 * @param deviceId
	 *            The device id
	 * @param token
	 *            The device token
	 * @param options
	 *            The device options
	 * @param alias
	 *            The device alias
	 */
	public DeviceSubscription(String applicationId, String userAgent,
			String deviceId, String token, String options, String alias) {
		this.applicationId = applicationId;
		this.userAgent = userAgent;

		MediatorType agentType;

		// Checks run in order and the first match wins, so a user agent containing both "Android"
		// and "Windows Phone" maps to Google; a null userAgent throws NullPointerException.
		if (userAgent.contains("iPhone") || userAgent.contains("iPod") || userAgent.contains("iPad"))
			agentType = MediatorType.Apple;
		else if (userAgent.contains("Android"))
			agentType = MediatorType.Google;
		else if (userAgent.contains("BlackBerry"))
			agentType = MediatorType.Blackberry;
		else if (userAgent.contains("SMS"))
			agentType = MediatorType.SMS;
		else if (userAgent.contains("Windows Phone"))
			agentType = MediatorType.Microsoft;
		else
			agentType = MediatorType.Unsupported;

		// Stored as the enum constant's name, so the literal 'SMS' in the token update query
		// matches MediatorType.SMS.
		this.platform = agentType.name();
		this.device = deviceId;
		this.token = token;
		this.options = options;
		this.alias = alias;
	}

	/**
	 * Get the device's owner
	 * 
	 * @return the device's owner
	 */
	public UserSubscription getParent() {
		return parent;
	}

	/**
	 * Set the device's owner
	 * 
	 * @param parent
	 *            The new user subscription owning this device
	 */
	public void setParent(UserSubscription parent) {
		this.parent = parent;
	}

	/**
	 * Get the device id
	 * 
	 * @return The device id
	 */
	public String getDevice() {
		return device;
	}

	/**
	 * Get the device token
	 * 
	 * @return The device token
	 */
	public String getToken() {
		return token;
	}

	/**
	 * Get the device's app id
	 * 
	 * @return The device's app id
	 */
	public String getApplicationId() {
		return applicationId;
	}

	/**
	 * Get the device alias
	 * 
	 * @return The device alias
	 */
	public String getAlias() {
		return alias;
	}

	/**
	 * Get the device platform
	 * 
	 * @return The device platform
	 */
	public String getPlatform() {
		return platform;
	}

	/**
	 * Updates the device parameters only if they were changed
	 * 
	 * @param token
	 *            The device token
	 * @param alias
	 *            The device alias
	 * @param options
	 *            The device options
	 */
	public void update(String token, String alias, String options) {
		// The stored values and the arguments may be null; the field always ends up holding the
		// argument.
		if (!ObjectUtils.equals(this.token, token))
			this.token = token;
		if (!ObjectUtils.equals(this.alias, alias))
			this.alias = alias;
		if (!ObjectUtils.equals(this.options, options))
			this.options = options;
	}

	/**
	 * Return the device details as a JSON object.
	 * 
	 * @return this device's details as JSON
	 */
	public JSONObject asJSON() {
		JSONObject res = new JSONObject();
		res.put("applicationId", applicationId);
		res.put("userAgent", userAgent);
		res.put("platform", platform);
		res.put("device", device);
		res.put("token", token);
		try {
			// options must hold JSON text; a parse failure surfaces as an unchecked
			// RuntimeException.
			res.put("options", JSONObject.parse(options));
		}
		catch (IOException e) {
			//Rethrow as unchecked.
			throw new RuntimeException(e);
		}
		res.put("alias", alias);
		// parent must be set before this call, or a NullPointerException is thrown.
		res.put("eventSourceId", parent.getEventSourceId());
		return res;
	}

}
