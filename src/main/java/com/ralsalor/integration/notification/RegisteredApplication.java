/*
 * Stores one registration per pair of application id and mediator type, together with the data
 * that mediator needs and an enabled flag, as a row keyed by an embedded three-column key. The
 * data object lives only in memory: setData mirrors it as XStream XML in a string column, and
 * getData rebuilds it from that column after a load. The entity and its key both implement
 * OpenJPA's PersistenceCapable directly. Their public accessors reach persistent fields through
 * static pcGet/pcSet helpers that notify an attached StateManager. The index of each name in
 * pcFieldNames must match the cases in pcReplaceField, pcProvideField and pcCopyField. Static
 * initializers register each class's field metadata with PCRegistry when the class loads.
 */
package com.ralsalor.integration.notification;

import com.thoughtworks.xstream.XStream;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.ObjectId;

/**
 * Instances of applications that can receive notification must be registered
 * in the WL Server database as RegisteredApplication.
 */

@Entity
@Table(name="NOTIFICATION_APPLICATION")
@NamedQueries({
	// The queries reach key columns through r.pk and use positional parameters, so callers bind
	// the application id as ?1 and, in the last query, the platform string as ?2.
	@NamedQuery(name=RegisteredApplication.QUERY_GET_BY_PLATFORM_STR,
			query="SELECT r from RegisteredApplication r WHERE r.pk.platformStr = ?1"),
	@NamedQuery(name=RegisteredApplication.QUERY_GET_ALL,
			query="SELECT r FROM RegisteredApplication r ORDER BY r.pk.applicationId ASC"),
	@NamedQuery(name=RegisteredApplication.QUERY_GET_BY_APPLICATION_ID,
			query="SELECT r FROM RegisteredApplication r WHERE r.pk.applicationId = ?1"),
	@NamedQuery(name=RegisteredApplication.QUERY_GET_BY_APPLICATION_ID_AND_MEDIATOR_STR,
			query="SELECT r FROM RegisteredApplication r WHERE r.pk.applicationId = ?1 and r.pk.platformStr =?2")

	})
public class RegisteredApplication implements Serializable, PersistenceCapable {

	private static final long serialVersionUID = -2685540311022179025L;
	
	/**
	 * The name of the query to obtain all applications, ordered alphabetically.
	 */
	public static final String QUERY_GET_ALL = "RegisteredApplication.getAll"; 
	
	/**
	 * The name of the query to obtained registered applications for specific application Id
	 */
	public static final String QUERY_GET_BY_APPLICATION_ID ="RegisteredApplication.getByApplicationId";
	
	/**
	 * The name of the query to obtained applications for a specific platform
	 */
	public static final String QUERY_GET_BY_PLATFORM_STR = "RegisteredApplication.getByPlatformStr";
	
	/**
	 * The name of the query to obtained a RegisteredApplicaton that matches a specific
	 * application id and mediator
	 */
	public static final String QUERY_GET_BY_APPLICATION_ID_AND_MEDIATOR_STR =
			"RegisteredApplication.getByApplicationIdAndMediator";
	
	/**
	 * The primary key object.  Because this is the primary key, it's 
	 * @EmbeddedId, not @Embedded, and needs to implement equals() and hashCode().
	 */
	@EmbeddedId
	private RegisteredApplicationPK pk;

	
	/**
	 * The data that the calling notification mediator may need to send
	 * the notification, such as id's and tokens used by Apple and Google 
	 * Push Notification services.
	 */
	private Object data;
	
	/**
	 *  Mediator data serialized as XStream XML, to be saved in the database
	 */
	@Column(name="DATASTR")
	private String dataStr;

	
	/**
	 * An application may be "disabled."  That is, this table may contain
	 * information about the application; but notifications will not be sent
	 * to the application.
	 */
	@Column(name="ENABLED")
	private Boolean enabled;
	
	
	// Property of the primary key class that stores the application id,
	// so we can refer to it in queries.
	static final String APPLICATION_ID_PROPERTY_NAME = "applicationId";
	
	
	/**
	 * Construct an empty RegisteredApplication
	 */
	public RegisteredApplication() {
		// A non-null key is created so that setApplicationId and setPlatformStr can dereference pk
		// on a fresh instance. pcNewInstance may later null it through pcClearFields.
		this.pk = new RegisteredApplicationPK();
	    this.enabled = Boolean.TRUE;
	}
	
	/**
	 * 
	 * @param applicationId a unique identifier of a Ralsalor-authored application
	 * @param mediatorType the type of {@link Mediator} that will send the notification; e.g.
	 * {@link MediatorType#APPLE}
	 * @param data the object that mediator information the notification needs; see {@link RegisteredApplication#getData()}
	 * @param enabled whether the application should receive the notification (see {@link RegisteredApplication#getEnabled()})
	 */
	public RegisteredApplication(String applicationId
			, MediatorType mediatorType
			, Object data
			, boolean enabled) {
		// The key constructor calls mediatorType.toString(), so a null mediatorType throws
		// NullPointerException here.
		this.pk = new RegisteredApplicationPK(applicationId, mediatorType);
		// setData is used instead of a plain assignment so that dataStr also receives the XML
		// form.
		this.setData(data);
		this.enabled = enabled;
	}
	
