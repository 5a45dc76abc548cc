/*
 * Maps one deployed build of a gadget, for one environment and version, onto the
 * GADGET_APPLICATIONS table, and implements OpenJPA's PersistenceCapable contract directly. The
 * seven persistent columns are read and written only through the static pcGet and pcSet accessors,
 * which notify the attached StateManager; the public getters and setters must keep going through
 * them. Data that is not persisted (deployment data, SHA hash, protected resource, certificate
 * expiry and last-change time) is fetched on first request from the file system, the cluster
 * synchronization DAO and the widget service, then cached on the instance. The order of these
 * lookups matters: deployment data needs the SHA, and the protected resource needs the deployment
 * data.
 */
package com.ralsalor.gadgets.bean;

import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.common.type.DeploymentData;
import com.ralsalor.common.type.Environment;
import com.ralsalor.common.type.Environment.EnvironmentCategory;
import com.ralsalor.common.util.GeneralUtil;
import com.ralsalor.console.application.Services;
import com.ralsalor.core.auth.api.ProtectedResource;
import com.ralsalor.core.auth.api.ProtectedResource.Type;
import com.ralsalor.core.clustering.ClusterSynchronizationDAO;
import com.ralsalor.core.persistence.PersistentEntity;
import com.ralsalor.gadgets.LoginDisplayType;
import com.ralsalor.gadgets.api.GadgetAPIRequestCoder;
import com.ralsalor.gadgets.resource.ApplicationMetaResource;
import com.ralsalor.gadgets.utils.GadgetUtils;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.Date;
import java.util.List;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.commons.lang.StringUtils;
import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;

/**
 * Equality and hashing use gadget, environment, version and serverVersion but not id, so an
 * unsaved instance can equal a saved one built from the same values.
 */
@Entity
@Table(name = "GADGET_APPLICATIONS")
@NamedQueries( {
    // The queries take positional parameters: gadget name as ?1, an Environment constant as ?2 and
    // a version string as ?3, bound in that order.
    @NamedQuery(name = GadgetApplication.QUERY_GET_ALL, query = "SELECT g FROM GadgetApplication g"),
    @NamedQuery(name = GadgetApplication.QUERY_GET_BY_ID, query = "SELECT g FROM GadgetApplication g WHERE g.id = ?1"),
    @NamedQuery(name = GadgetApplication.QUERY_GET_BY_NAME, query = "SELECT g FROM GadgetApplication g WHERE g.gadget.name = ?1"),
    @NamedQuery(name = GadgetApplication.QUERY_GET_BY_NAME_AND_ENV, query = "SELECT g FROM GadgetApplication g WHERE g.gadget.name = ?1 AND g.environment = ?2"),
    @NamedQuery(name = GadgetApplication.QUERY_GET_BY_NAME_ENV_VERSION, query = "SELECT g FROM GadgetApplication g WHERE g.gadget.name = ?1 AND g.environment = ?2 AND g.version = ?3")
})

public class GadgetApplication implements PersistentEntity, Serializable, PersistenceCapable {

    // Callers pass these constants to the persistence layer to pick a query, so each must match
    // its @NamedQuery name exactly.
    public static final String QUERY_GET_ALL = "GadgetApplication.getAll";
    public static final String QUERY_GET_BY_ID = "GadgetApplication.getById";
    public static final String QUERY_GET_BY_NAME = "GadgetApplication.getByName";
    public static final String QUERY_GET_BY_NAME_AND_ENV = "GadgetApplication.getByNameAndEnv";
    public static final String QUERY_GET_BY_NAME_ENV_VERSION = "GadgetApplication.getByNameEnvVersion";

    private static final long serialVersionUID = 8404396239165024381L;

    private static final RalsalorServerLogger logger = 
                    new RalsalorServerLogger(GadgetApplication.class, RalsalorLogger.MessagesBundles.CORE);
    
    // Gives three states to the nullable ENFORCE_AUTHENTICITY column: TRUE is ENABLED, FALSE is
    // IGNORED and null is DISABLED.
    public enum AuthenticityMode {
    	ENABLED(Boolean.TRUE), IGNORED(Boolean.FALSE), DISABLED(null); 

    	private Boolean booleanValue;
    	    	
    	private AuthenticityMode(Boolean booleanValue) {
    		this.booleanValue = booleanValue;
    	}
    	
    	public Boolean getBooleanValue() {
    		return booleanValue;
    	}
    	
       	/**
       	 * DISABLED is skipped by the null check, so a null argument matches nothing and falls
       	 * through to the final return. Example: buildFromBoolean(Boolean.FALSE) returns IGNORED,
       	 * and buildFromBoolean(null) returns DISABLED.
       	 */
       	public static AuthenticityMode buildFromBoolean(Boolean from) {
    		for (AuthenticityMode authenticityMode : values()) {
    			if(authenticityMode.getBooleanValue() != null && authenticityMode.getBooleanValue().equals(from)) {
    				return authenticityMode;
    			}
    		}
    		
    		return AuthenticityMode.DISABLED;
    	}
		
	}
    
