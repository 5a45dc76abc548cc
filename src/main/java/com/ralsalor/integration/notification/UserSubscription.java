/*
 * Stores one user's subscription to one event source as a JPA entity with the user id, the event
 * source's canonical name, a JSON state string and an eagerly loaded, cascaded list of device
 * subscriptions. Callers look up, add and remove device subscriptions. Lookups and deletes split
 * SMS from non-SMS entries by comparing each entry's platform with the SMS mediator name. Scripts
 * see the subscription through asScriptable and getDeviceSubscriptions, and write state back
 * through save, which updates the row in a transaction before changing the in-memory field. The
 * rest implements OpenJPA's PersistenceCapable contract: field reads and writes in this class go
 * through static pcGet/pcSet accessors that notify any attached StateManager, and field numbers 0
 * to 4 follow the order of pcFieldNames.
 */
package com.ralsalor.integration.notification;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.core.util.TransactionPropagation;
import com.ralsalor.integration.model.Adapter;
import com.ralsalor.integration.services.api.AdapterManager;
import com.ralsalor.server.integration.api.EventSourceQName;
import com.ralsalor.server.integration.api.JSObjectConverter;
import com.ralsalor.server.util.JSONUtils;

import java.io.IOException;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;
import org.mozilla.javascript.Scriptable;

/**
 * Encapsulates a subscription of a specific user (specified by user id) on a specific Event Source.<br/>
 * Within the user subscription, one or more device subscriptions is managed, where each device subscription contains
 * information on specific device subscriptions (user subscriptions ensure uniqueness of each ({user id , Event Source}
 * pair, however device subscriptions do not ensure uniqueness ({user id, device id} pairs are not necessarily unique).
 *
 */
@Entity
@Table(name = "NOTIFICATION_USER", uniqueConstraints = @UniqueConstraint(columnNames = { "USERID", "EVENTSOURCE" }))
@NamedQueries(value = { @NamedQuery(name = UserSubscription.QUERY_GET_OR_CREATE, query = "SELECT u FROM UserSubscription u WHERE u.userId = ?1 AND u.eventSource = ?2"),
		@NamedQuery(name = UserSubscription.UPDATE_STATE, query = "UPDATE UserSubscription u SET u.state = ?1 WHERE u.id = ?2"),
		@NamedQuery(name = UserSubscription.QUERY_GET_COUNT_BY_EVENTSOURCE, query = "SELECT COUNT(u) FROM UserSubscription u WHERE u.eventSource = ?1")
		})
public class UserSubscription implements PersistenceCapable {

	// The unique constraint on (USERID, EVENTSOURCE) means this named query matches at most one
	// row for a user id and event source name.
	public static final String QUERY_GET_OR_CREATE = "UserSubscription.getOrCreate";
	// Changes only the STATE column of the row whose id is the second parameter; save relies on
	// this kind of targeted update through the DAO.
	public static final String UPDATE_STATE = "UserSubscription.updateState";
	public static final String QUERY_GET_COUNT_BY_EVENTSOURCE = "UserSubscription.getCountByEventSource";

	// Primary key, wrapped in a LongId by pcNewObjectIdInstance and read back by
	// pcCopyKeyFieldsFromObjectId.
	@Column(name = "ID", nullable = false)
	private Long id;

	// Not updatable, so the user a row belongs to is fixed once it is inserted.
	@Basic(optional = false)
	@Column(name = "USERID", nullable = false, updatable = false)
	private String userId;

	// Holds EventSourceQName.getCanonicalName(); getEventSource parses it back with
	// EventSourceQName.parse to find the adapter and event source.
	@Basic(optional = false)
	@Column(name = "EVENTSOURCE", nullable = false, updatable = false)
	private String eventSource;

	// JSON text: starts as "{}" from the two-argument constructor, is parsed by asScriptable and
	// is replaced by save.
	@Column(name = "STATE")
	private String state;