	public String getApplicationId() {
		// Reads pass through pcGetpk and then the key's own accessor, so a state manager attached
		// to either object sees the access.
		return RegisteredApplicationPK.pcGetapplicationId(pcGetpk(this));
	}
	public void setApplicationId(String applicationId) {
		// The existing key object is changed in place. The entity's state manager therefore
		// records only an access to pk, not a set.
		RegisteredApplicationPK.pcSetapplicationId(pcGetpk(this), applicationId);
	}
	
	/**
	 * The type of {@link Mediator} to use when sending notifications.
	 * 
	 * @return the MediatorType
	 */
	public MediatorType getMediatorType() {
		// Returns the stored enum directly, without the fallback from the platform string that
		// getPlatformStr applies.
		return RegisteredApplicationPK.pcGetmediatorType(pcGetpk(this));
	}
	
	/**
	 * Arbitrary information that the calling Mediator needs, such as the Apple device id.
	 * 
	 * @return the information as an Object
	 */
	public Object getData() {
		// data is not among the managed fields, so a loaded instance starts with data null and
		// only dataStr filled. The first call parses the XML and caches the result in data.
		if((this.data == null) && (pcGetdataStr(this) != null)) {
			setDataStr(pcGetdataStr(this));
		}
		// Once data is non-null, later calls return the cached object without parsing again.
		return this.data;
	}
	
	/**
	 * Returns <code>true</code> if this application, with this push registration, should
	 * receive the notification.
	 * 
	 * @return whether the application should receive the notification 
	 */
	public boolean getEnabled() {
		// Unboxing a null enabled throws NullPointerException. This applies, for example, after
		// pcClearFields and before the state manager replaces the field.
		return pcGetenabled(this).booleanValue();
	}
	public void setEnabled(boolean enabled) {
		// Goes through pcSetenabled so an attached state manager records the change instead of the
		// field being written silently.
		pcSetenabled(this, Boolean.valueOf(enabled));
	}
	
	
	// Convenience accessors delegating to the primary key.
	public String getPlatformStr() { return pcGetpk(this).getPlatformStr(); }
	// The key parses the string with MediatorType.valueOf and stores it in both key fields, so an
	// unknown or null name throws.
	public void setPlatformStr(String platformStr) { pcGetpk(this).setPlatformStr(platformStr); }
	
	public String getDataStr() { return pcGetdataStr(this); }
	/**
	 * Sets the <code>data</code> object by deserializing the given XStream XML.
	 * The stored string itself is left unchanged.
	 * @param xml
	 */
	public void setDataStr(String xml) {
		// A fresh XStream is built on every call, so no converter setup is shared between calls.
		XStream xstream = new XStream();
		this.data = xstream.fromXML(xml);
	}
	
	@Override
	public int hashCode() {
		// Uses the same two fields as equals, so equal registrations hash alike. Example: ids "a"
		// and "b" with the same mediator give different sums unless their string hashes collide.
		// Enum hashCode is identity-based and can differ between JVM runs.
		return RegisteredApplicationPK.pcGetapplicationId(pcGetpk(this)).hashCode()
				+ RegisteredApplicationPK.pcGetmediatorType(pcGetpk(this)).hashCode();
	}
	@Override
	public boolean equals(Object obj) {
		// Identical references are equal without reading any field.
		if(obj==this) return true;
		
		// instanceof is false for null, so null yields false rather than an exception.
		if(obj instanceof RegisteredApplication==false) return false;
		
		RegisteredApplication o = (RegisteredApplication)obj;
		// Enum constants are singletons, so == is a valid comparison here. platformStr, data and
		// enabled play no part in equality.
		return (RegisteredApplicationPK.pcGetapplicationId(pcGetpk(this))
					.equals(RegisteredApplicationPK.pcGetapplicationId(pcGetpk(o)))
				&& RegisteredApplicationPK.pcGetmediatorType(pcGetpk(this))
					==RegisteredApplicationPK.pcGetmediatorType(pcGetpk(o)));
		
	}
	
	/**
	 * Set the <code>data</code> object this registered application's {@link Mediator} needs
	 * to send the notification.
	 * @param data
	 */
	public void setData(Object data) {
		// The cached object is set first and then mirrored into dataStr through pcSetdataStr, so a
		// managed instance marks the column dirty.
		this.data = data;
		XStream xstream = new XStream();
		pcSetdataStr(this, xstream.toXML(data));
	}

	
	
	
	// Composite key whose equality depends only on applicationId and mediatorType. It follows the
	// same PersistenceCapable pattern as the entity, under its own state manager.
	@Embeddable
	public static class RegisteredApplicationPK implements PersistenceCapable, Serializable {
		