    // Read through pcGetid; pcCopyKeyFieldsFromObjectId fills it from a LongId.
    @Column(name = "ID", nullable = false)
    private Long id;

    // Required owner; its unique name is the first part of every key, file name, resource ID and
    // path built in this class.
    @JoinColumn(name = "GADGET_ID", referencedColumnName = "ID", nullable = false)
    @ManyToOne(optional = false)
    private Gadget gadget;

    // Stored as the constant's name, so renaming an Environment constant leaves existing rows
    // without a match.
    @Basic(optional = false)
    @Column(name = "ENVIRONMENT_ID", length = 255, nullable = false)
    @Enumerated(EnumType.STRING)
    private Environment environment;

    @Basic(optional = false)
    @Column(name = "VERSION", nullable = false)
    private String version;

    // The column is not nullable, but the constructor checks only environment, gadget and version
    // for null.
    @Basic(optional = false)
    @Column(name = "SERVER_VERSION", nullable = false)
    private String serverVersion;

    // hold the deployment data
    @Transient
    @SuppressWarnings("serial")
    private DeploymentData deploymentData;

    // Not persisted, so an instance loaded from the database has none until getProtectedResource
    // builds it.
    @Transient
    @SuppressWarnings("serial")
    private ProtectedResource protectedResource;

    // Null stands for AuthenticityMode.DISABLED; the constructor stores true, so new applications
    // start ENABLED.
    @Column(name="ENFORCE_AUTHENTICITY")
    private Boolean enforceAuthenticity;
       
    // Nullable, so isVersionLocked can return null as well as true or false.
    @Column(name="VERSION_LOCKED")
    private Boolean versionLocked;
    
    // Expiry in milliseconds; -1 means not yet computed or not readable, and any positive value is
    // kept for the life of the instance.
    private transient long certificateExpirationDate = -1;

    // Filled by the constructor or on first getShaHash call; it selects the deployment-data
    // directory.
    @Transient
    private transient String sha;

    // Fetched once by getLastPersistentPropertyChange and then returned unchanged on every later
    // call.
    @Transient
    private transient Long lastPersistentPropertyChange = null;

    // Set by isValid when a check fails and read back through getInvalidReason.
    private transient String invalidReason = null;

    // OpenJPA enhancement metadata; managed fields are indexed in alphabetical order
    private static int pcInheritedFieldCount;
    // The three arrays share one order; a position here is the relative index used by every switch
    // below, so adding a field means changing the arrays, all switches and pcGetManagedFieldCount
    // together.
    private static String[] pcFieldNames;
    private static Class[] pcFieldTypes;
    private static byte[] pcFieldFlags;
    private static Class pcPCSuperclass;
    // Null while unmanaged; every pc accessor then reads or writes the raw field directly.
    protected transient StateManager pcStateManager;
    // Set to PersistenceCapable.DESERIALIZED by readObject and cleared by writeObject;
    // pcIsDetached inspects it.
    private transient Object pcDetachedState;

    static {
        // Names are alphabetical, which puts id at index 3, the index pcCopyKeyFieldsFromObjectId
        // writes to.
        pcFieldNames = new String[] { "enforceAuthenticity", "environment", "gadget", "id", "serverVersion", "version",
                "versionLocked" };
        pcFieldTypes = new Class[] { Boolean.class, Environment.class, Gadget.class, Long.class, String.class,
                String.class, Boolean.class };
        pcFieldFlags = new byte[] { 26, 26, 26, 26, 26, 26, 26 };
        // Registration builds a prototype with the no-arg constructor during class initialization,
        // so that constructor must not do lookups or I/O.
        PCRegistry.register(GadgetApplication.class, pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass,
                "GadgetApplication", new GadgetApplication());
    }

    // Used by the registry and by pcNewInstance; all fields stay unset and the cached helpers are
    // filled lazily later.
    public GadgetApplication() {
    }

    // deploymentData must be non-null, because createProtectedResource calls getSecurityTest on
    // it. Fields are assigned directly since no state manager is attached yet.
    public GadgetApplication(Gadget gadget, Environment environment, String version, String serverVersion, 
    		DeploymentData deploymentData) {
        if (environment == null || gadget == null || version == null) {
            throw new IllegalArgumentException("Cannot create GadgetApplication with null arguments: environment=" 
            				+ environment + ", gadget=" + gadget + ", version=" + version);
        }
        
        this.gadget = gadget;
        this.environment = environment;
        this.version = version;
        this.serverVersion = serverVersion;
        this.enforceAuthenticity = true;
        this.deploymentData = deploymentData;
        
        // Read the sha of the application.
        this.sha = getShaFromDAO(gadget.getUniqueName(), environment, version);
        
        // Built from the supplied deployment data rather than getDeploymentData, so construction
        // never reads the file system for it.
        this.protectedResource = createProtectedResource(gadget.getUniqueName(), environment, version, deploymentData);

    }