	// mappedBy "parent" puts the owning side of the relation on DeviceSubscription.
	// CascadeType.ALL lets persisting or removing this entity carry over to its device
	// subscriptions.
	@OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, mappedBy = "parent")
	private List<DeviceSubscription> deviceSubscriptions;

	// Equals the persistent field name "eventSource" listed in pcFieldNames.
	static final String EVENT_SOURCE_PROPERTY_NAME = "eventSource";

	// Starts with an empty list so add, lookup and isEmpty work on a new object; pcNewInstance
	// also uses this constructor and may then null the list through pcClearFields.
	public UserSubscription() {
		deviceSubscriptions = new ArrayList<DeviceSubscription>();
	}

	/**
	 * Construct a new user subscription
	 * 
	 * @param userId
	 *            The user's id for which subscription is maintained
	 * @param eventSource
	 *            The event source qualified name
	 */
	public UserSubscription(String userId, EventSourceQName eventSource) {
		this();
		this.userId = userId;
		// The event source must not be null here, since its canonical name is read at once.
		this.eventSource = eventSource.getCanonicalName();
		// An empty JSON object so asScriptable can parse the state before any save.
		state = "{}";
	}

	/**
	 * Return this subscription's internal id
	 * 
	 * @return The internal id
	 */
	public Long getId() {
		// Reads through the accessor so an attached StateManager is told the field is being read.
		return pcGetid(this);
	}

	/**
	 * Return this subscription's user id
	 * 
	 * @return This subscription's user id
	 */
	public String getUserId() {
		return pcGetuserId(this);
	}

	/**
	 * Return the device subscription (if it exists) corresponding to a pair of deviceId & applicationId (explicitly
	 * excluding SMS subscriptions).
	 * 
	 * @param deviceId
	 *            The deviceId to look for
	 * @param applicationId
	 *            The application id to look for
	 * @return The device subscription or null if it was not found
	 */
	@SuppressWarnings("unchecked")
	public DeviceSubscription getDeviceSubscription(String deviceId, String applicationId) {
		// Returns the first entry in list order whose device and application match and whose
		// platform is not SMS; since {user id, device id} pairs need not be unique, later matches
		// are ignored.
		for (DeviceSubscription ds : (List<DeviceSubscription>) pcGetdeviceSubscriptions(this)) {
			if (ds.getDevice().equals(deviceId) && ds.getApplicationId().equals(applicationId)
					&& !ds.getPlatform().equals(MediatorType.SMS.name()))
				return ds;
		}
		return null;
	}

	/**
	 * Return the device subscription (if it exists) of type SMS corresponding to a given pair of deviceId &
	 * applicationId.
	 * 
	 * @param deviceId
	 *            The deviceId to look for
	 * @param applicationId
	 *            The application ID
	 * @return The device subscription or null if it was not found
	 */
	@SuppressWarnings("unchecked")
	public DeviceSubscription getDeviceSubscriptionForSMS(String deviceId, String applicationId) {
		// Same scan as getDeviceSubscription but keeps only entries whose platform is SMS.
		for (DeviceSubscription ds : (List<DeviceSubscription>) pcGetdeviceSubscriptions(this)) {
			if (ds.getDevice().equals(deviceId) && ds.getApplicationId().equals(applicationId)
					&& ds.getPlatform().equals(MediatorType.SMS.name()))
				return ds;
		}
		return null;
	}

	// Appends with no duplicate check, so the same device and application can appear twice.
	@SuppressWarnings("unchecked")
	public void addDeviceSubscription(DeviceSubscription newSubscription) {
		pcGetdeviceSubscriptions(this).add(newSubscription);
	}

	/**
	 * Delete a single device subscription from the internal subscriptions list
	 * 
	 * @param deviceId
	 *            The desired deviceId to delete
	 * @return The deleted device subscription or null if it was not found
	 */
	@SuppressWarnings("unchecked")
	public DeviceSubscription deleteDeviceSubscription(String deviceId) {
		// Matches on device id alone, ignoring the application id, and removes only the first
		// non-SMS match. Removing through the iterator avoids a ConcurrentModificationException.
		// With entries (d1, SMS) and (d1, another platform), deleting "d1" skips the first,
		// removes the second and returns it.
		for (Iterator<DeviceSubscription> iter = pcGetdeviceSubscriptions(this).iterator(); iter.hasNext();) {
			DeviceSubscription ds = iter.next();
			if (ds.getDevice().equals(deviceId) && !ds.getPlatform().equals(MediatorType.SMS.name())) {
				iter.remove();
				return ds;
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	public DeviceSubscription deleteDeviceSubscriptionForSMS(String deviceId) {
		// SMS counterpart of deleteDeviceSubscription: removes and returns the first SMS entry for
		// the device id, leaving non-SMS entries for it in place.
		for (Iterator<DeviceSubscription> iter = pcGetdeviceSubscriptions(this).iterator(); iter.hasNext();) {
			DeviceSubscription ds = iter.next();
			if (ds.getDevice().equals(deviceId) && ds.getPlatform().equals(MediatorType.SMS.name())) {
				iter.remove();
				return ds;
			}
		}
		return null;
	}

	/**
	 * Return true when no device subscriptions exist for this user
	 * 
	 * @return True when there is no device subscriptions is internal list
	 */
	public boolean isEmpty() {
		return pcGetdeviceSubscriptions(this).isEmpty();
	}

	/**
	 * Return the EventSource corresponding to this Subscription (this method is implemented via reverse lookup of the
	 * event source (by name)
	 * 
	 * @return The EventSource
	 */
	public EventSource getEventSource() {
		// Splits the stored canonical name into adapter name and event source name.
		EventSourceQName name = EventSourceQName.parse(pcGeteventSource(this));
		// Looks the adapter manager up by bean name on every call; nothing is cached in this
		// entity.
		AdapterManager adapterMgr = (AdapterManager) RssBrokerUtils.getBeanFactory().getBean("adapterManager");
		Adapter adapter = adapterMgr.getAdapter(name.getAdapterName());
		// A missing adapter yields null rather than an exception.
		return adapter == null ? null : (EventSource) adapter.getEventSources().get(name.getEventSourceName());
	}

	// Package-level access to the raw canonical name, with no adapter lookup.
	String getEventSourceId() {
		return pcGeteventSource(this);
	}

	/**
	 * A scriptable representation of the {@link UserSubscription}
	 * 
	 * @return The scriptable object corresponding to this user subscription
	 */
	public Scriptable asScriptable() {
		try {
			JSONObject jsonUserSubscription = new JSONObject();
			// The JSON holds only the user id and the parsed state; device subscriptions are
			// exposed separately by getDeviceSubscriptions.
			jsonUserSubscription.put("userId", pcGetuserId(this));
			// JSONObject.parse throws IOException on unparsable state text, which is rethrown
			// below as a RuntimeException.
			jsonUserSubscription.put("state", JSONObject.parse(pcGetstate(this)));
			Scriptable res = JSObjectConverter.jsonToScriptable(jsonUserSubscription);
			// Stores this Java object under "delegate" so script code holding the scriptable can
			// reach methods such as save.
			res.put("delegate", res, this);
			return res;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@SuppressWarnings("unchecked")
	public Scriptable getDeviceSubscriptions() {
		JSONArray jsonDeviceSubscriptions = new JSONArray();
		// Each pass calls the accessor again, and each call notifies any StateManager. Index i
		// keeps the JSON array in list order.
		for (int i = 0; i < pcGetdeviceSubscriptions(this).size(); i++) {
			jsonDeviceSubscriptions.add(i, ((DeviceSubscription) pcGetdeviceSubscriptions(this).get(i)).asJSON());
		}
		return JSObjectConverter.jsonToScriptable(jsonDeviceSubscriptions);
	}

	public void save(final Scriptable obj) {
		// Takes the script object's "state" property and serializes it as formatted JSON. The
		// comparison below is on text, so only a textual difference triggers a write.
		final String newState = JSObjectConverter.toFormattedJSONString((Scriptable) JSONUtils.getValue(obj, "state", false));
		if (!newState.equals(pcGetstate(this))) {
			// REQUIRED propagation joins a running transaction or starts one, so the DAO update is
			// always transactional.
			RssBrokerUtils.doInTransaction(TransactionPropagation.REQUIRED, new PrivilegedAction<Object>() {

				@Override
				public Object run() {
					NotificationDAO dao = (NotificationDAO) RssBrokerUtils.getBeanFactory().getBean("notificationDAO");
					// Writes the new state by row id through the DAO rather than by marking this
					// entity's field dirty.
					dao.saveUserSubscriptionState(pcGetid(UserSubscription.this), newState);
					return null;
				}

			});
			// The field is set only after the transaction call returns, so if the database write
			// throws, the in-memory state keeps its old value.
			pcSetstate(this, newState);
		}
	}

	// Reports which version of the OpenJPA enhancement contract this class follows.
	public int pcGetEnhancementContractVersion() {
		return 2;
	}

	// Turns a checked ClassNotFoundException into NoClassDefFoundError so the static initializers
	// below can call it.
	static Class loadClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException cnfe) {
			throw new NoClassDefFoundError(cnfe.getMessage());
		}
	}

	// Nulls every managed field, including the list, so instances created with clear=true have no
	// usable device list until the StateManager loads one.
	protected void pcClearFields() {
		deviceSubscriptions = null;
		eventSource = null;
		id = null;
		state = null;
		userId = null;
	}

	// Like the two-argument form, but also copies the id out of the LongId object id into the new
	// instance.
	public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear) {
		UserSubscription result = new UserSubscription();
		if (clear)
			result.pcClearFields();
		result.pcStateManager = sm;
		result.pcCopyKeyFieldsFromObjectId(oid);
		return result;
	}

	public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
		UserSubscription result = new UserSubscription();
		if (clear)
			result.pcClearFields();
		result.pcStateManager = sm;
		return result;
	}

	// Must equal the lengths of pcFieldNames, pcFieldTypes and pcFieldFlags.
	protected static int pcGetManagedFieldCount() {
		return 5;
	}

	// Index minus the inherited count gives the field's position in pcFieldNames; for example
	// index 3 loads state from the StateManager. Any other index throws IllegalArgumentException.
	public void pcReplaceField(int index) {
		switch (index - pcInheritedFieldCount) {
		case 0:
			deviceSubscriptions = (List) pcStateManager.replaceObjectField(this, index);
			return;
		case 1:
			eventSource = pcStateManager.replaceStringField(this, index);
			return;
		case 2:
			id = (Long) pcStateManager.replaceObjectField(this, index);
			return;
		case 3:
			state = pcStateManager.replaceStringField(this, index);
			return;
		case 4:
			userId = pcStateManager.replaceStringField(this, index);
			return;
		default:
			throw new IllegalArgumentException();
		}
	}

	public void pcReplaceFields(int[] indexes) {
		for (int i = 0; i < indexes.length; i++) {
			pcReplaceField(indexes[i]);
		}
	}

	// Mirror of pcReplaceField: hands the current value of the numbered field to the StateManager.
	public void pcProvideField(int index) {
		switch (index - pcInheritedFieldCount) {
		case 0:
			pcStateManager.providedObjectField(this, index, deviceSubscriptions);
			return;
		case 1:
			pcStateManager.providedStringField(this, index, eventSource);
			return;
		case 2:
			pcStateManager.providedObjectField(this, index, id);
			return;
		case 3:
			pcStateManager.providedStringField(this, index, state);
			return;
		case 4:
			pcStateManager.providedStringField(this, index, userId);
			return;
		default:
			throw new IllegalArgumentException();
		}
	}

	public void pcProvideFields(int[] indexes) {
		for (int i = 0; i < indexes.length; i++) {
			pcProvideField(indexes[i]);
		}
	}

	// Copies references only, so after copying field 0 both objects share one device subscription
	// list.
	protected void pcCopyField(UserSubscription objectToCopy, int index) {
		switch (index - pcInheritedFieldCount) {
		case 0:
			deviceSubscriptions = objectToCopy.deviceSubscriptions;
			return;
		case 1:
			eventSource = objectToCopy.eventSource;
			return;
		case 2:
			id = objectToCopy.id;
			return;
		case 3:
			state = objectToCopy.state;
			return;
		case 4:
			userId = objectToCopy.userId;
			return;
		default:
			throw new IllegalArgumentException();
		}
	}

	// Both objects must share the same non-null StateManager; a different one throws
	// IllegalArgumentException, and a null one throws IllegalStateException.
	public void pcCopyFields(Object fromObject, int[] indexes) {
		UserSubscription objectToCopy = (UserSubscription) fromObject;
		if (objectToCopy.pcStateManager != pcStateManager)
			throw new IllegalArgumentException();
		if (pcStateManager == null)
			throw new IllegalStateException();
		for (int i = 0; i < indexes.length; i++) {
			pcCopyField(objectToCopy, indexes[i]);
		}
	}

	// Without a StateManager the status methods that follow answer null or false and pcDirty does
	// nothing.
	public Object pcGetGenericContext() {
		if (pcStateManager == null)
			return null;
		return pcStateManager.getGenericContext();
	}

	public Object pcFetchObjectId() {
		if (pcStateManager == null)
			return null;
		return pcStateManager.fetchObjectId();
	}

	public boolean pcIsDeleted() {
		if (pcStateManager == null)
			return false;
		return pcStateManager.isDeleted();
	}

	public boolean pcIsDirty() {
		if (pcStateManager == null)
			return false;
		// Lets OpenJPA compare field values before it answers isDirty.
		RedefinitionHelper.dirtyCheck(pcStateManager);
		return pcStateManager.isDirty();
	}

	public boolean pcIsNew() {
		if (pcStateManager == null)
			return false;
		return pcStateManager.isNew();
	}

	public boolean pcIsPersistent() {
		if (pcStateManager == null)
			return false;
		return pcStateManager.isPersistent();
	}

	public boolean pcIsTransactional() {
		if (pcStateManager == null)
			return false;
		return pcStateManager.isTransactional();
	}

	public boolean pcSerializing() {
		if (pcStateManager == null)
			return false;
		return pcStateManager.serializing();
	}

	public void pcDirty(String fieldName) {
		if (pcStateManager == null)
			return;
		pcStateManager.dirty(fieldName);
	}

	public StateManager pcGetStateManager() {
		return pcStateManager;
	}

	public Object pcGetVersion() {
		if (pcStateManager == null)
			return null;
		return pcStateManager.getVersion();
	}

	// Synchronized so two threads can't swap managers at once; an existing manager decides what
	// replaces it.
	public synchronized void pcReplaceStateManager(StateManager sm) throws SecurityException {
		if (pcStateManager != null)
			pcStateManager = pcStateManager.replaceStateManager(sm);
		else
			pcStateManager = sm;
	}

	// Both forms of copying key fields into an object id always throw InternalException.
	public void pcCopyKeyFieldsToObjectId(FieldSupplier fs, Object oid) {
		throw new InternalException();
	}

	public void pcCopyKeyFieldsToObjectId(Object oid) {
		throw new InternalException();
	}

	public void pcCopyKeyFieldsFromObjectId(FieldConsumer fc, Object oid) {
		LongId o = (LongId) oid;
		// Field number 2 is id in pcFieldNames.
		fc.storeObjectField(2 + pcInheritedFieldCount, new Long(o.getId()));
	}

	public void pcCopyKeyFieldsFromObjectId(Object oid) {
		LongId o = (LongId) oid;
		id = new Long(o.getId());
	}

	// Builds the object id from a string form of the key; the class object is loaded once and
	// cached in userSubscriptionClass.
	public Object pcNewObjectIdInstance(Object oid) {
		return new LongId((userSubscriptionClass != null ? userSubscriptionClass
				: (userSubscriptionClass = loadClass("com.ralsalor.integration.notification.UserSubscription"))),
				(String) oid);
	}

	public Object pcNewObjectIdInstance() {
		return new LongId((userSubscriptionClass != null ? userSubscriptionClass
				: (userSubscriptionClass = loadClass("com.ralsalor.integration.notification.UserSubscription"))), id);
	}

	// Every private pcGet accessor follows this pattern: with no StateManager it reads the field
	// directly, otherwise it first reports the field number so the manager can load it.
	private static final List pcGetdeviceSubscriptions(UserSubscription instance) {
		if (instance.pcStateManager == null)
			return instance.deviceSubscriptions;
		instance.pcStateManager.accessingField(pcInheritedFieldCount + 0);
		return instance.deviceSubscriptions;
	}

	// Every private pcSet setter follows this pattern: with no StateManager it writes the field
	// directly, otherwise it hands old and new values to the manager, which performs the write.
	private static final void pcSetdeviceSubscriptions(UserSubscription instance, List value) {
		if (instance.pcStateManager == null) {
			instance.deviceSubscriptions = value;
			return;
		}
		instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount + 0, instance.deviceSubscriptions,
				value, 0);
	}

	private static final String pcGeteventSource(UserSubscription instance) {
		if (instance.pcStateManager == null)
			return instance.eventSource;
		instance.pcStateManager.accessingField(pcInheritedFieldCount + 1);
		return instance.eventSource;
	}

	private static final void pcSeteventSource(UserSubscription instance, String value) {
		if (instance.pcStateManager == null) {
			instance.eventSource = value;
			return;
		}
		instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 1, instance.eventSource, value, 0);
	}

	private static final Long pcGetid(UserSubscription instance) {
		if (instance.pcStateManager == null)
			return instance.id;
		instance.pcStateManager.accessingField(pcInheritedFieldCount + 2);
		return instance.id;
	}

	private static final void pcSetid(UserSubscription instance, Long value) {
		if (instance.pcStateManager == null) {
			instance.id = value;
			return;
		}
		instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount + 2, instance.id, value, 0);
	}

	private static final String pcGetstate(UserSubscription instance) {
		if (instance.pcStateManager == null)
			return instance.state;
		instance.pcStateManager.accessingField(pcInheritedFieldCount + 3);
		return instance.state;
	}

	private static final void pcSetstate(UserSubscription instance, String value) {
		if (instance.pcStateManager == null) {
			instance.state = value;
			return;
		}
		instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 3, instance.state, value, 0);
	}

	private static final String pcGetuserId(UserSubscription instance) {
		if (instance.pcStateManager == null)
			return instance.userId;
		instance.pcStateManager.accessingField(pcInheritedFieldCount + 4);
		return instance.userId;
	}

	private static final void pcSetuserId(UserSubscription instance, String value) {
		if (instance.pcStateManager == null) {
			instance.userId = value;
			return;
		}
		instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 4, instance.userId, value, 0);
	}

	// An attached StateManager decides. Without one, a detached state other than DESERIALIZED, or
	// a non-null id, means detached. Otherwise the answer is null, meaning unknown, because
	// pcisDetachedStateDefinitive returns false.
	public Boolean pcIsDetached() {
		if (pcStateManager != null) {
			if (pcStateManager.isDetached())
				return Boolean.TRUE;
			else
				return Boolean.FALSE;
		}
		if (pcGetDetachedState() != null && (pcGetDetachedState() != PersistenceCapable.DESERIALIZED))
			return Boolean.TRUE;
		if (id != null)
			return Boolean.TRUE;
		if (!pcisDetachedStateDefinitive())
			return null;
		return Boolean.FALSE;
	}

	private boolean pcisDetachedStateDefinitive() {
		return false;
	}

	static Class listClass;
	static Class stringClass;
	static Class longClass;
	static Class userSubscriptionClass;

	// Position in this array is the field number used by the switch statements and accessors.
	private static final String[] pcFieldNames = {
		"deviceSubscriptions",
		"eventSource",
		"id",
		"state",
		"userId"
	};
	// One type per field, in the same order as pcFieldNames.
	private static Class[] pcFieldTypes = {
		(listClass != null ? listClass : (listClass = loadClass("java.util.List"))),
		(stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String"))),
		(longClass != null ? longClass : (longClass = loadClass("java.lang.Long"))),
		(stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String"))),
		(stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")))
	};
	// One flag byte per field, in the same order as pcFieldNames.
	private static byte[] pcFieldFlags = {
		10,
		26,
		26,
		26,
		26
	};
	// Never assigned, so it stays null and the class is registered with no persistent superclass.
	private static Class pcPCSuperclass;
	// Never assigned, so it stays 0 and field numbers start at 0.
	private static int pcInheritedFieldCount;

	public Object pcGetDetachedState() {
		return pcDetachedState;
	}

	public void pcSetDetachedState(Object state) {
		pcDetachedState = state;
	}

	// Transient, so neither the StateManager nor the detached state is written during Java
	// serialization.
	protected transient StateManager pcStateManager;
	private transient Object pcDetachedState;

	static {
		// Runs at class load and registers the field names, types, flags and a template instance
		// with PCRegistry. OpenJPA uses that instance to create others through pcNewInstance.
		PCRegistry.register((userSubscriptionClass != null ? userSubscriptionClass : (userSubscriptionClass = loadClass("com.ralsalor.integration.notification.UserSubscription"))), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "UserSubscription",
				new UserSubscription());
	}
}