		@Basic(optional=false)
		@Column(name="APPLICATIONID", nullable=false)
		private String applicationId;
		
		
		@Basic(optional=false)
		@Column(name="MEDIATORTYPE", nullable=false)
		private MediatorType mediatorType;

		
		/**
		 * Kept alongside mediatorType so queries can filter on a plain string column. The
		 * two-argument constructor and setPlatformStr keep the pair in step.
		 */
		@Basic(optional=false)
		@Column(name="PLATFORMSTR", nullable=false)
		private String platformStr;
		
		// OpenJPA enhancement members.
		static Class stringClass;
		/**
		 * Class objects are cached lazily by the ternaries in the static array initializers, so
		 * each classForName lookup runs at most once per name.
		 */
		static Class mediatorTypeClass;
		static Class registeredApplicationPKClass;
		
		/**
		 * Never assigned, so it keeps the default of 0 and absolute field indexes equal the local
		 * case numbers.
		 */
		private static int pcInheritedFieldCount;
		
		/**
		 * Position gives the field index: 0 applicationId, 1 mediatorType, 2 platformStr. The
		 * switches and the pcGet/pcSet helpers below depend on this order.
		 */
		private static String[] pcFieldNames = {
			"applicationId",
			"mediatorType",
			"platformStr",
		};
		
		/**
		 * Parallel to pcFieldNames. The third entry reuses the String class cached by the first.
		 */
		private static Class[] pcFieldTypes = {
			stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")),
			mediatorTypeClass != null ? mediatorTypeClass :
				(mediatorTypeClass = classForName("com.ralsalor.integration.notification.MediatorType")),
			stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")),
		};
		
		/**
		 * One flag byte per field, parallel to pcFieldNames and passed to PCRegistry unchanged.
		 */
		private static byte[] pcFieldFlags = {
			26,
			26,
			26,
		};
		
		/**
		 * Never assigned, so the registry receives null as the persistent superclass.
		 */
		private static Class pcPCSuperclass;
		
		/**
		 * Null while the key is unmanaged. Every pc helper then falls back to reading or writing
		 * the field directly.
		 */
		protected transient StateManager pcStateManager;
		
		private transient Object pcDetachedState;
		
		static {
			// Static initializers run in textual order, so the three arrays above are already
			// filled when this registration executes. The alias argument is null, while the entity
			// passes its own name.
			PCRegistry.register(
					registeredApplicationPKClass != null ? registeredApplicationPKClass :
				(registeredApplicationPKClass = classForName("com.ralsalor.integration.notification.RegisteredApplication$RegisteredApplicationPK")),
				pcFieldNames,
				pcFieldTypes,
				pcFieldFlags,
				pcPCSuperclass,
				null,
				new RegisteredApplicationPK());
		}
		
		/**
		 * Leaves all three fields null. Used by PCRegistry registration and by pcNewInstance.
		 */
		public RegisteredApplicationPK(){}
		
		/**
		 * Creates the key; platformStr is derived from the mediator type.
		 * 
		 * @param applicationId
		 * @param mediatorType
		 */
		public RegisteredApplicationPK(String applicationId, MediatorType mediatorType) {
			// platformStr comes from mediatorType.toString(). setPlatformStr later parses it back
			// with valueOf, so the two must round-trip.
			this.applicationId = applicationId;
			this.mediatorType = mediatorType;
			this.platformStr = mediatorType.toString();
		}
		
		/**
		 * The platform is saved in the WL Server database as a string.
		 * This method supports searching on platform string.
		 */
		public String getPlatformStr() {
			// mediatorType isn't set; derive it from the stored platform string
			if(pcGetmediatorType(this)==null) {
				// Parses the stored string through setPlatformStr, which fills mediatorType and
				// rewrites platformStr with the same value. A null platformStr makes valueOf throw
				// NullPointerException.
				this.setPlatformStr(pcGetplatformStr(this));
			}
			// The result is taken from the enum, not from the platformStr field.
			return pcGetmediatorType(this).toString();
		}
		
		/**
		 * The platform is saved in the WL Server database as a string.
		 * This method supports searching on platform string.
		 */
		public void setPlatformStr(String platformStr) {
			// valueOf runs before either field is written, so an unknown name leaves both fields
			// unchanged.
			pcSetmediatorType(this, MediatorType.valueOf(platformStr));
			pcSetplatformStr(this, platformStr);
		}

		@Override
		public boolean equals(Object other) {
			// Rejects null and other types before the cast.
			if(!(other instanceof RegisteredApplicationPK))
				return false;
			
			final RegisteredApplicationPK o = (RegisteredApplicationPK)other;
			
			// Dereferences this key's own fields, so a key with a null applicationId or
			// mediatorType throws NullPointerException here.
			return pcGetapplicationId(this).equals(pcGetapplicationId(o))
					&& pcGetmediatorType(this).equals(pcGetmediatorType(o));
		}
		