    // Combines a resource ID, a path pattern covering the app's URL root, the security test named
    // in the deployment data, and the environment type. Example: unique name shop, environment id
    // e and version 1.0 give the resource name shop:e:1.0:api.
    private static ProtectedResource createProtectedResource(String gadgetUniqueName, Environment environment, String version, DeploymentData deploymentData) {
        String resourceName = getAPIPathResourceID(gadgetUniqueName, environment.getId(), version);
        String pathPattern = getAuthPathPattern(gadgetUniqueName, environment);
        
        String securityTestName = deploymentData.getSecurityTest();
        Type envType = findEnvironmentType(environment);
        
        return ProtectedResource.createDynamicProtectedResource(resourceName, 
                                                                securityTestName, 
                                                                pathPattern,
                                                                envType);
    }

    @Override
    public Long getId() {
        // Going through pcGetid lets an attached state manager load the value before it is
        // returned.
        return pcGetid(this);
    }

    @Override
    public Date getLastUpdateDate() {
        return new Date();
    }

    @Override
    public Comparable<String> getNaturalKey() {
        // Example: unique name shop and environment id e give shop.e; the version is not included,
        // so all versions of one gadget and environment share a key.
        return pcGetgadget(this).getUniqueName() + "." + getEnvironment().getId();
    }
    
    public DeploymentData getDeploymentData() {
    	// After a database load the field is null, so the first call reads from disk; getShaHash
    	// may query the DAO first, so one call can do both lookups.
    	if (deploymentData == null) {
    		deploymentData = getDeploymentDataFromFileSystem(pcGetgadget(this).getUniqueName(), pcGetenvironment(this), pcGetversion(this), getShaHash());
    	}
    	return deploymentData;
    }

    private static DeploymentData getDeploymentDataFromFileSystem(String gadgetUniqueName, Environment e, 
    		String version, String sha) {
    	try {
    		// The directory depends on name, environment, version and SHA, so a different SHA
    		// resolves to a different directory. An IOException becomes an IllegalStateException.
    		return DeploymentData.get(new File(ApplicationMetaResource.getDeploymentDataResource(gadgetUniqueName, e, version, sha).getDirPath()));
        } catch (IOException e1) {
            throw new IllegalStateException("A problem occurred while initializing the GadgetApplication", e1);
        }
    }
    
    public Gadget getGadget() {
        return pcGetgadget(this);
    }

    public Environment getEnvironment() {
        return pcGetenvironment(this);
    }

    public String getEnvironmentId() {
        // Throws NullPointerException when no environment is set.
        return pcGetenvironment(this).getId();
    }

    public void setEnvironment(Environment environment) {
        pcSetenvironment(this, environment);
    }

    public String getDescriptorFileName() {
        // Example: unique name shop and environment id e give shop_e.xml; the version is not part
        // of the name.
        return getGadget().getUniqueName() + "_" + this.getEnvironment().getId() + ".xml";
    }

    public LoginDisplayType getLoginDisplayType() {
        // Reads from getDeploymentData, so the first call can trigger the file-system load.
        return LoginDisplayType.get(getDeploymentData().getLoginDisplayType());
    }

    /**
     * Checks that the application is still contained in its gadget and that its protected resource is valid.
     * On failure the reason is available through {@link #getInvalidReason()}.
     */
    public boolean isValid() {
        // (1) check that the application object still exists - delete Application flow.
        final GadgetApplication gadgetAppFromGadget = getGadget().getGadgetApplicationMap().get(getEnvironment(), getVersion());
        // An instance with no id has never been saved, so its absence from the gadget's map does
        // not fail this check; only a saved application missing from the map is reported as
        // removed.
        if (gadgetAppFromGadget == null && getId() != null) {
            invalidReason = logger.getFormatter().format("logger.gadgetApplicationNotContainedInGadget", getUniqueName());
            return false;
        }

        // (2) check that the Protected Resource is valid.
        if (!getProtectedResource().isValid()) {
            // getProtectedResource in the condition has filled the field, so reading it directly
            // here cannot hit null.
            invalidReason = logger.getFormatter().format("logger.failedToValidateApplication", protectedResource.getInvalidReason()) ;
            return false;
        }

        return true;
    }

    @Override
    public String toString() {
        return getUniqueName();
    }

    public String getUniqueName() {
        // Passes the gadget's unique name, environment and version to GeneralUtil; toString
        // returns the same value.
        return GeneralUtil.getDeployableName(pcGetgadget(this).getUniqueName(), getEnvironment(), getVersion(), false);
    }

    public String getVersion() {
        return pcGetversion(this);
    }

    public void setVersion(String version) {
        pcSetversion(this, version);
    }

    public String getServerVersion() {
        return pcGetserverVersion(this);
    }

    public void setServerVersion(String serverVersion) {
        pcSetserverVersion(this, serverVersion);
    }

