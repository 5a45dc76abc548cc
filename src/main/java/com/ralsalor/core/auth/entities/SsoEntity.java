/*
 * Maps one row of SSO_LOGIN_CONTEXTS. Each row is keyed by device id, device login module and SSO
 * login module, and holds a login context string and an expiry timestamp. The class implements
 * OpenJPA's PersistenceCapable contract. Every public getter and setter goes through a static
 * pcGet/pcSet helper, which reports the access or change to the attached StateManager when there
 * is one. The state manager loads and flushes fields through pcReplaceField and pcProvideField
 * using field indexes 0 to 4, which follow pcFieldNames order rather than declaration order.
 * Identity is an SsoEntityId wrapped in an OpenJPA ObjectId, filled and read by reflection on the
 * three key field names.
 */
package com.ralsalor.core.auth.entities;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Lob;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.Reflection;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.util.ObjectId;

/**
 * The annotation and callers share the query-name constants below, so the name given here and the
 * name passed to the EntityManager cannot drift apart.
 */
@NamedQueries({
	// All queries bind parameters by position and match all three key columns together, so each
	// touches at most one row. The update is the odd one out: it takes the new expiry as ?1 and
	// the keys as ?2 to ?4. The expired delete uses a strict less-than, so with a cutoff of 10:00
	// a row expiring exactly at 10:00 is kept.
	@NamedQuery(name=SsoEntity.QUERY_GET_BY_DEVICE_ID_AND_DEVICE_LOGIN_MODULE_AND_SSO_LOGIN_MODULE, query="SELECT a FROM SsoEntity a WHERE a.deviceId = ?1 AND a.deviceLoginModule = ?2 AND a.ssoLoginModule = ?3"),
	@NamedQuery(name=SsoEntity.QUERY_DELETE_BY_DEVICE_ID_AND_DEVICE_LOGIN_MODULE_AND_SSO_LOGIN_MODULE, query="DELETE FROM SsoEntity a WHERE a.deviceId = ?1 AND a.deviceLoginModule = ?2 AND a.ssoLoginModule = ?3"),
	@NamedQuery(name=SsoEntity.QUERY_UPDATE_EXPIRES_FOR_DEVICE_ID_AND_DEVICE_LOGIN_MODULE_AND_SSO_LOGIN_MODULE, query="UPDATE SsoEntity a SET a.expires = ?1 WHERE a.deviceId = ?2 AND a.deviceLoginModule = ?3 AND a.ssoLoginModule = ?4"),
	@NamedQuery(name=SsoEntity.QUERY_DELETE_WHERE_EXPIRED, query="DELETE FROM SsoEntity a WHERE a.expires < ?1")
})
@Entity @IdClass(SsoEntityId.class)@Table(name = "SSO_LOGIN_CONTEXTS") public class SsoEntity implements Serializable, PersistenceCapable {

	private static final long serialVersionUID = 7323471562566445388L;
	
	// Query names registered by the annotation above; pass these to createNamedQuery rather than
	// literal strings.
	public static final String QUERY_GET_BY_DEVICE_ID_AND_DEVICE_LOGIN_MODULE_AND_SSO_LOGIN_MODULE = "SsoEntity.getByDeviceAndDeviceLoginModuleAndSsoLoginModule";
	public static final String QUERY_DELETE_BY_DEVICE_ID_AND_DEVICE_LOGIN_MODULE_AND_SSO_LOGIN_MODULE = "SsoEntity.deleteByDeviceAndDeviceLoginModuleAndSsoLoginModule";
	public static final String QUERY_UPDATE_EXPIRES_FOR_DEVICE_ID_AND_DEVICE_LOGIN_MODULE_AND_SSO_LOGIN_MODULE = "SsoEntity.updateExpiresForDeviceIdAndDeviceLoginModuleAndSsoLoginModule";
	public static final String QUERY_DELETE_WHERE_EXPIRED = "SsoEntity.deleteWhereExpired";

	// The three @Id fields together form the composite key. SsoEntityId must declare fields with
	// these same names, because key copying looks them up by name through reflection.
	@Id @Column (name="DEVICE_ID")
	private String deviceId;
	@Id @Column (name="DEVICE_LOGIN_MODULE")
	private String deviceLoginModule;
	@Id @Column (name="SSO_LOGIN_MODULE")
	private String ssoLoginModule;

	@Lob	@Column(name="LOGIN_CONTEXT",length=16777214)
	private String loginContext;
	
	// Compared against a cutoff by the expired delete and rewritten by the update query. A null
	// expiry never satisfies expires < ?1 in SQL, so such rows are not purged by that query.
	@Column (name="EXPIRES")
	private Timestamp expires;
	
	// Accessors delegate to the pc helpers so a managed instance reports each read to its state
	// manager; reading the private field directly would bypass that.
	public String getDeviceId() {
		return pcGetdeviceId(this);
	}
	
	// When managed, the new value is handed to the state manager instead of being assigned here;
	// when unmanaged it is assigned directly.
	public void setDeviceId(String deviceId) {
		pcSetdeviceId(this, deviceId);
	}
	
	public String getDeviceLoginModule() {
		return pcGetdeviceLoginModule(this);
	}
	
	public void setDeviceLoginModule(String loginModule) {
		pcSetdeviceLoginModule(this, loginModule);
	}
	public String getSsoLoginModule() {
		return pcGetssoLoginModule(this);
	}
	public void setSsoLoginModule(String loginModule) {
		pcSetssoLoginModule(this, loginModule);
	}
	public String getLoginContext() {
		return pcGetloginContext(this);
	}
	public void setLoginContext(String loginContext) {
		pcSetloginContext(this, loginContext);
	}
	public Timestamp getExpires() {
		return pcGetexpires(this);
	}
	
	public void setExpires(Timestamp timestamp) {
		pcSetexpires(this, timestamp);
	}

	// Combines all five fields, including loginContext and expires, with the 31-multiplier scheme;
	// a null field contributes 0. Because non-key fields take part, changing the expiry changes
	// the hash, so an instance should not be changed while held in a hash-based collection.
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((pcGetdeviceId(this) == null) ? 0 : pcGetdeviceId(this).hashCode());
		result = prime
				* result
				+ ((pcGetdeviceLoginModule(this) == null) ? 0 : pcGetdeviceLoginModule(this).hashCode());
		result = prime * result
				+ ((pcGetloginContext(this) == null) ? 0 : pcGetloginContext(this).hashCode());
		result = prime * result
				+ ((pcGetssoLoginModule(this) == null) ? 0 : pcGetssoLoginModule(this).hashCode());
		result = prime * result
				+ ((pcGetexpires(this) == null) ? 0 : pcGetexpires(this).hashCode());
		return result;
	}

	// Equal only when the other object has exactly this class and all five fields match, with null
	// equal to null. Two rows with the same key but different expiry are therefore unequal. Reads
	// go through the pc helpers, so each access is reported to the state manager.
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SsoEntity other = (SsoEntity) obj;
		if (pcGetdeviceId(this) == null) {
			if (pcGetdeviceId(other) != null)
				return false;
		} else if (!pcGetdeviceId(this).equals(pcGetdeviceId(other)))
			return false;
		if (pcGetdeviceLoginModule(this) == null) {
			if (pcGetdeviceLoginModule(other) != null)
				return false;
		} else if (!pcGetdeviceLoginModule(this).equals(pcGetdeviceLoginModule(other)))
			return false;
		if (pcGetloginContext(this) == null) {
			if (pcGetloginContext(other) != null)
				return false;
		} else if (!pcGetloginContext(this).equals(pcGetloginContext(other)))
			return false;
		if (pcGetssoLoginModule(this) == null) {
			if (pcGetssoLoginModule(other) != null)
				return false;
		} else if (!pcGetssoLoginModule(this).equals(pcGetssoLoginModule(other)))
			return false;
		if (pcGetexpires(this) == null) {
			if (pcGetexpires(other) != null)
				return false;
		} else if (!pcGetexpires(this).equals(pcGetexpires(other)))
			return false;
		return true;
	}
	// There is no persistent superclass, so every absolute field index equals its local index 0 to
	// 4. All index arithmetic below adds or subtracts this value.
	private static int pcInheritedFieldCount = 0;

	// Resolves a class by name for the lazily cached class$ fields. A missing class becomes
	// NoClassDefFoundError, so callers need not handle a checked exception.
	static Class class$(String x0) {
		try {
			return Class.forName(x0);
		} catch (ClassNotFoundException x1) {
			throw new NoClassDefFoundError(x1.getMessage());
		}
	}

	public int pcGetEnhancementContractVersion() {
		return 2;
	}

	// Index order used everywhere: deviceId 0, deviceLoginModule 1, expires 2, loginContext 3,
	// ssoLoginModule 4. pcFieldTypes, pcFieldFlags and every switch must follow this same order.
	private static String[] pcFieldNames = new String[] {
			"deviceId",
			"deviceLoginModule",
			"expires",
			"loginContext",
			"ssoLoginModule" };
	// Filled by the static initializer during registration, in pcFieldNames order.
	private static Class[] pcFieldTypes;
	// One flag byte per managed field, aligned with pcFieldNames and passed to PCRegistry as is.
	private static byte[] pcFieldFlags = new byte[] { 26, 26, 26, 26, 26 };
	private static Class pcPCSuperclass = null;
	// Null while the entity is unmanaged; every helper checks for null and falls back to plain
	// field access. Transient, so it is never serialized.
	protected transient StateManager pcStateManager;
	// Set to the DESERIALIZED marker by readObject and cleared by writeObject when the manager
	// reports serializing.
	private transient Object pcDetachedState;

	// Lazily filled Class cache; each use checks for null and calls class$ at most once per field.
	static Class class$Ljava$lang$String;

	static Class class$Ljava$sql$Timestamp;

	static Class class$Lcom$ralsalor$core$auth$entities$SsoEntity;

	static Class class$Lcom$ralsalor$core$auth$entities$SsoEntityId;

	// Nulls all five fields, key fields included; pcNewInstance calls this when clear is true.
	protected void pcClearFields() {
		deviceId = null;
		deviceLoginModule = null;
		expires = null;
		loginContext = null;
		ssoLoginModule = null;
	}

	// Creates an instance for the state manager, optionally clearing it, then writes the three key
	// fields straight from the object id. The manager is not notified of those key writes.
	public PersistenceCapable pcNewInstance(StateManager sm, Object oid,
			boolean clear) {
		SsoEntity result = new SsoEntity();
		if (clear) {
			result.pcClearFields();
		}
		result.pcStateManager = sm;
		result.pcCopyKeyFieldsFromObjectId(oid);
		return result;
	}

	// Same as the other form, but key fields stay as constructed, or null if cleared.
	public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
		SsoEntity result = new SsoEntity();
		if (clear) {
			result.pcClearFields();
		}
		result.pcStateManager = sm;
		return result;
	}

	// Must equal the length of pcFieldNames and the number of switch cases below.
	protected static int pcGetManagedFieldCount() {
		return 5;
	}

	// Asks the state manager for one field's value and stores it into the raw field. For example,
	// fieldIndex 2 gives i = 2, and the Object value is cast to Timestamp for expires. An index
	// below 0 or above 4 throws IllegalArgumentException.
	public void pcReplaceField(int fieldIndex) {
		int i = fieldIndex - pcInheritedFieldCount;
		if (i < 0) {
			throw new IllegalArgumentException();
		}

		switch (i) {
		case 0:
			this.deviceId = this.pcStateManager.replaceStringField(this, fieldIndex);

			return;

		case 1:
			this.deviceLoginModule = this.pcStateManager.replaceStringField(this, fieldIndex);

			return;

		case 2:
			this.expires = ((Timestamp) this.pcStateManager.replaceObjectField(
					this, fieldIndex));

			return;

		case 3:
			this.loginContext = this.pcStateManager.replaceStringField(this, fieldIndex);

			return;

		case 4:
			this.ssoLoginModule = this.pcStateManager.replaceStringField(this, fieldIndex);

			return;
		}

		throw new IllegalArgumentException();
	}

	// Replaces fields in array order; an invalid index throws partway, leaving earlier fields
	// already replaced.
	public void pcReplaceFields(int[] fieldIndices) {
		for (int i = 0; i < fieldIndices.length; ++i)
			pcReplaceField(fieldIndices[i]);
	}

	// The reverse of pcReplaceField: hands the current raw value to the state manager without the
	// access hooks, using the String or Object callback by field type.
	public void pcProvideField(int fieldIndex) {
		int i = fieldIndex - pcInheritedFieldCount;
		if (i < 0) {
			throw new IllegalArgumentException();
		}

		switch (i) {
		case 0:
			this.pcStateManager.providedStringField(this, fieldIndex,
					this.deviceId);

			return;

		case 1:
			this.pcStateManager.providedStringField(this, fieldIndex,
					this.deviceLoginModule);

			return;

		case 2:
			this.pcStateManager.providedObjectField(this, fieldIndex,
					this.expires);

			return;

		case 3:
			this.pcStateManager.providedStringField(this, fieldIndex,
					this.loginContext);

			return;

		case 4:
			this.pcStateManager.providedStringField(this, fieldIndex,
					this.ssoLoginModule);

			return;
		}

		throw new IllegalArgumentException();
	}

	public void pcProvideFields(int[] fieldIndices) {
		for (int i = 0; i < fieldIndices.length; ++i)
			pcProvideField(fieldIndices[i]);
	}

	// Copies one raw field from another instance; no state manager is notified, so change tracking
	// is left to the caller.
	protected void pcCopyField(SsoEntity objPC, int fieldIndex) {
		int i = fieldIndex - pcInheritedFieldCount;
		if (i < 0) {
			throw new IllegalArgumentException();
		}

		switch (i) {
		case 0:
			this.deviceId = objPC.deviceId;

			return;

		case 1:
			this.deviceLoginModule = objPC.deviceLoginModule;

			return;

		case 2:
			this.expires = objPC.expires;

			return;

		case 3:
			this.loginContext = objPC.loginContext;

			return;

		case 4:
			this.ssoLoginModule = objPC.ssoLoginModule;

			return;
		}

		throw new IllegalArgumentException();
	}

	// Bulk copy needs both instances to share the same non-null manager. Differing managers throw
	// IllegalArgumentException; both null throws IllegalStateException. A non-SsoEntity argument
	// fails at the cast with ClassCastException.
	public void pcCopyFields(Object obj, int[] fieldIndices) {
		SsoEntity objPC = (SsoEntity) obj;
		if (objPC.pcStateManager != this.pcStateManager) {
			throw new IllegalArgumentException();
		}
		StateManager sm = this.pcStateManager;
		if (sm == null) {
			throw new IllegalStateException();
		}
		for (int i = 0; i < fieldIndices.length; ++i)
			pcCopyField(objPC, fieldIndices[i]);
	}

	// The status methods below treat an unmanaged instance alike: null for context, id and
	// version, and false for every flag.
	public Object pcGetGenericContext() {
		if (this.pcStateManager == null) {
			return null;
		}
		return this.pcStateManager.getGenericContext();
	}

	public Object pcFetchObjectId() {
		if (this.pcStateManager == null) {
			return null;
		}
		return this.pcStateManager.fetchObjectId();
	}

	public boolean pcIsDeleted() {
		if (this.pcStateManager == null) {
			return false;
		}
		return this.pcStateManager.isDeleted();
	}

	// Calls RedefinitionHelper.dirtyCheck with the manager before reading isDirty, so the answer
	// reflects that check.
	public boolean pcIsDirty() {
		if (this.pcStateManager == null) {
			return false;
		}
		StateManager sm = this.pcStateManager;
		RedefinitionHelper.dirtyCheck(sm);
		return this.pcStateManager.isDirty();
	}

	public boolean pcIsNew() {
		if (this.pcStateManager == null) {
			return false;
		}
		return this.pcStateManager.isNew();
	}

	public boolean pcIsPersistent() {
		if (this.pcStateManager == null) {
			return false;
		}
		return this.pcStateManager.isPersistent();
	}

	public boolean pcIsTransactional() {
		if (this.pcStateManager == null) {
			return false;
		}
		return this.pcStateManager.isTransactional();
	}

	public boolean pcSerializing() {
		if (this.pcStateManager == null) {
			return false;
		}
		return this.pcStateManager.serializing();
	}

	// Ignored when unmanaged, so marking a field dirty on an instance without a manager has no
	// effect.
	public void pcDirty(String fieldName) {
		if (this.pcStateManager == null) {
			return;
		}
		this.pcStateManager.dirty(fieldName);
	}

	public Object pcGetDetachedState() {
		return this.pcDetachedState;
	}

	public void pcSetDetachedState(Object state) {
		this.pcDetachedState = state;
	}

	public StateManager pcGetStateManager() {
		return this.pcStateManager;
	}

	public Object pcGetVersion() {
		if (this.pcStateManager == null) {
			return null;
		}
		return this.pcStateManager.getVersion();
	}

	// Synchronized so two managers cannot be attached at once. An existing manager decides its own
	// replacement, and its return value becomes the new manager; otherwise sm is stored as is.
	public synchronized void pcReplaceStateManager(StateManager sm)
			throws SecurityException {
		if (this.pcStateManager != null) {
			this.pcStateManager = this.pcStateManager.replaceStateManager(sm);
		}
		else {
			this.pcStateManager = sm;
		}
	}

	// Fills the SsoEntityId inside an ObjectId from a field supplier, setting each id field by
	// name through reflection. Key fields sit at indexes 0, 1 and 4, so ssoLoginModule is fetched
	// with base + 4, not base + 2. oid must be an ObjectId wrapping an SsoEntityId, or the casts
	// throw ClassCastException.
	public void pcCopyKeyFieldsToObjectId(FieldSupplier supplier, Object oid) {
		SsoEntityId oidInst = (SsoEntityId) ((ObjectId) oid).getId();
		int base = pcInheritedFieldCount + 0;
		Reflection.set(oidInst, Reflection.findField(
				class$Lcom$ralsalor$core$auth$entities$SsoEntityId != null ? class$Lcom$ralsalor$core$auth$entities$SsoEntityId : (class$Lcom$ralsalor$core$auth$entities$SsoEntityId = class$("com.ralsalor.core.auth.entities.SsoEntityId")),
				"deviceId", true), supplier.fetchStringField(base + 0));

		base = pcInheritedFieldCount + 0;
		Reflection.set(oidInst, Reflection.findField(
				class$Lcom$ralsalor$core$auth$entities$SsoEntityId != null ? class$Lcom$ralsalor$core$auth$entities$SsoEntityId : (class$Lcom$ralsalor$core$auth$entities$SsoEntityId = class$("com.ralsalor.core.auth.entities.SsoEntityId")),
				"deviceLoginModule", true), supplier.fetchStringField(base + 1));

		base = pcInheritedFieldCount + 0;
		Reflection.set(oidInst, 
				Reflection.findField(
						class$Lcom$ralsalor$core$auth$entities$SsoEntityId != null ? class$Lcom$ralsalor$core$auth$entities$SsoEntityId : (class$Lcom$ralsalor$core$auth$entities$SsoEntityId = class$("com.ralsalor.core.auth.entities.SsoEntityId")),
						"ssoLoginModule", true), supplier.fetchStringField(base + 4));
	}

	// Same copy, but taken from this instance's raw fields without involving the state manager.
	public void pcCopyKeyFieldsToObjectId(Object oid) {
		SsoEntityId oidInst = (SsoEntityId) ((ObjectId) oid).getId();
		Reflection.set(oidInst, Reflection.findField(
				class$Lcom$ralsalor$core$auth$entities$SsoEntityId != null ? class$Lcom$ralsalor$core$auth$entities$SsoEntityId : (class$Lcom$ralsalor$core$auth$entities$SsoEntityId = class$("com.ralsalor.core.auth.entities.SsoEntityId")),
				"deviceId", true), this.deviceId);

		Reflection.set(oidInst, Reflection.findField(
				class$Lcom$ralsalor$core$auth$entities$SsoEntityId != null ? class$Lcom$ralsalor$core$auth$entities$SsoEntityId : (class$Lcom$ralsalor$core$auth$entities$SsoEntityId = class$("com.ralsalor.core.auth.entities.SsoEntityId")),
				"deviceLoginModule", true), this.deviceLoginModule);

		Reflection.set(oidInst, 
				 Reflection.findField(
						class$Lcom$ralsalor$core$auth$entities$SsoEntityId != null ? class$Lcom$ralsalor$core$auth$entities$SsoEntityId : (class$Lcom$ralsalor$core$auth$entities$SsoEntityId = class$("com.ralsalor.core.auth.entities.SsoEntityId")),
						"ssoLoginModule", true), this.ssoLoginModule);
	}

	// The reverse direction: reads each key from the id by reflection and stores it into the
	// consumer at entity index 0, 1 or 4.
	public void pcCopyKeyFieldsFromObjectId(FieldConsumer consumer, Object oid) {
		SsoEntityId oidInst = (SsoEntityId) ((ObjectId) oid).getId();
		String id = (String) Reflection.get(oidInst,
				Reflection.findField(
						class$Lcom$ralsalor$core$auth$entities$SsoEntityId != null ? class$Lcom$ralsalor$core$auth$entities$SsoEntityId : (class$Lcom$ralsalor$core$auth$entities$SsoEntityId = class$("com.ralsalor.core.auth.entities.SsoEntityId")), 
						"deviceId", true));
		int base = pcInheritedFieldCount + 0;

		consumer.storeStringField(base + 0, id);

		id = (String) Reflection.get(oidInst,  
				   Reflection.findField(
						class$Lcom$ralsalor$core$auth$entities$SsoEntityId != null ? class$Lcom$ralsalor$core$auth$entities$SsoEntityId : (class$Lcom$ralsalor$core$auth$entities$SsoEntityId = class$("com.ralsalor.core.auth.entities.SsoEntityId")), 
						"deviceLoginModule", true));
		base = pcInheritedFieldCount + 0;

		consumer.storeStringField(base + 1, id);

		id = (String) Reflection.get(oidInst,
				Reflection.findField(
						class$Lcom$ralsalor$core$auth$entities$SsoEntityId != null ? class$Lcom$ralsalor$core$auth$entities$SsoEntityId : (class$Lcom$ralsalor$core$auth$entities$SsoEntityId = class$("com.ralsalor.core.auth.entities.SsoEntityId")), 
						"ssoLoginModule", true));
		base = pcInheritedFieldCount + 0;

		consumer.storeStringField(base + 4, id);
	}

	// Writes the three key fields straight from the id into this instance; pcNewInstance relies on
	// this when given an object id.
	public void pcCopyKeyFieldsFromObjectId(Object oid) {
		SsoEntityId oidInst = (SsoEntityId) ((ObjectId) oid).getId();
		this.deviceId = ((String) Reflection.get(oidInst, 
				Reflection.findField(
						class$Lcom$ralsalor$core$auth$entities$SsoEntityId != null ? class$Lcom$ralsalor$core$auth$entities$SsoEntityId : (class$Lcom$ralsalor$core$auth$entities$SsoEntityId = class$("com.ralsalor.core.auth.entities.SsoEntityId")), 
						"deviceId", true)));

		this.deviceLoginModule = ((String) Reflection.get(oidInst,
				Reflection.findField(
						class$Lcom$ralsalor$core$auth$entities$SsoEntityId != null ? class$Lcom$ralsalor$core$auth$entities$SsoEntityId : (class$Lcom$ralsalor$core$auth$entities$SsoEntityId = class$("com.ralsalor.core.auth.entities.SsoEntityId")), 
						"deviceLoginModule", true)));

		this.ssoLoginModule = ((String) Reflection.get(oidInst, 
				Reflection.findField(
						class$Lcom$ralsalor$core$auth$entities$SsoEntityId != null ? class$Lcom$ralsalor$core$auth$entities$SsoEntityId : (class$Lcom$ralsalor$core$auth$entities$SsoEntityId = class$("com.ralsalor.core.auth.entities.SsoEntityId")), 
						"ssoLoginModule", true)));
	}

	// Always throws, so an id cannot be built from another object such as a string; only the
	// no-argument form creates ids.
	public Object pcNewObjectIdInstance(Object o) {
		throw new IllegalArgumentException(
				"The id type \"class com.ralsalor.core.auth.entities.SsoEntityId\" "
						+ "specified by persistent type "
						+ "\"class com.ralsalor.core.auth.entities.SsoEntity\"   ");
	}

	// Creates an empty SsoEntityId in an ObjectId tied to SsoEntity; its key fields are filled
	// later through pcCopyKeyFieldsToObjectId.
	public Object pcNewObjectIdInstance() {
		return new ObjectId(
				class$Lcom$ralsalor$core$auth$entities$SsoEntity != null ? class$Lcom$ralsalor$core$auth$entities$SsoEntity
						: (class$Lcom$ralsalor$core$auth$entities$SsoEntity = class$("com.ralsalor.core.auth.entities.SsoEntity")), new SsoEntityId());
	}

	// Read helper shared by the getter, equals and hashCode. Unmanaged instances return the field
	// at once; managed ones first call accessingField with the absolute index.
	private static final String pcGetdeviceId(SsoEntity objPC) {
		if (objPC.pcStateManager == null) {
			return objPC.deviceId;
		}
		objPC.pcStateManager.accessingField(pcInheritedFieldCount + 0);
		return objPC.deviceId;
	}

	// Write helper. Unmanaged instances assign directly. Managed ones pass the old and new value
	// to settingStringField and do not assign in this method, so storing the value is left to the
	// manager.
	private static final void pcSetdeviceId(SsoEntity objPC, String val) {
		if (objPC.pcStateManager == null) {
			objPC.deviceId = val;
			return;
		}
		objPC.pcStateManager.settingStringField(objPC, pcInheritedFieldCount + 0,
				objPC.deviceId, val, 0);
	}

	// Same pattern for index 1.
	private static final String pcGetdeviceLoginModule(SsoEntity objPC) {
		if (objPC.pcStateManager == null) {
			return objPC.deviceLoginModule;
		}
		objPC.pcStateManager.accessingField(pcInheritedFieldCount + 1);
		return objPC.deviceLoginModule;
	}

	private static final void pcSetdeviceLoginModule(SsoEntity objPC, String val) {
		if (objPC.pcStateManager == null) {
			objPC.deviceLoginModule = val;
			return;
		}
		objPC.pcStateManager.settingStringField(objPC, pcInheritedFieldCount + 1,
				objPC.deviceLoginModule, val, 0);
	}

	// Same pattern for index 2; Timestamp uses the Object callbacks, as in pcReplaceField and
	// pcProvideField.
	private static final Timestamp pcGetexpires(SsoEntity objPC) {
		if (objPC.pcStateManager == null) {
			return objPC.expires;
		}
		objPC.pcStateManager.accessingField(pcInheritedFieldCount + 2);
		return objPC.expires;
	}

	private static final void pcSetexpires(SsoEntity objPC, Timestamp val) {
		if (objPC.pcStateManager == null) {
			objPC.expires = val;
			return;
		}
		objPC.pcStateManager.settingObjectField(objPC, pcInheritedFieldCount + 2,
				objPC.expires, val, 0);
	}

	
	// Same pattern for index 3, the large login context.
	private static final String pcGetloginContext(SsoEntity objPC) {
		if (objPC.pcStateManager == null) {
			return objPC.loginContext;
		}
		objPC.pcStateManager.accessingField(pcInheritedFieldCount + 3);
		return objPC.loginContext;
	}
	
	private static final void pcSetloginContext(SsoEntity objPC, String val) {
		if (objPC.pcStateManager == null) {
			objPC.loginContext = val;
			return;
		}
		objPC.pcStateManager.settingStringField(objPC, pcInheritedFieldCount + 3,
				objPC.loginContext, val, 0);
	}


	// Index 4, matching the base + 4 used for this field in the key copy methods.
	private static final String pcGetssoLoginModule(SsoEntity objPC) {
		if (objPC.pcStateManager == null) {
			return objPC.ssoLoginModule;
		}
		objPC.pcStateManager.accessingField(pcInheritedFieldCount + 4);
		return objPC.ssoLoginModule;
	}

	private static final void pcSetssoLoginModule(SsoEntity objPC, String val) {
		if (objPC.pcStateManager == null) {
			objPC.ssoLoginModule = val;
			return;
		}
		objPC.pcStateManager.settingStringField(objPC, pcInheritedFieldCount + 4,
				objPC.ssoLoginModule, val, 0);
	}

	static {
		// Runs at class load and registers with PCRegistry the field names, the types (assigned to
		// pcFieldTypes here, in name order), the flags, the absent superclass, the alias SsoEntity
		// and a template instance.
		PCRegistry.register((class$Lcom$ralsalor$core$auth$entities$SsoEntity != null ? class$Lcom$ralsalor$core$auth$entities$SsoEntity 
				:(class$Lcom$ralsalor$core$auth$entities$SsoEntity = class$("com.ralsalor.core.auth.entities.SsoEntity"))),
				pcFieldNames, 
				pcFieldTypes = new Class[] {
						(class$Ljava$lang$String != null ? class$Ljava$lang$String
								: (class$Ljava$lang$String = class$("java.lang.String"))),
						(class$Ljava$lang$String != null ? class$Ljava$lang$String
								: (class$Ljava$lang$String = class$("java.lang.String"))),
						(class$Ljava$sql$Timestamp != null ? class$Ljava$sql$Timestamp
								: (class$Ljava$sql$Timestamp = class$("java.sql.Timestamp"))),
						(class$Ljava$lang$String != null ? class$Ljava$lang$String
								: (class$Ljava$lang$String = class$("java.lang.String"))),
						(class$Ljava$lang$String != null ? class$Ljava$lang$String
								: (class$Ljava$lang$String = class$("java.lang.String"))) },
				pcFieldFlags, 
				pcPCSuperclass,
				 "SsoEntity", 
				 new SsoEntity());
	}

	// Returns a three-valued answer. A present manager decides. Otherwise a detached state other
	// than the DESERIALIZED marker gives TRUE. Because pcisDetachedStateDefinitive returns false,
	// every remaining case returns null, meaning unknown, even with no detached state.
	public Boolean pcIsDetached() {
		if (this.pcStateManager != null) {
			if (this.pcStateManager.isDetached()) {
				return Boolean.TRUE;
			}
			return Boolean.FALSE;
		}
		if ((pcGetDetachedState() != null)
				&& (pcGetDetachedState() != PersistenceCapable.DESERIALIZED)) {
			return Boolean.TRUE;
		}
		if (!(pcisDetachedStateDefinitive())) {
			return null;
		}
		if (pcGetDetachedState() == null) {
			return Boolean.FALSE;
		}
		return null;
	}

	private boolean pcisDetachedStateDefinitive() {
		return false;
	}

	// Asks the manager whether it is serializing before writing the default fields, and clears the
	// detached state afterward when it is. The transient manager and detached-state fields are not
	// written.
	private void writeObject(ObjectOutputStream out) throws IOException {
		boolean reset = pcSerializing();
		out.defaultWriteObject();
		if (reset)
			pcSetDetachedState(null);
	}

	// Sets the DESERIALIZED marker before reading fields, and pcIsDetached does not count that
	// marker as detached.
	private void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException {
		pcSetDetachedState(PersistenceCapable.DESERIALIZED);
		in.defaultReadObject();
	}
}