		@Override
		public int hashCode() {
			return pcGetapplicationId(this).hashCode() + pcGetmediatorType(this).hashCode();
		}
		
		@Override
		public int pcGetEnhancementContractVersion() {
			// Reports to OpenJPA which PersistenceCapable contract these methods implement.
			return 2;
		}
		
		/**
		 * Converts the checked ClassNotFoundException into an Error so the static field
		 * initializers can call this directly.
		 */
		static Class classForName(String name) {
			try {
				return Class.forName(name);
			} catch (ClassNotFoundException ex) {
				throw new NoClassDefFoundError(ex.getMessage());
			}
		}
		
		/**
		 * Nulls every managed field so the state manager can supply values from scratch.
		 */
		protected void pcClearFields() {
			this.applicationId = null;
			this.mediatorType = null;
			this.platformStr = null;
		}
		
		@Override
		public PersistenceCapable pcNewInstance(StateManager pcStateManager, Object oid, boolean clearFields) {
			// The key class has no object id of its own, and its pcCopyKeyFieldsFromObjectId does
			// nothing, so oid is ignored here.
			RegisteredApplicationPK pcOb = new RegisteredApplicationPK();
			if (clearFields) {
				pcOb.pcClearFields();
			}
			pcOb.pcStateManager = pcStateManager;
			pcOb.pcCopyKeyFieldsFromObjectId(oid);
			
			return pcOb;
		}
		
		@Override
		public PersistenceCapable pcNewInstance(StateManager pcStateManager, boolean clearFields) {
			RegisteredApplicationPK pcOb = new RegisteredApplicationPK();
			
			if (clearFields) {
				pcOb.pcClearFields();
			}
			pcOb.pcStateManager = pcStateManager;
			
			return pcOb;
		}
		
		protected static int pcGetManagedFieldCount() {
			// Must equal the length of pcFieldNames.
			return 3;
		}
		
		@Override
		public void pcReplaceField(int index) {
			// Turns an absolute index into a local one. Example: index 2 minus 0 selects case 2,
			// platformStr. A negative result would belong to a superclass, and there is none.
			int i = index - pcInheritedFieldCount;
			if (i < 0) {
				throw new IllegalArgumentException();
			}
			
			switch(i) {
			case 0:
				// The state manager supplies the value to store, which is how its setting
				// callbacks complete the assignment.
				this.applicationId = this.pcStateManager.replaceStringField(this, index);
				return;
			case 1:
				this.mediatorType = (MediatorType) this.pcStateManager.replaceObjectField(this, index);
				return;
			case 2:
				this.platformStr = this.pcStateManager.replaceStringField(this, index);
				return;
			default:
				throw new IllegalArgumentException();
			}
		}
		
		@Override
		public void pcReplaceFields(int[] indexes) {
			// Indexes are applied in array order. An invalid index throws after the earlier ones
			// have been applied.
			for (int i = 0; i < indexes.length; ++i) {
				pcReplaceField(indexes[i]);
			}
		}
		
		@Override
		public void pcProvideField(int index) {
			// Mirrors pcReplaceField in the other direction, handing the current value to the
			// state manager.
			int i = index - pcInheritedFieldCount;
			if (i < 0) {
				throw new IllegalArgumentException();
			}
			
			switch (i) {
			case 0:
				this.pcStateManager.providedStringField(this, index, this.applicationId);
				return;
			case 1:
				this.pcStateManager.providedObjectField(this, index, this.mediatorType);
				return;
			case 2:
				this.pcStateManager.providedStringField(this, index, this.platformStr);
				return;
			default:
				throw new IllegalArgumentException();
			}
		}
		
		@Override
		public void pcProvideFields(int[] indexes) {
			for (int i = 0; i < indexes.length; ++i) {
				pcProvideField(indexes[i]);
			}
		}
		
		/**
		 * Copies the raw field with no state manager notification.
		 */
		protected void pcCopyField(RegisteredApplicationPK o, int index) {
			int i = index - pcInheritedFieldCount;
			
			if (i < 0) {
				throw new IllegalArgumentException();
			}
			
			switch (i) {
			case 0:
				this.applicationId = o.applicationId;
				return;
			case 1:
				this.mediatorType = o.mediatorType;
				return;
			case 2:
				this.platformStr = o.platformStr;
				return;
			default:
				throw new IllegalArgumentException();
			}
		}
		
		@Override
		public void pcCopyFields(Object obj, int[] indexes) {
			RegisteredApplicationPK o = (RegisteredApplicationPK) obj;
			// Both objects must share the same state manager, and it must not be null. Otherwise
			// nothing is copied.
			if (o.pcStateManager != this.pcStateManager) {
				throw new IllegalArgumentException();
			}
			if (this.pcStateManager == null) {
				throw new IllegalStateException();
			}
			for (int i = 0; i < indexes.length; ++i) {
				pcCopyField(o, indexes[i]);
			}
		}
		