    public Long getChecksum(String skin) {
        // Returns null when the deployment data holds no checksum for the skin; a non-numeric
        // string makes parseLong throw NumberFormatException.
        String checksumString = getDeploymentData().getChecksum(skin);
        if (checksumString != null) {
            return Long.parseLong(checksumString);
        }
        return null;
    }
    
    public Long getUnpackedSize(String skin) {
        // Same rules as getChecksum: null when absent, NumberFormatException when not numeric.
        String unpackedSize = getDeploymentData().getUnpackedFolderSize(skin);
        if (unpackedSize != null) {
            return Long.parseLong(unpackedSize);
        }
        return null;
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, keeping the equals-hashCode contract. Example: with
        // all four null the result goes 1, 31, 961, 29791, 923521.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((pcGetenvironment(this) == null) ? 0 : pcGetenvironment(this).hashCode());
        result = prime * result + ((pcGetgadget(this) == null) ? 0 : pcGetgadget(this).hashCode());
        result = prime * result + ((pcGetserverVersion(this) == null) ? 0 : pcGetserverVersion(this).hashCode());
        result = prime * result + ((pcGetversion(this) == null) ? 0 : pcGetversion(this).hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        GadgetApplication other = (GadgetApplication) obj;
        // Environment is an enum, so reference comparison is equality and also covers both sides
        // being null.
        if (pcGetenvironment(this) != pcGetenvironment(other)) {
            return false;
        }
        if (pcGetgadget(this) == null) {
            if (pcGetgadget(other) != null) {
                return false;
            }
        } else if (!pcGetgadget(this).equals(pcGetgadget(other))) {
            return false;
        }
        if (pcGetserverVersion(this) == null) {
            if (pcGetserverVersion(other) != null) {
                return false;
            }
        } else if (!pcGetserverVersion(this).equals(pcGetserverVersion(other))) {
            return false;
        }
        if (pcGetversion(this) == null) {
            if (pcGetversion(other) != null) {
                return false;
            }
        } else if (!pcGetversion(this).equals(pcGetversion(other))) {
            return false;
        }
        return true;
    }

    // Loads deployment data on first use; notificationsEnabled relies on this for Android
    // environments.
    public String getAndroidPushSenderKey() {
        return getDeploymentData().getAndroidPushSenderKey();
    }

    public List<String> getAvailableSkins() {
        return getDeploymentData().getAvailableSkins();
    }
    
    public AuthenticityMode getAuthenticityMode() {
    	// A null column yields DISABLED through buildFromBoolean.
    	return AuthenticityMode.buildFromBoolean(pcGetenforceAuthenticity(this));
    }
    
    public void setAuthenticityMode(AuthenticityMode authenticityMode) {
    	// DISABLED writes null, so getAuthenticityMode reads back the same mode for all three
    	// values.
    	pcSetenforceAuthenticity(this, authenticityMode.getBooleanValue());
    }
    
    public Boolean isVersionLocked() {
        // Returns the raw Boolean, which is null when never set.
        return pcGetversionLocked(this);
    }
    
    public void setVersionLock(Boolean versionLocked) {
        pcSetversionLocked(this, versionLocked);
    }

    /*
     * if returns -1, no single apns-certificate-production.p12 or apns-certificate-sandbox.p12 could be read
     */
    public long getCertificateExpirationDate() {
    	// Checks the field, not getDeploymentData, so an instance whose deployment data is not
    	// loaded returns -1 without touching the disk; a positive cached value is returned at
    	// once.
    	if(certificateExpirationDate > 0 || deploymentData == null) {
    		return certificateExpirationDate;
    	}
    	
        final File productionCert = new ApplicationMetaResource(this, "apns-certificate-production.p12").getFile();
        final File sandboxCert = new ApplicationMetaResource(this, "apns-certificate-sandbox.p12").getFile();
        
        String certificatePath = null;
        
        // Exactly one certificate file must exist; when both exist, none of the branches assigns a
        // path, certificatePath stays null and -1 is returned.
        if (productionCert.exists() && !sandboxCert.exists()) {
        	certificatePath = productionCert.getAbsolutePath();
        } else if (!productionCert.exists() && sandboxCert.exists()) {
        	certificatePath = sandboxCert.getAbsolutePath();
        } else if (!productionCert.exists() && !sandboxCert.exists()) {
        	certificatePath = null;
        }
        
        if (certificatePath != null) {
        	// The password comes from the deployment data; if reading the certificate throws, the
        	// field stays -1 and a later call tries again.
        	String password = deploymentData.getIosPushSenderPassword();
        	
        	try {
				certificateExpirationDate = GeneralUtil.getCertificateExpirationInMills(new File(certificatePath), password);
			} catch (Exception e) {
			}
            
        }
    	
    	return certificateExpirationDate;
    }

    /**
     * Return the application SHA hash.
     */
    public String getShaHash() {
        // The constructor already fills sha, so this path runs for instances created by the
        // persistence provider.
        if (sha == null) {
            sha = getShaFromDAO(this.pcGetgadget(this).getUniqueName(), this.pcGetenvironment(this), this.pcGetversion(this));
        }

        return sha;
    }

    private static String getShaFromDAO(String gadgetUniqueName, Environment environment, String version) {
        // The widget service builds the deployable key from name, environment and version, and the
        // cluster DAO returns the hash stored under that key.
        String deployableKey = GadgetUtils.getWidgetService().getDeployableKey(gadgetUniqueName, environment, version);
        return ClusterSynchronizationDAO.get().findApplicationHashByKey(deployableKey);
    }

    public Long getLastPersistentPropertyChange() {
        if (lastPersistentPropertyChange == null) {
            // Here the key is derived from the whole application, not from the three values used
            // by getShaFromDAO.
            String deployableKey = GadgetUtils.getWidgetService().getDeployableKey(this);
            lastPersistentPropertyChange = ClusterSynchronizationDAO.get().findApplicationLastChangeTimestampByKey(deployableKey);
        }
        return lastPersistentPropertyChange;
    }

    public ProtectedResource getProtectedResource() {
        // Needs the deployment data, so the first call can cause both a DAO read for the SHA and a
        // file-system read.
        if (protectedResource == null) {
            protectedResource = createProtectedResource(pcGetgadget(this).getUniqueName(), 
                                                        pcGetenvironment(this), 
                                                        pcGetversion(this),
                                                        getDeploymentData());
        }

        return protectedResource;
    }
    
    private static String getAPIPathResourceID(String uniqueName, String gadgetEnvironmentID, String version) {
        // Example: uniqueName shop, environment id e and version 2 give shop:e:2:api.
        return uniqueName + ":" + gadgetEnvironmentID + ":" + version + ":api";
    }
    
    private static String getAuthPathPattern(String gadgetUniqueName, Environment env) {
        URL url = GadgetAPIRequestCoder.encodeGadgetRequestURLRoot(gadgetUniqueName, env.getId(), null, false);
        
        return url.getPath() + "*";
    }

    
    public boolean isSupportsAuthenticity() {
        // Returns false when no security test is named; otherwise the login service decides from
        // that test's name.
        String securityTestSuite = getDeploymentData().getSecurityTest();
        if (securityTestSuite != null) {
            return Services.getLoginService().includesAuthenticityTest(securityTestSuite);
        }
        return false;
    }

    public boolean isSupportsRemoteDisable() {

        // Only MOBILE and MOBILE_STRONG environments qualify, so web applications return false
        // before any protected resource is built.
        Type envType = findEnvironmentType(pcGetenvironment(this));
        if (!(envType == Type.MOBILE_STRONG || envType == Type.MOBILE)) {
            return false;
        }

        ProtectedResource res = getProtectedResource();

        if (!res.isValid()) {
            return false;
        }
        // The resource must pass validation and contain the realm wl_remoteDisableRealm.
        return res.hasRealm("wl_remoteDisableRealm");
    }

    private static Type findEnvironmentType(Environment environment) {
        // WEB is the default; the switch runs only for MOBILE or NATIVE categories, where the
        // listed environments get MOBILE_STRONG and any other gets MOBILE.
        Type envType = Type.WEB;
        if (environment.getEnvironmentCategory() == EnvironmentCategory.MOBILE || environment.getEnvironmentCategory() == EnvironmentCategory.NATIVE) {
            switch (environment) {
                case ANDROID:
                case ANDROIDNATIVE:
                case IOSNATIVE:
                case IPHONE:
                case IPAD:
                case WINDOWSPHONE8:
                    envType = Type.MOBILE_STRONG;
                    break;
                default:
                    envType = Type.MOBILE;
                    break;
            }
        }
        return envType;
    }

    public boolean notificationsEnabled() {
        // Each platform checks its own deployment setting; environments not listed return false
        // without loading deployment data, and a null environment makes the switch throw
        // NullPointerException.
        switch(pcGetenvironment(this)) {
            case ANDROID:
            case ANDROIDNATIVE:
                return StringUtils.isNotEmpty(getAndroidPushSenderKey());
            case IOSNATIVE:
            case IPHONE:
            case IPAD:
                return StringUtils.isNotEmpty(getDeploymentData().getIosPushSenderPassword());
            case WINDOWSPHONE8:
                return getDeploymentData().isMPNS();
            default:
                return false;
        }
    }

    public boolean smsNotificationsEnabled() {
        // Only the listed environments check the SMS gateway; every other environment, including
        // IPAD and ANDROIDNATIVE, returns false.
        switch(pcGetenvironment(this)) {
            case ANDROID:
            case BLACKBERRY:
            case BLACKBERRY10:
            case WINDOWSPHONE:
            case WINDOWSPHONE8:
            case IPHONE:
                return StringUtils.isNotEmpty(getDeploymentData().getSMSGateway());
            default:
                return false;
        }
    }

    public String getInvalidReason() {
        return invalidReason;
    }

    // OpenJPA PersistenceCapable contract

    @Override
    public int pcGetEnhancementContractVersion() {
        // Reports contract version 2 to OpenJPA.
        return 2;
    }

    // Resets only the seven managed fields; cached non-persistent values keep their contents.
    protected void pcClearFields() {
        enforceAuthenticity = null;
        environment = null;
        gadget = null;
        id = null;
        serverVersion = null;
        version = null;
        versionLocked = null;
    }

    @Override
    public PersistenceCapable pcNewInstance(StateManager stateManager, Object objectId, boolean clearFields) {
        // The object id must be a LongId; its value is copied into id after the state manager is
        // attached.
        GadgetApplication application = new GadgetApplication();
        if (clearFields) {
            application.pcClearFields();
        }
        application.pcStateManager = stateManager;
        application.pcCopyKeyFieldsFromObjectId(objectId);
        return application;
    }

    @Override
    public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clearFields) {
        GadgetApplication application = new GadgetApplication();
        if (clearFields) {
            application.pcClearFields();
        }
        application.pcStateManager = stateManager;
        return application;
    }

    // Must equal the length of pcFieldNames, which is 7.
    protected static int pcGetManagedFieldCount() {
        return 7;
    }

    @Override
    public void pcReplaceField(int fieldIndex) {
        // Absolute indices are offset by the inherited count; pcInheritedFieldCount is never
        // assigned, so it is 0 and the relative index equals the absolute one. Example: index 2
        // selects gadget.
        int relativeIndex = fieldIndex - pcInheritedFieldCount;
        if (relativeIndex < 0) {
            throw new IllegalArgumentException();
        }
        switch (relativeIndex) {
            case 0:
                // The state manager supplies the new value; String fields use the string-specific
                // calls.
                enforceAuthenticity = (Boolean) pcStateManager.replaceObjectField(this, fieldIndex);
                return;
            case 1:
                environment = (Environment) pcStateManager.replaceObjectField(this, fieldIndex);
                return;
            case 2:
                gadget = (Gadget) pcStateManager.replaceObjectField(this, fieldIndex);
                return;
            case 3:
                id = (Long) pcStateManager.replaceObjectField(this, fieldIndex);
                return;
            case 4:
                serverVersion = pcStateManager.replaceStringField(this, fieldIndex);
                return;
            case 5:
                version = pcStateManager.replaceStringField(this, fieldIndex);
                return;
            case 6:
                versionLocked = (Boolean) pcStateManager.replaceObjectField(this, fieldIndex);
                return;
            default:
                throw new IllegalArgumentException();
        }
    }