		@Override
		public Object pcGetGenericContext() {
			if (this.pcStateManager == null) {
				return null;
			}
			
			return this.pcStateManager.getGenericContext();
		}
		
		@Override
		public Object pcFetchObjectId() {
			if (this.pcStateManager == null) {
				return null;
			}
			
			return this.pcStateManager.fetchObjectId();
		}
		
		@Override
		public boolean pcIsDeleted() {
			// Each state query below returns a neutral default (false or null) when no state
			// manager is attached.
			if (this.pcStateManager == null) {
				return false;
			}
			
			return this.pcStateManager.isDeleted();
		}
		
		@Override
		public boolean pcIsDirty() {
			if (this.pcStateManager == null) {
				return false;
			}
			
			StateManager sm = this.pcStateManager;
			// The dirty check runs before isDirty is asked, so changes made without the pcSet
			// helpers can be detected.
			RedefinitionHelper.dirtyCheck(sm);
			return sm.isDirty();
		}
		
		@Override
		public boolean pcIsNew() {
			if (this.pcStateManager == null) {
				return false;
			}
			
			return this.pcStateManager.isNew();
		}
		
		@Override
		public boolean pcIsPersistent() {
			if (this.pcStateManager == null) {
				return false;
			}
			
			return this.pcStateManager.isPersistent();
		}
		
		@Override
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
		
		@Override
		public void pcDirty(String fieldName) {
			if (this.pcStateManager == null) {
				return;
			}
			
			this.pcStateManager.dirty(fieldName);
		}
		
		@Override
		public StateManager pcGetStateManager() {
			return this.pcStateManager;
		}
		
		@Override
		public Object pcGetVersion() {
			if (this.pcStateManager == null) {
				return null;
			}
			
			return this.pcStateManager.getVersion();
		}
		
		@Override
		public synchronized void pcReplaceStateManager(StateManager sm) throws SecurityException {
			if (this.pcStateManager != null) {
				// An existing state manager decides its own replacement. sm is adopted directly
				// only when none is attached. synchronized serializes concurrent swaps.
				this.pcStateManager = this.pcStateManager.replaceStateManager(sm);
			}
			else {
				this.pcStateManager = sm;
			}
		}
		
		/**
		 * The key has no separate object id, so these id hooks do nothing and the two factory
		 * methods return null.
		 */
		@Override
		public void pcCopyKeyFieldsToObjectId(FieldSupplier fm, Object oid) {}
		
		@Override
		public void pcCopyKeyFieldsToObjectId(Object oid) {}
		
		@Override
		public void pcCopyKeyFieldsFromObjectId(FieldConsumer fm, Object oid) {}
		
		public void pcCopyKeyFieldsFromObjectId(Object oid) {}
		
		@Override
		public Object pcNewObjectIdInstance() {
			return null;
		}
		
		@Override
		public Object pcNewObjectIdInstance(Object oid) {
			return null;
		}
		
		private static final String pcGetapplicationId(RegisteredApplicationPK o) {
			// Reads the field directly when unmanaged. Otherwise accessingField runs first so the
			// state manager can load the value before it is returned.
			if (o.pcStateManager == null) {
				return o.applicationId;
			}
			int i = pcInheritedFieldCount + 0;
			o.pcStateManager.accessingField(i);
			return o.applicationId;
		}
		
		private static final void pcSetapplicationId(RegisteredApplicationPK o, String val) {
			if (o.pcStateManager == null) {
				o.applicationId = val;
				return;
			}
			
			// When managed, the field is not assigned here. The old and new values go to the state
			// manager, which stores the new one through pcReplaceField.
			o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 0, o.applicationId, val, 0);
		}
		
		private static final MediatorType pcGetmediatorType(RegisteredApplicationPK o) {
			if (o.pcStateManager == null) {
				return o.mediatorType;
			}
			// Index 1 matches mediatorType's position in pcFieldNames.
			int i = pcInheritedFieldCount + 1;
			o.pcStateManager.accessingField(i);
			return o.mediatorType;
		}
		
		private static final void pcSetmediatorType(RegisteredApplicationPK o, MediatorType val) {
			if (o.pcStateManager == null) {
				o.mediatorType = val;
				return;
			}
			
			o.pcStateManager.settingObjectField(o, pcInheritedFieldCount + 1, o.mediatorType, val, 0);
		}
		
		private static final String pcGetplatformStr(RegisteredApplicationPK o) {
			if (o.pcStateManager == null) {
				return o.platformStr;
			}
			// Index 2 matches platformStr's position in pcFieldNames.
			int i = pcInheritedFieldCount + 2;
			o.pcStateManager.accessingField(i);
			return o.platformStr;
		}
		
		private static final void pcSetplatformStr(RegisteredApplicationPK o, String val) {
			if (o.pcStateManager == null) {
				o.platformStr = val;
				return;
			}
			
			o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 2, o.platformStr, val, 0);
		}
		
		@Override
		public Boolean pcIsDetached() {
			// An attached state manager gives the answer. Without one, a non-null detached state
			// other than DESERIALIZED means detached. Otherwise pcisDetachedStateDefinitive
			// returns false, so the result is null, meaning undetermined.
			if (this.pcStateManager != null) {
				if (this.pcStateManager.isDetached()) {
					return Boolean.TRUE;
				} else {
					return Boolean.FALSE;
				}
			} else if (pcGetDetachedState() != null && pcGetDetachedState() != PersistenceCapable.DESERIALIZED) {
				return Boolean.TRUE;
			} else if (!pcisDetachedStateDefinitive()) {
				return null;
			} else {
				return Boolean.FALSE;
			}
		}
		
		private boolean pcisDetachedStateDefinitive() {
			return false;
		}
		
		@Override
		public Object pcGetDetachedState() {
			return this.pcDetachedState;
		}
		
		@Override
		public void pcSetDetachedState(Object pcDetachedState) {
			this.pcDetachedState = pcDetachedState;
		}
	}


	// OpenJPA enhancement members.
    @Override
	public int pcGetEnhancementContractVersion() {
		// Same contract version as the key class.
		return 2;
	}
	
	static Class classForName(String name) {
    	try {
    		return Class.forName(name);
    	} catch (ClassNotFoundException ex) {
    		throw new NoClassDefFoundError(ex.getMessage());
    	}
    }
	
	static Class stringClass;
	static Class booleanClass;
	
	/**
	 * Names of the managed fields, in field index order.
	 */
	private static String[] pcFieldNames = {
		"dataStr",
		"enabled",
		"pk",
	};
	
	static Class registeredApplicationPKClass;
	
	
	// Parallel to pcFieldNames. It and the flags must be filled before the static registration
	// block below runs.
	private static Class[] pcFieldTypes = {
		stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")),
		booleanClass != null ? booleanClass : (booleanClass = classForName("java.lang.Boolean")),
		registeredApplicationPKClass != null ? registeredApplicationPKClass :
			(registeredApplicationPKClass = classForName("com.ralsalor.integration.notification.RegisteredApplication$RegisteredApplicationPK")),
	};
	
	private static byte[] pcFieldFlags = {
		26,
		26,
		10,
	};
	
	private static Class pcPCSuperclass;
	
	// Cached entity class, shared by the registration below and by pcNewObjectIdInstance.
	static Class registeredApplicationClass;
	
	static {
		// Registers the alias "RegisteredApplication", the entity name the named queries use in
		// their FROM clauses.
		PCRegistry.register(
				registeredApplicationClass != null ? registeredApplicationClass :
			(registeredApplicationClass = classForName("com.ralsalor.integration.notification.RegisteredApplication")),
			pcFieldNames,
			pcFieldTypes,
			pcFieldFlags,
			pcPCSuperclass,
			"RegisteredApplication",
			new RegisteredApplication());
	}
	
	// Also nulls pk and enabled, undoing the defaults set by the no-argument constructor.
	protected void pcClearFields() {
		this.dataStr = null;
		this.enabled = null;
		this.pk = null;
	}
	
	@Override
	public PersistenceCapable pcNewInstance(StateManager pcStateManager, Object oid, boolean clearFields) {
		RegisteredApplication pcOb = new RegisteredApplication();
		if (clearFields) {
			pcOb.pcClearFields();
		}
		// oid must be an ObjectId wrapping a RegisteredApplicationPK. Otherwise the cast in
		// pcCopyKeyFieldsFromObjectId throws ClassCastException.
		pcOb.pcStateManager = pcStateManager;
		pcOb.pcCopyKeyFieldsFromObjectId(oid);
		
		return pcOb;
	}
	
	@Override
	public PersistenceCapable pcNewInstance(StateManager pcStateManager, boolean clearFields) {
		RegisteredApplication pcOb = new RegisteredApplication();
		
		if (clearFields) {
			pcOb.pcClearFields();
		}
		pcOb.pcStateManager = pcStateManager;
		
		return pcOb;
	}
	
	protected static int pcGetManagedFieldCount() {
		return 3;
	}
	
	protected transient StateManager pcStateManager;
	
	private transient Object pcDetachedState;
	
	// Zero because no persistent superclass contributes fields.
	private static int pcInheritedFieldCount = 0;
	
	@Override
	public void pcReplaceField(int index) {
		int i = index - pcInheritedFieldCount;
		if (i < 0) {
			throw new IllegalArgumentException();
		}
		
		switch(i) {
		case 0:
			this.dataStr = this.pcStateManager.replaceStringField(this, index);
			return;
		case 1:
			// The cast matches index 1's declared type, Boolean.
			this.enabled = (Boolean) this.pcStateManager.replaceObjectField(this, index);
			return;
		case 2:
			// Index 2 receives the whole embedded key object from the state manager.
			this.pk = (RegisteredApplicationPK) this.pcStateManager.replaceObjectField(this, index);
			return;
		default:
			throw new IllegalArgumentException();
		}
	}
	
	@Override
	public void pcReplaceFields(int[] indexes) {
		for (int i = 0; i < indexes.length; ++i) {
			pcReplaceField(indexes[i]);
		}
	}
	
	@Override
	public void pcProvideField(int index) {
		int i = index - pcInheritedFieldCount;
		if (i < 0) {
			throw new IllegalArgumentException();
		}
		
		switch (i) {
		case 0:
			this.pcStateManager.providedStringField(this, index, this.dataStr);
			return;
		case 1:
			this.pcStateManager.providedObjectField(this, index, this.enabled);
			return;
		case 2:
			// pk is handed over as an object field, like the Boolean at index 1.
			this.pcStateManager.providedObjectField(this, index, this.pk);
			return;
		default:
			throw new IllegalArgumentException();
		}
	}
	
	@Override
	public void pcProvideFields(int[] indexes) {
		for (int i = 0; i < indexes.length; ++i) {
			pcProvideField(indexes[i]);
		}
	}
	
	protected void pcCopyField(RegisteredApplication o, int index) {
		int i = index - pcInheritedFieldCount;
		
		if (i < 0) {
			throw new IllegalArgumentException();
		}
		
		switch (i) {
		case 0:
			this.dataStr = o.dataStr;
			return;
		case 1:
			this.enabled = o.enabled;
			return;
		case 2:
			// pk is copied by reference, so both entities then share one key object.
			this.pk = o.pk;
			return;
		default:
			throw new IllegalArgumentException();
		}
	}
	
	@Override
	public void pcCopyFields(Object obj, int[] indexes) {
		RegisteredApplication o = (RegisteredApplication) obj;
		if (o.pcStateManager != this.pcStateManager) {
			throw new IllegalArgumentException();
		}
		if (this.pcStateManager == null) {
			throw new IllegalStateException();
		}
		// Same state manager rules as in the key class: both sides must share a non-null one.
		for (int i = 0; i < indexes.length; ++i) {
			pcCopyField(o, indexes[i]);
		}
	}
	
	@Override
	public Object pcGetGenericContext() {
		if (this.pcStateManager == null) {
			return null;
		}
		
		return this.pcStateManager.getGenericContext();
	}
	
	@Override
	public Object pcFetchObjectId() {
		if (this.pcStateManager == null) {
			return null;
		}
		
		return this.pcStateManager.fetchObjectId();
	}
	
	@Override
	public boolean pcIsDeleted() {
		if (this.pcStateManager == null) {
			return false;
		}
		
		return this.pcStateManager.isDeleted();
	}
	
	@Override
	public boolean pcIsDirty() {
		if (this.pcStateManager == null) {
			return false;
		}
		
		StateManager sm = this.pcStateManager;
		// The dirty check runs first so changes made outside the pcSet helpers can be noticed.
		RedefinitionHelper.dirtyCheck(sm);
		return sm.isDirty();
	}
	
	@Override
	public boolean pcIsNew() {
		if (this.pcStateManager == null) {
			return false;
		}
		
		return this.pcStateManager.isNew();
	}
	
	@Override
	public boolean pcIsPersistent() {
		if (this.pcStateManager == null) {
			return false;
		}
		
		return this.pcStateManager.isPersistent();
	}
	
	@Override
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
	
	@Override
	public void pcDirty(String fieldName) {
		if (this.pcStateManager == null) {
			return;
		}
		
		this.pcStateManager.dirty(fieldName);
	}
	
	@Override
	public StateManager pcGetStateManager() {
		return this.pcStateManager;
	}
	
	@Override
	public Object pcGetVersion() {
		if (this.pcStateManager == null) {
			return null;
		}
		
		return this.pcStateManager.getVersion();
	}
	
	@Override
	public synchronized void pcReplaceStateManager(StateManager sm) throws SecurityException {
		if (this.pcStateManager != null) {
			// The current state manager chooses the replacement. A new one is adopted directly
			// only when none is attached.
			this.pcStateManager = this.pcStateManager.replaceStateManager(sm);
		}
		else {
			this.pcStateManager = sm;
		}
	}
	
	@Override
	public void pcCopyKeyFieldsToObjectId(FieldSupplier fm, Object oid) {
		// Copying key fields into an existing id always throws. Ids are instead built by wrapping
		// pk in pcNewObjectIdInstance().
		throw new InternalException();
	}
	
	@Override
	public void pcCopyKeyFieldsToObjectId(Object oid) {
		throw new InternalException();
	}
	
	@Override
	public void pcCopyKeyFieldsFromObjectId(FieldConsumer fm, Object oid) {
		ObjectId o = (ObjectId) oid;
		// The key wrapped in the id is stored through the consumer as field 2, pk.
		fm.storeObjectField(2 + pcInheritedFieldCount, o.getId());
	}
	
	public void pcCopyKeyFieldsFromObjectId(Object oid) {
		ObjectId o = (ObjectId) oid;
		// Casts the wrapped id to the key type and assigns it directly, bypassing pcSetpk.
		this.pk = (RegisteredApplicationPK) o.getId();
	}
	
	@Override
	public Object pcNewObjectIdInstance(Object oid) {
		// Building an id from another object is always rejected with IllegalArgumentException.
		throw new IllegalArgumentException(
				"The id type \"class org.apache.openjpa.util.ObjectId\" "
						+ "specified by persistent type "
						+ "\"class com.ralsalor.integration.notification.RegisteredApplication\"   ");
	}
	
	@Override
	public Object pcNewObjectIdInstance() {
		// Wraps the current pk, read directly without accessingField, in an ObjectId tagged with
		// the entity class.
		return new ObjectId(
				registeredApplicationClass != null ? registeredApplicationClass :
					(registeredApplicationClass = classForName("com.ralsalor.integration.notification.RegisteredApplication")),
					pk);
	}
	
	private static final String pcGetdataStr(RegisteredApplication o) {
		if (o.pcStateManager == null) {
			return o.dataStr;
		}
		// Index 0 matches dataStr's position in pcFieldNames.
		int i = pcInheritedFieldCount + 0;
		o.pcStateManager.accessingField(i);
		return o.dataStr;
	}
	
	private static final void pcSetdataStr(RegisteredApplication o, String val) {
		if (o.pcStateManager == null) {
			o.dataStr = val;
			return;
		}
		
		// When managed, the assignment is left to the state manager, which gets both the old and
		// the new XML string.
		o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 0, o.dataStr, val, 0);
	}

	private static final Boolean pcGetenabled(RegisteredApplication o) {
		if (o.pcStateManager == null) {
			return o.enabled;
		}
		// Index 1 matches enabled.
		int i = pcInheritedFieldCount + 1;
		o.pcStateManager.accessingField(i);
		return o.enabled;
	}
	
	private static final void pcSetenabled(RegisteredApplication o, Boolean val) {
		if (o.pcStateManager == null) {
			o.enabled = val;
			return;
		}
		
		o.pcStateManager.settingObjectField(o, pcInheritedFieldCount + 1, o.enabled, val, 0);
	}

	
	// Every key-based accessor on the entity goes through here, so a managed instance gets the
	// chance to load pk before it is dereferenced.
	private static final RegisteredApplicationPK pcGetpk(RegisteredApplication o) {
		if (o.pcStateManager == null) {
			return o.pk;
		}
		int i = pcInheritedFieldCount + 2;
		o.pcStateManager.accessingField(i);
		return o.pk;
	}
	
	private static final void pcSetpk(RegisteredApplication o, RegisteredApplicationPK val) {
		if (o.pcStateManager == null) {
			o.pk = val;
			return;
		}
		
		// Index 2 matches pk. Nothing in this class calls this setter.
		o.pcStateManager.settingObjectField(o, pcInheritedFieldCount + 2, o.pk, val, 0);
	}

	@Override
	public Boolean pcIsDetached() {
		// Same decision as in the key class: with no state manager and no explicit detached state,
		// the answer is null.
		if (this.pcStateManager != null) {
			if (this.pcStateManager.isDetached()) {
				return Boolean.TRUE;
			} else {
				return Boolean.FALSE;
			}
		} else if (pcGetDetachedState() != null && pcGetDetachedState() != PersistenceCapable.DESERIALIZED) {
			return Boolean.TRUE;
		} else if (!pcisDetachedStateDefinitive()) {
			return null;
		} else if (pcGetDetachedState() == null) {
			return Boolean.FALSE;
		} else {
			return null;
		}
	}
	
	private boolean pcisDetachedStateDefinitive() {
		return false;
	}
	
	@Override
	public Object pcGetDetachedState() {
		return this.pcDetachedState;
	}
	
	@Override
	public void pcSetDetachedState(Object pcDetachedState) {
		this.pcDetachedState = pcDetachedState;
	}

	// serialization callbacks
	private void writeObject(ObjectOutputStream out) throws IOException {
		// pcSerializing is read before the fields are written. The transient state manager and
		// detached state are skipped, but data is written, so it must be Serializable or
		// NotSerializableException is thrown.
		boolean ser = this.pcSerializing();
		out.defaultWriteObject();
		if (ser) {
			// Runs only if the state manager reported that it was serializing.
			this.pcSetDetachedState(null);
		}
	}
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// Marked before the fields are read, so a deserialized copy with no state manager makes
		// pcIsDetached skip the TRUE branch and return null.
		this.pcSetDetachedState(PersistenceCapable.DESERIALIZED);
		in.defaultReadObject();
	}

}