    @Override
    public void pcReplaceFields(int[] fieldIndices) {
        for (int i = 0; i < fieldIndices.length; i++) {
            pcReplaceField(fieldIndices[i]);
        }
    }

    @Override
    public void pcProvideField(int fieldIndex) {
        // Pushes the current raw value of the chosen field to the state manager, the reverse of
        // pcReplaceField.
        int relativeIndex = fieldIndex - pcInheritedFieldCount;
        if (relativeIndex < 0) {
            throw new IllegalArgumentException();
        }
        switch (relativeIndex) {
            case 0:
                pcStateManager.providedObjectField(this, fieldIndex, enforceAuthenticity);
                return;
            case 1:
                pcStateManager.providedObjectField(this, fieldIndex, environment);
                return;
            case 2:
                pcStateManager.providedObjectField(this, fieldIndex, gadget);
                return;
            case 3:
                pcStateManager.providedObjectField(this, fieldIndex, id);
                return;
            case 4:
                pcStateManager.providedStringField(this, fieldIndex, serverVersion);
                return;
            case 5:
                pcStateManager.providedStringField(this, fieldIndex, version);
                return;
            case 6:
                pcStateManager.providedObjectField(this, fieldIndex, versionLocked);
                return;
            default:
                throw new IllegalArgumentException();
        }
    }

    @Override
    public void pcProvideFields(int[] fieldIndices) {
        for (int i = 0; i < fieldIndices.length; i++) {
            pcProvideField(fieldIndices[i]);
        }
    }

    protected void pcCopyField(GadgetApplication application, int fieldIndex) {
        // Copies the raw field from another instance without notifying any state manager; the
        // caller checks both share one.
        int relativeIndex = fieldIndex - pcInheritedFieldCount;
        if (relativeIndex < 0) {
            throw new IllegalArgumentException();
        }
        switch (relativeIndex) {
            case 0:
                enforceAuthenticity = application.enforceAuthenticity;
                return;
            case 1:
                environment = application.environment;
                return;
            case 2:
                gadget = application.gadget;
                return;
            case 3:
                id = application.id;
                return;
            case 4:
                serverVersion = application.serverVersion;
                return;
            case 5:
                version = application.version;
                return;
            case 6:
                versionLocked = application.versionLocked;
                return;
            default:
                throw new IllegalArgumentException();
        }
    }

    @Override
    public void pcCopyFields(Object source, int[] fieldIndices) {
        GadgetApplication application = (GadgetApplication) source;
        // Both instances must share the same non-null state manager: a different one raises
        // IllegalArgumentException, and null on both raises IllegalStateException.
        if (application.pcStateManager != pcStateManager) {
            throw new IllegalArgumentException();
        }
        if (pcStateManager == null) {
            throw new IllegalStateException();
        }
        for (int i = 0; i < fieldIndices.length; i++) {
            pcCopyField(application, fieldIndices[i]);
        }
    }

    @Override
    public Object pcGetGenericContext() {
        // An unmanaged instance answers these status queries with null or false instead of
        // failing.
        if (pcStateManager == null) {
            return null;
        }
        return pcStateManager.getGenericContext();
    }

    @Override
    public Object pcFetchObjectId() {
        if (pcStateManager == null) {
            return null;
        }
        return pcStateManager.fetchObjectId();
    }

    @Override
    public boolean pcIsDeleted() {
        if (pcStateManager == null) {
            return false;
        }
        return pcStateManager.isDeleted();
    }

    @Override
    public boolean pcIsDirty() {
        if (this.pcStateManager == null) {
            return false;
        }
        StateManager stateManager = this.pcStateManager;
        // Lets the helper notice fields changed by direct assignment before the state manager
        // reports dirtiness.
        RedefinitionHelper.dirtyCheck(stateManager);
        return stateManager.isDirty();
    }

    @Override
    public boolean pcIsNew() {
        if (pcStateManager == null) {
            return false;
        }
        return pcStateManager.isNew();
    }

    @Override
    public boolean pcIsPersistent() {
        if (pcStateManager == null) {
            return false;
        }
        return pcStateManager.isPersistent();
    }

    @Override
    public boolean pcIsTransactional() {
        if (pcStateManager == null) {
            return false;
        }
        return pcStateManager.isTransactional();
    }

    public boolean pcSerializing() {
        if (pcStateManager == null) {
            return false;
        }
        return pcStateManager.serializing();
    }

    @Override
    public void pcDirty(String fieldName) {
        if (pcStateManager == null) {
            return;
        }
        pcStateManager.dirty(fieldName);
    }

    @Override
    public StateManager pcGetStateManager() {
        return pcStateManager;
    }

    @Override
    public Object pcGetVersion() {
        if (pcStateManager == null) {
            return null;
        }
        return pcStateManager.getVersion();
    }

    @Override
    public synchronized void pcReplaceStateManager(StateManager stateManager) throws SecurityException {
        // When a manager is already attached, what its replaceStateManager returns is stored
        // rather than the argument itself.
        if (this.pcStateManager != null) {
            this.pcStateManager = this.pcStateManager.replaceStateManager(stateManager);
            return;
        }
        this.pcStateManager = stateManager;
    }

    @Override
    public void pcCopyKeyFieldsToObjectId(FieldSupplier supplier, Object objectId) {
        throw new InternalException();
    }

    @Override
    public void pcCopyKeyFieldsToObjectId(Object objectId) {
        throw new InternalException();
    }

    @Override
    public void pcCopyKeyFieldsFromObjectId(FieldConsumer consumer, Object objectId) {
        // The object id must be a LongId; its value is stored as field 3, which is id.
        LongId longId = (LongId) objectId;
        consumer.storeObjectField(3 + pcInheritedFieldCount, Long.valueOf(longId.getId()));
    }

    public void pcCopyKeyFieldsFromObjectId(Object objectId) {
        LongId longId = (LongId) objectId;
        this.id = Long.valueOf(longId.getId());
    }

    @Override
    public Object pcNewObjectIdInstance(Object key) {
        // The key is cast to String, so any other type throws ClassCastException.
        return new LongId(GadgetApplication.class, (String) key);
    }

    @Override
    public Object pcNewObjectIdInstance() {
        // Reads the raw id field without asking the state manager.
        return new LongId(GadgetApplication.class, id);
    }

    // When managed, accessingField runs before the read so the state manager can load the value
    // first; offset 0 is enforceAuthenticity's position in pcFieldNames.
    private static final Boolean pcGetenforceAuthenticity(GadgetApplication application) {
        if (application.pcStateManager == null) {
            return application.enforceAuthenticity;
        }
        application.pcStateManager.accessingField(pcInheritedFieldCount + 0);
        return application.enforceAuthenticity;
    }

    // When managed, the state manager receives the old and new values and performs the assignment;
    // this method does not write the field then.
    private static final void pcSetenforceAuthenticity(GadgetApplication application, Boolean enforceAuthenticity) {
        if (application.pcStateManager == null) {
            application.enforceAuthenticity = enforceAuthenticity;
            return;
        }
        application.pcStateManager.settingObjectField(application, pcInheritedFieldCount + 0,
                application.enforceAuthenticity, enforceAuthenticity, 0);
    }

    // Same pattern as pcGetenforceAuthenticity with offset 1; hashCode, equals and the environment
    // switches read through it.
    private static final Environment pcGetenvironment(GadgetApplication application) {
        if (application.pcStateManager == null) {
            return application.environment;
        }
        application.pcStateManager.accessingField(pcInheritedFieldCount + 1);
        return application.environment;
    }

    private static final void pcSetenvironment(GadgetApplication application, Environment environment) {
        if (application.pcStateManager == null) {
            application.environment = environment;
            return;
        }
        application.pcStateManager.settingObjectField(application, pcInheritedFieldCount + 1, application.environment,
                environment, 0);
    }

    // Offset 2 matches gadget's position; almost every derived name in this class starts here.
    private static final Gadget pcGetgadget(GadgetApplication application) {
        if (application.pcStateManager == null) {
            return application.gadget;
        }
        application.pcStateManager.accessingField(pcInheritedFieldCount + 2);
        return application.gadget;
    }

    private static final void pcSetgadget(GadgetApplication application, Gadget gadget) {
        if (application.pcStateManager == null) {
            application.gadget = gadget;
            return;
        }
        application.pcStateManager.settingObjectField(application, pcInheritedFieldCount + 2, application.gadget,
                gadget, 0);
    }

    // Offset 3 matches id, the same index pcCopyKeyFieldsFromObjectId uses.
    private static final Long pcGetid(GadgetApplication application) {
        if (application.pcStateManager == null) {
            return application.id;
        }
        application.pcStateManager.accessingField(pcInheritedFieldCount + 3);
        return application.id;
    }

    private static final void pcSetid(GadgetApplication application, Long id) {
        if (application.pcStateManager == null) {
            application.id = id;
            return;
        }
        application.pcStateManager.settingObjectField(application, pcInheritedFieldCount + 3, application.id, id, 0);
    }

    private static final String pcGetserverVersion(GadgetApplication application) {
        if (application.pcStateManager == null) {
            return application.serverVersion;
        }
        application.pcStateManager.accessingField(pcInheritedFieldCount + 4);
        return application.serverVersion;
    }

    private static final void pcSetserverVersion(GadgetApplication application, String serverVersion) {
        if (application.pcStateManager == null) {
            application.serverVersion = serverVersion;
            return;
        }
        application.pcStateManager.settingStringField(application, pcInheritedFieldCount + 4,
                application.serverVersion, serverVersion, 0);
    }

    private static final String pcGetversion(GadgetApplication application) {
        if (application.pcStateManager == null) {
            return application.version;
        }
        application.pcStateManager.accessingField(pcInheritedFieldCount + 5);
        return application.version;
    }

    // Offset 5 matches version; setVersion goes through here.
    private static final void pcSetversion(GadgetApplication application, String version) {
        if (application.pcStateManager == null) {
            application.version = version;
            return;
        }
        application.pcStateManager.settingStringField(application, pcInheritedFieldCount + 5, application.version,
                version, 0);
    }

    private static final Boolean pcGetversionLocked(GadgetApplication application) {
        if (application.pcStateManager == null) {
            return application.versionLocked;
        }
        application.pcStateManager.accessingField(pcInheritedFieldCount + 6);
        return application.versionLocked;
    }

    private static final void pcSetversionLocked(GadgetApplication application, Boolean versionLocked) {
        if (application.pcStateManager == null) {
            application.versionLocked = versionLocked;
            return;
        }
        application.pcStateManager.settingObjectField(application, pcInheritedFieldCount + 6,
                application.versionLocked, versionLocked, 0);
    }

    @Override
    public Boolean pcIsDetached() {
        // With a state manager, it decides. Without one, a detached state other than DESERIALIZED,
        // or a non-null id, marks the instance detached; otherwise null is returned, meaning
        // undetermined.
        if (pcStateManager != null) {
            if (pcStateManager.isDetached()) {
                return Boolean.TRUE;
            }
            return Boolean.FALSE;
        }
        if (pcGetDetachedState() != null && pcGetDetachedState() != PersistenceCapable.DESERIALIZED) {
            return Boolean.TRUE;
        }
        if (id != null) {
            return Boolean.TRUE;
        }
        if (!pcisDetachedStateDefinitive()) {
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

    @Override
    public Object pcGetDetachedState() {
        return pcDetachedState;
    }

    @Override
    public void pcSetDetachedState(Object detachedState) {
        this.pcDetachedState = detachedState;
    }

    private void writeObject(ObjectOutputStream stream) throws IOException {
        // serializing is read before fields are written; when the state manager was serializing,
        // the detached state is cleared after writing.
        boolean serializing = pcSerializing();
        stream.defaultWriteObject();
        if (serializing) {
            pcSetDetachedState(null);
        }
    }

    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        // The marker is set before fields are read, so pcIsDetached can tell a deserialized copy
        // from a live one.
        pcSetDetachedState(PersistenceCapable.DESERIALIZED);
        stream.defaultReadObject();
    }
}
