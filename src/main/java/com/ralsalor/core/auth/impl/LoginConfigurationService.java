/*
 * Loads the authentication configuration from every bundle copy of the configured file when the
 * Spring bean is initialized, and then answers runtime questions about realms, login modules and
 * security tests. Each parsed file is processed in a fixed order: login modules, then realms, then
 * security tests, then static resources. Realms are checked against the login modules already
 * registered, and security tests are checked against the realms already registered. All files
 * merge into shared maps that are never cleared afterwards. Runtime callers get fresh
 * authenticator and login module instances per call through createInstance, built from the stored
 * configuration.
 */
package com.ralsalor.core.auth.impl;

import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.common.status.Status;
import com.ralsalor.common.xml.StringReaderFactory;
import com.ralsalor.core.auth.api.ProtectedResource;
import com.ralsalor.core.auth.ext.RalsalorProtocolAuthenticator;
import com.ralsalor.core.auth.schema.CustomSecurityTestType;
import com.ralsalor.core.auth.schema.LoginConfig;
import com.ralsalor.core.auth.schema.LoginModuleList;
import com.ralsalor.core.auth.schema.LoginModuleType;
import com.ralsalor.core.auth.schema.MobileSecurityTestType;
import com.ralsalor.core.auth.schema.ParameterType;
import com.ralsalor.core.auth.schema.ProvisioningType;
import com.ralsalor.core.auth.schema.RealmList;
import com.ralsalor.core.auth.schema.RealmType;
import com.ralsalor.core.auth.schema.ResourceList;
import com.ralsalor.core.auth.schema.ResourceType;
import com.ralsalor.core.auth.schema.SecurityTestType;
import com.ralsalor.core.auth.schema.SecurityTestsList;
import com.ralsalor.core.auth.schema.TestDeviceIdType;
import com.ralsalor.core.auth.schema.TestType;
import com.ralsalor.core.auth.schema.TestUserType;
import com.ralsalor.core.auth.schema.WebSecurityTestType;
import com.ralsalor.gadgets.GFWProps;
import com.ralsalor.gadgets.utils.GadgetUtils;
import com.ralsalor.schema.authentication.AuthenticationConfigParser;
import com.ralsalor.server.auth.api.BadConfigurationOptionException;
import com.ralsalor.server.auth.api.MissingConfigurationOptionException;
import com.ralsalor.server.auth.api.UserIdentity;
import com.ralsalor.server.auth.api.RalsaLorAuthenticator;
import com.ralsalor.server.auth.api.RalsaLorLoginModuleBase;
import com.ralsalor.server.bundle.api.RalsalorBundles;
import com.ralsalor.server.bundle.api.RalsalorConfiguration;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.InitializingBean;

/**
 * Spring calls afterPropertiesSet after the setter has run, so the configuration file name must be
 * injected before initialization or startup fails.
 */
public class LoginConfigurationService implements InitializingBean {

	private static final RalsalorServerLogger logger = new RalsalorServerLogger(LoginConfigurationService.class, RalsalorLogger.MessagesBundles.CORE);
	
	/**
	 * The testAppAuthenticity entry of a mobile test is stored under this realm name, and
	 * includesAuthenticityTest detects an authenticity test by matching it.
	 */
	public static final String DEFAULT_AUTHENTICITY_REALM = "wl_authenticityRealm";
	/**
	 * createMobileEntries removes the first entry with this realm name whenever a mobile test
	 * configures its own testDeviceId.
	 */
	public static final String DEFAULT_NOPROV_DEVICE_REALM = "wl_deviceNoProvisioningRealm";
	public static final String DEFAULT_AUTOPROV_DEVICE_REALM = "wl_deviceAutoProvisioningRealm";
	/**
	 * createMobileEntries and createWebEntries remove the first entry with this realm name when
	 * they add the configured user test.
	 */
	public static final String DEFAULT_ANON_USER_REALM = "wl_anonymousUserRealm";

	// Names of the default security tests
	public static String DEFAULT_NO_SECURITY_CONFIG_NAME = "wl_unprotected";	
	/**
	 * The security test registered under this name is looked up as the starting array for each
	 * mobile security test when that test is processed.
	 */
	private static String DEFAULT_MOBILE_CONFIG_NAME = "wl_defaultSecurityTestMobile";	
	/**
	 * The security test registered under this name is looked up as the starting array for each web
	 * security test when that test is processed.
	 */
	private static String DEFAULT_WEB_CONFIG_NAME = "wl_defaultSecurityTestWeb";	
	/**
	 * Read only by getDefaultMobileConfiguration4Android_IOS.
	 */
	public static String DEFAULT_MOBILE_CONFIG_4ANDR_IOS_NAME = "wl_defaultSecurityIOSAndroid";
	
	// a map from realm name to realm configuration
	private Map<String, RealmType> realms;
	// a map from a login module name to login module configuration
	private Map<String,LoginModuleType> loginModules;
	// a map from security test name to an array of used security Tests
	private Map<String, SecurityTestArray> securityTests = new HashMap<String, SecurityTestArray>();
	/**
	 * Stays null until afterPropertiesSet runs, and then collects resources from every
	 * configuration file that is found.
	 */
	private List<ProtectedResource> staticResources;
	// bean injector
	private String authenticationConfigFile;

	/**
	 * Keyed by the trimmed class name, so a class is resolved from the bundles once and then
	 * reused by every later createInstance call.
	 */
	private Map<String,Class> classCache = new HashMap<String,Class>();
	
	// constants
	public static final String REALM_NAME_KEY = "realmName";
		
	public void setAuthenticationConfigurationFile(String authenticationConfigFile) {
		this.authenticationConfigFile = authenticationConfigFile;
	}
	
	/**
	 * The maps are created once, before the loop, so the entries of several copies of the file
	 * accumulate. If no copy is found in the bundles, the maps stay empty and no error is raised.
	 */
	@Override
	public void afterPropertiesSet() {
		if (authenticationConfigFile != null){
			loginModules = new HashMap<String, LoginModuleType>();
			realms = new HashMap<String, RealmType>();
			staticResources = new ArrayList<ProtectedResource>();
			List<InputStream> list = RalsalorBundles.getInstance().lookupInBundles(authenticationConfigFile);
			for (InputStream in:list){
				try {
					LoginConfig conf;
					
					try {
						// The whole stream is read into a string first, because the parser is
						// given a reader factory over that string rather than the stream itself.
						String confContent = IOUtils.toString(in);
						AuthenticationConfigParser parser = new AuthenticationConfigParser();
						Status parseStatus = parser.parse(new StringReaderFactory(confContent), true);
						conf = parser.getModel();
						// A null model means parsing failed, so the parse status JSON becomes the
						// message. The catch below wraps it together with the file name.
						if (conf == null) {
							throw new RuntimeException(parseStatus.toJSON());
						}
					} catch (Exception e) {
						throw new RuntimeException("Error parsing file " + authenticationConfigFile, e);
					}
					
					// The order matters: realms call getLoginModule, security tests call getRealm
					// or read the realms map, and mobile and web tests look up default tests
					// registered earlier.
					this.processLoginModules(conf);
					this.processRealms(conf);
					this.processSecurityTests(conf);
					this.processStaticResources(conf);
				} finally {
					// Runs even when parsing or validation throws, so each stream is closed before
					// the exception escapes.
					IOUtils.closeQuietly(in);
				}
			}
		} else {
			throw new RuntimeException("authenticationConfig.xml file is missing.");
		}
	}	
	
	/**
	 * Process the staticResources section of the authentication file. Creates a
	 * ProtectedResource for each static resource
	 * 
	 * @param conf
	 */
	private void processStaticResources(LoginConfig conf) {
		// A missing section or a missing resource list simply adds nothing.
		ResourceList lst = conf.getStaticResources();
		List<ResourceType> resources = lst == null ? null : lst.getResource();
		
		if (resources != null) {			
			for (ResourceType rConf : resources) {
				String resourceId = rConf.getId();
				String securityTestName = rConf.getSecurityTest();
				
				// The service passes itself in, so each resource can consult this configuration.
				ProtectedResource p = ProtectedResource.createStaticProtectedResource(resourceId, securityTestName, rConf.getUrlPatterns(), this);
				staticResources.add(p);
			}
		}

	}
	
	/**
	 * Process and validates that realms defined in the xml
	 * 
	 * @param conf
	 */
	private void processRealms(LoginConfig conf) {
		RealmList xmlRealms = conf.getRealms();
		
		if (xmlRealms != null){
			List<RealmType> allRealms = xmlRealms.getRealm();
			// A realm whose login module is not registered fails here. That module must therefore
			// appear in this file or in an earlier one.
			for (RealmType realm : allRealms){
				// sanity test: attempt to load realm's authenticator and verify realm class has a login module
				// Fails fast at startup when the realm names a login module that is not defined;
				// the authenticator instance created below is only a validation probe and is
				// discarded.
				this.getLoginModule(realm);
				// The authenticator built here is only a startup check and is thrown away. With
				// isStartup set, any parameters still in the option map after init are logged as
				// unrecognized.
				this.createInstance(realm, null, true);
				String realmName = realm.getName();
				// put returns the previous realm with the same name, which is how duplicates are
				// detected. The map already holds the new realm by the time the exception is
				// thrown, but startup is aborted either way.
				Object overriden = realms.put(realmName , realm);
				String alias = realm.getAlias();
				// The alias becomes a second key for the same RealmType, so every lookup by realm
				// name also accepts the alias. Alias keys go through no duplicate check.
				if(alias != null){
					realms.put(alias, realm);
				}
				if (overriden != null){
					throw new RuntimeException(authenticationConfigFile + " contains duplicated realm named: " +  realmName);
				}
			}
		}
	}

	private void processLoginModules(LoginConfig conf) {
		// This set is new on every call, so duplicates are caught within one file. A module with
		// the same name in a later file replaces the earlier map entry.
		Set<String> antiDuplicationLoginModuleNamesSet = new HashSet<String>(); 
		LoginModuleList xmlLoginModules = conf.getLoginModules();
		if (xmlLoginModules != null){
			List<LoginModuleType> loginModuleTypes = xmlLoginModules.getLoginModule();
			for (LoginModuleType loginModuleType : loginModuleTypes){
				// sanity test: attempt to load and initialize the login module
				this.createInstance(loginModuleType, null, true);
				String loginModulename = loginModuleType.getName();
				// The entry is stored before the duplicate check, but a duplicate still aborts
				// startup.
				this.loginModules.put(loginModulename, loginModuleType);
				boolean isNewEntry = antiDuplicationLoginModuleNamesSet.add(loginModulename);
				if(!isNewEntry){
					throw new RuntimeException(authenticationConfigFile + " contains duplicated login module named: " +  loginModulename);
				}
			}
		}
	}

	/**
	 * Processes all the security tests defined in the XML
	 * 
	 * @param conf
	 */
	private void processSecurityTests(LoginConfig conf) {
		SecurityTestsList securityTestsList = conf.getSecurityTests();
		if (securityTestsList != null){
			// The list mixes web, mobile and custom test elements, so each element is dispatched
			// on its runtime subtype.
			List<SecurityTestType> all = securityTestsList.getMobileSecurityTestOrWebSecurityTestOrCustomSecurityTest();
			SecurityTestArray newList = null;
			for (SecurityTestType type: all){
				String name = type.getName();
				if (type instanceof WebSecurityTestType){
					newList = this.createWebEntries((WebSecurityTestType)type);
				} else if (type instanceof MobileSecurityTestType){
					newList = this.createMobileEntries((MobileSecurityTestType)type);
				} else if (type instanceof CustomSecurityTestType){
					newList = this.createCustomEntries((CustomSecurityTestType)type);
				} else {
					throw new IllegalArgumentException("unexpected type:" + type.getClass().getName());
				}
				// A security test name that appears again overwrites the earlier array without any
				// error.
				securityTests.put(name, newList);
			}
		}
	}

	/**
	 * A custom test must name only defined realms, with no realm used twice. Exactly one test must
	 * have isInternalUserID=true, except the test named by DEFAULT_NO_SECURITY_CONFIG_NAME, which
	 * may have none.
	 */
	private SecurityTestArray createCustomEntries(CustomSecurityTestType type) {
		Set<String> antiDuplicationSecurityNamesSet = new HashSet<String>(); 

		boolean found1UserAuth = false;
		SecurityTestArray newList = new SecurityTestArray(type.getName());
		List<TestType> allTest = type.getTest();
		for (TestType nextTest: allTest){
			String realmName = nextTest.getRealm();
			// Realm aliases pass this check too, because the realms map is keyed by both names.
			getRealm(realmName, null); // sanity test that realm exists
			newList.add(new SecurityEntry(nextTest));
			boolean isNewEntry = antiDuplicationSecurityNamesSet.add(realmName);
			if(!isNewEntry){
				//caught a security test with a repeated realm
				throw new RuntimeException(authenticationConfigFile + " contains duplicated realm named: " + realmName);
			}
			boolean isInternalUserEnabled = (nextTest.isIsInternalUserID() != null && nextTest.isIsInternalUserID() == Boolean.TRUE); 
			// Until the first flagged test is seen, the loop only records the flag. Once it has
			// been seen, a second flag throws. Trace with flags false, true, true: the first test
			// leaves found false; the second sets it true; the third finds found and the flag both
			// true and throws.
			if (!found1UserAuth){found1UserAuth = isInternalUserEnabled; continue;}
			if (found1UserAuth && isInternalUserEnabled){throw new RuntimeException(authenticationConfigFile + ":" + type.getName() + " has duplicated entry with isInternalUserID=true");}
		}
		
		if (!found1UserAuth && !type.getName().equals(DEFAULT_NO_SECURITY_CONFIG_NAME)){
			throw new RuntimeException(authenticationConfigFile + ":" + type.getName() + " is missing an entry with isInternalUserID=true");
		}
		return newList;
	}

	private SecurityTestArray createMobileEntries(MobileSecurityTestType type) {

		// The new array starts from the default mobile test as it is registered at this moment;
		// configured entries are then added, and some defaults removed.
		SecurityTestArray newList = new SecurityTestArray(this.getDefaultMobileConfiguration(), type.getName());
		boolean authenticityDefined = false;
		// add authenticity test first
		if (type.getTestAppAuthenticity()!= null){
			newList.add(new SecurityEntry(type.getTestAppAuthenticity(), DEFAULT_AUTHENTICITY_REALM));
			authenticityDefined = true;
		}
		// add testDeviceId
		TestDeviceIdType testDeviceId = type.getTestDeviceId();
		SecurityEntry deviceTest = null;
		if (testDeviceId != null){
			
			// authenticityDefined is set only by this test's own testAppAuthenticity element, so
			// AUTO provisioning needs that element here even if the default array already holds an
			// authenticity entry.
			if ((testDeviceId.getProvisioningType() == ProvisioningType.AUTO) && !authenticityDefined){
				// auto provisioning requires an authenticity test
				logger.error("createMobileEntries", "logger.autoProvEnabled.noAuthenticity", type.getName());
				// The details of this failure go only to the log call above; the exception itself
				// carries no message.
				throw new RuntimeException();
			}
			deleteSecurityTest(newList, DEFAULT_NOPROV_DEVICE_REALM);
			deviceTest = new SecurityEntry(testDeviceId);
			newList.add(deviceTest);
		}

		// add testUser
		TestUserType testUser = type.getTestUser();
		if (testUser != null){
			deleteSecurityTest(newList, DEFAULT_ANON_USER_REALM);
			boolean isSso = Boolean.TRUE.equals(testUser.isSso());
			// SSO user tests get step 2 and all other mobile user tests get step 1. Web user tests
			// always use 2.
			short nextStep = isSso ? (short) 2 : (short) 1;
			SecurityEntry nextTest = new SecurityEntry(testUser, nextStep);
			newList.add(nextTest);
			String realmName = testUser.getRealm();
			// The entry is already in the list when this check fails, but the whole startup is
			// aborted.
			if (this.realms.get(realmName) == null){
				throw new RuntimeException(authenticationConfigFile + ":mobileSecurityTest " + type.getName() + " can't find realm named: " + realmName);
			}
			if(isSso && deviceTest != null){
				// let login module know on what device login module to expect in SSO mode; without
				// a device test there is no device to find the SSO login by
				String ssoDeviceLoginModule = this.realms.get(deviceTest.getName()).getLoginModule();
				this.loginModules.get(this.realms.get(testUser.getRealm()).getLoginModule()).setSsoDeviceLoginModule(ssoDeviceLoginModule);
			}
		}
		return newList; 
	}

	/**
	 * Removes the first entry of the given realm from the list, if present
	 * 
	 * @param newList
	 * @param realmToRemove
	 */
	private static void deleteSecurityTest(SecurityTestArray newList, String realmToRemove) {
		// Stops after the first match. If nothing matches, the list is left unchanged.
		for (Iterator<SecurityEntry> it = newList.iterator(); it.hasNext(); ){
			SecurityEntry current = it.next();
			if (realmToRemove.equals(current.getName())){
				it.remove();
				break;
			}
		}
	}

	/**
	 * Web tests always require a testUser element; its realm must already be registered.
	 */
	private SecurityTestArray createWebEntries(WebSecurityTestType type) {

		SecurityTestArray newList = new SecurityTestArray(this.getDefaultWebConfiguration(), type.getName());
		TestUserType userTest = type.getTestUser();
		String realmName = userTest.getRealm();
		if (this.realms.get(realmName) == null){
			throw new RuntimeException(authenticationConfigFile + ":webSecurityTest " + type.getName() + " can't find realm named: " + realmName);
		}
		deleteSecurityTest(newList, DEFAULT_ANON_USER_REALM);
		SecurityEntry newEntry = new SecurityEntry(userTest, (short) 2);
		newList.add(newEntry);
		return newList;
	}
	
	/**
	 * Every call builds a new authenticator, with runtime options overriding realm parameters of
	 * the same name, and a new login module instance.
	 */
	public LoginContext createLoginContext(String realmName, Map<String,String> authenticatorRuntimeOptions){
		RealmType realmType = this.getRealm(realmName, null);
		RalsaLorAuthenticator authenticator = (RalsaLorAuthenticator)createInstance(realmType, authenticatorRuntimeOptions, false);
		LoginModuleType loginModuleType = this.getLoginModule(realmType);
		RalsaLorLoginModuleBase module = (RalsaLorLoginModuleBase) createInstance(loginModuleType, null, false);
		String onLoginUrl = realmType.getOnLoginUrl();
		if (onLoginUrl != null && !RalsalorBundles.getInstance().isRunningFromEclipse() &&  !onLoginUrl.startsWith("http")){

			GFWProps props = GadgetUtils.getProps();
			StringBuilder sb = new StringBuilder();
			sb.append(props.getPublicRalsaLorProtocol()).append("://")
				.append(props.getPublicRalsaLorHostname()).append(":")
				.append(props.getPublicRalsaLorPort());
			if (!StringUtils.isEmpty(props.getPublicRalsaLorContext())){
				sb.append(("/" + props.getPublicRalsaLorContext()).replaceAll("//", "/"));
			}
			sb.append(("/" + onLoginUrl).replaceAll("//", "/"));
			onLoginUrl = sb.toString();
		}
		return new LoginContext(realmName, loginModuleType.getName(), authenticator, module, onLoginUrl);
	}
	
	/**
	 * resourceName only adds detail to the error thrown when the realm is unknown. No runtime
	 * options are merged into the map.
	 */
	public Map<String,String> getRealmParametersFor(String realmName, String resourceName){
		RealmType realmType = this.getRealm(realmName, resourceName);
		return this.getMap(realmType.getParameter(), null);
	}

	public Map<String,String> getLoginModuleParametersFor(String realmName){
		LoginModuleType loginModuleType = this.getLoginModule(this.getRealm(realmName, null));
		return this.getMap(loginModuleType.getParameter(), null);
	}

	/**
	 * Picks the first realm key whose login module matches the identity's module. HashMap order
	 * decides which one wins when several realms, or a realm and its alias, share a module. If
	 * none matches, getRealm fails with the realm named 'null'.
	 */
	public LoginContext createLoginContextWithIdentity(UserIdentity identity){
		String realmName = null;
		for(Map.Entry<String, RealmType> entry: this.realms.entrySet()){
			if (entry.getValue().getLoginModule().equals(identity.loginModule)){
				 realmName = entry.getKey();
				 break;
			}
		}
		RealmType realmType = this.getRealm(realmName, null);
		RalsaLorAuthenticator authenticator = (RalsaLorAuthenticator)createInstance(realmType, null, false);
		LoginModuleType loginModuleType = this.getLoginModule(realmType);
		RalsaLorLoginModuleBase module = (RalsaLorLoginModuleBase) createInstance(loginModuleType, null, false);
		// Unlike createLoginContext, this path trims the URL but never turns it into an absolute
		// URL.
		String onLoginUrl = realmType.getOnLoginUrl();
		if (onLoginUrl != null){
			onLoginUrl = onLoginUrl.trim();
		}
		return new LoginContext(realmName, identity, authenticator, module, onLoginUrl);
	}
	
	public String getLoginModuleName(String realmName){
		return this.getRealm(realmName, null).getLoginModule();
	}

	/**
	 * Creates an instance of login module or authenticator
	 * 
	 * @param type
	 * @param runtimeOptions
	 * @param isStartup
	 * @return
	 */
	private Object createInstance(Object type, Map<String,String> runtimeOptions, boolean isStartup){
		// Every path through the try either assigns both res and options or throws, so the warning
		// check after the catch blocks can read options.
		String entityType = null;
		String entityName = null;
		String className = null;
		Object res;
		Map<String,String> options;
		try {
			if (type instanceof LoginModuleType){
				LoginModuleType moduleType = (LoginModuleType)type;
				entityType = "login module";
				entityName = moduleType.getName().trim();
				className = moduleType.getClassName().trim();
				options = this.getMap(moduleType.getParameter(), runtimeOptions);
				Class<?> cls = getClassByName(className);
				// newInstance needs an accessible no-argument constructor. Failures surface as the
				// Instantiation and IllegalAccess messages below.
				RalsaLorLoginModuleBase loginModule = (RalsaLorLoginModuleBase) cls.newInstance();
				loginModule.init(options);
				res = loginModule;
			} else if (type instanceof RealmType){
				RealmType realmType = (RealmType)type;
				entityType = "realm";
				entityName = realmType.getName().trim();
				className = realmType.getClassName().trim();
				options = this.getMap(realmType.getParameter(), runtimeOptions);
				Class<?> cls = getClassByName(className);
				RalsaLorAuthenticator authenticator = (RalsaLorAuthenticator) cls.newInstance();
				// This is added after the runtime options are merged, so it replaces any
				// caller-supplied realmName value for protocol authenticators.
				if (authenticator instanceof RalsalorProtocolAuthenticator) {
					options.put(REALM_NAME_KEY, entityName);
				}				
				authenticator.init(options);
				res = authenticator;
			} else {
				throw new IllegalArgumentException("Input parameter of illegal type " + type.getClass());
			}
		} catch (ClassNotFoundException e) {
			// Only the message is kept here; the ClassNotFoundException is not attached as the
			// cause.
			throw new RuntimeException("Class '" + className + "' defined in " + entityType + " '" + entityName  +
					"' in the authentication configuration file doesn't exist.");
		} catch (InstantiationException e) {
			throw new RuntimeException("Failed to create " + entityType + "'" + entityName + "' of class '" + className +
					"' defined in the authentication configuration.", e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException("Failed to create " + entityType + "'" + entityName + "' of class '" + className +
					"' defined in the authentication configuration.", e);
		} catch (BadConfigurationOptionException ex) {
			throw new RuntimeException("Property '" + ex.optionName + "' in "+ entityType + " '" + entityName  +
					"'" + ex.getReasoning());
		} catch (MissingConfigurationOptionException e) {
			throw new RuntimeException("The required property '" + e.optionName + "' is missing in the authentication configuration for " + 
					entityType + " '" + entityName + "'.");
		}
		// Keys still in the map after init returns are logged without separators, for example
		// 'a''b'.
		if (isStartup && !options.isEmpty()){			
			StringBuffer optionMsg = new StringBuffer();
			for (String option: options.keySet()){
				optionMsg.append("'").append(option).append("'");
			}
			logger.warn("createInstance", "logger.cannotRecognize", entityType, entityName, optionMsg.toString());
		}
		return res;
	}
	
	private Class getClassByName(String className) throws ClassNotFoundException {
		// Only a null cache entry triggers a bundle lookup; the first class found for a name is
		// kept for the life of the service.
		Class cls = this.classCache.get(className);
		
		if (this.classCache.get(className) == null) {
			cls = RalsalorBundles.getInstance().lookupClassInBundles(className);
			this.classCache.put(className, cls);
		}
		
		return cls;
	}
	
	/**
	 * Converts a parameter list to a map form the list
	 * 
	 * @param paramList
	 * @param runtimeOptions
	 * @return
	 */
	private Map<String,String> getMap(List<ParameterType> paramList, Map<String,String> runtimeOptions){
		// The value attribute is preferred and the element content is used when it is absent. A
		// repeated parameter name keeps the last value, and runtime options are applied last, so
		// they win. For example, a parameter value " ${x} " is trimmed and then resolved.
		Map<String,String> res = new HashMap<String, String>();
		for (ParameterType param: paramList){
			String valueStr = param.getValue();
			if (valueStr == null) {
				valueStr = param.getContent();
			}
			res.put(param.getName(), this.resolveValue(valueStr));
		}
		if (runtimeOptions != null && !runtimeOptions.isEmpty()){
			res.putAll(runtimeOptions);
		}
		return res;
	}
	
	/**
	 * Resolves a string using ${} notation from the configuration properties
	 * 
	 * @param value
	 */
	private String resolveValue(String value){
		// Whitespace is trimmed first. An empty result is returned as is, without going through
		// the configuration resolver.
		value = value.trim();
		if (value.equals("")){
			return value;
		}
		return RalsalorConfiguration.getInstance().parseStringValue(value);
	}
	
	/**
	 * Gets realm and verifies that it exists
	 * 
	 * @param realmName
	 * @param resourceName
	 * @return
	 */
	private RealmType getRealm(String realmName, String resourceName){
		// Both realm names and aliases are keys, so either one resolves here.
		RealmType res = this.realms.get(realmName);
		if (res == null){
			String referencedBy = resourceName == null ? "" : " referenced by the resource '" + resourceName + "'";
			// In MessageFormat, the doubled single quotes print as literal quotes around the realm
			// name.
			throw new RuntimeException(MessageFormat.format("The realm ''{0}''{1} is not defined in {2}.", 
					realmName, referencedBy, "authenticationConfig.xml"));
		}
		return res;
	}
	
	/**
	 * Gets loginModule and verifies that it exists
	 * 
	 * @param realmType
	 * @return
	 */
	private LoginModuleType getLoginModule(RealmType realmType){
		String loginModule = realmType.getLoginModule();
		LoginModuleType loginModuleType = this.loginModules.get(loginModule);
		if (loginModuleType == null){
			throw new RuntimeException(MessageFormat.format("The login module ''{0}'' referenced by realm ''{1}'' is not defined in {2}.", 
					loginModule, realmType.getName(), "authenticationConfig.xml"));
		}
		return loginModuleType;
	}

	/**
	 * @return the staticResources
	 */
	public List<ProtectedResource> getStaticResources() {
		// Returns the service's own list, which is null if initialization has not run.
		return staticResources;
	}
	
	/**
	 * Check whether auditing is enabled or not for an specific login module
	 */
	public boolean isAuditingRequired (String loginModuleName){
		LoginModuleType loginModule = this.loginModules.get(loginModuleName);
		
		
		// An unknown module name throws instead of returning false.
		if (loginModule == null) {
			throw new RuntimeException("Login Module " + loginModuleName  + " is not recognized");
		}
		
		return loginModule.isAudit();
		
		
	}

	Set<String> getRealmKeys() {
		// The live key set, which includes realm aliases as well as names.
		return this.realms.keySet();
	}
	
	/**
	 * Aliases count as existing realms.
	 */
	public boolean isExistingRealm(String realmName) {
		return this.realms.containsKey(realmName);
	}
	
	public SecurityTestArray getSecurityTest(String securityTestName) {
		if(securityTestName == null)
			throw new IllegalArgumentException("required security test name cannot be null");

		// An unknown name returns null rather than throwing.
		return securityTests.get(securityTestName);
	}
	
	public SecurityTestArray getDefaultWebConfiguration() {
		return securityTests.get(DEFAULT_WEB_CONFIG_NAME);
	}
	
	public SecurityTestArray getDefaultMobileConfiguration() {
		return securityTests.get(DEFAULT_MOBILE_CONFIG_NAME);
	}
	
	public SecurityTestArray getDefaultMobileConfiguration4Android_IOS(){
		return securityTests.get(DEFAULT_MOBILE_CONFIG_4ANDR_IOS_NAME);
	}
	
	/**
	 * Returns false for an unknown suite, and true only when some entry is named after the default
	 * authenticity realm.
	 */
	public boolean includesAuthenticityTest(String securityTestSuite) {
		SecurityTestArray allTests = getSecurityTest(securityTestSuite);

		if (allTests != null) {
			for (SecurityEntry currentSecurityTest : allTests) {
				String usedClass = currentSecurityTest.getName();
				if (usedClass.equals(DEFAULT_AUTHENTICITY_REALM)) {
					return true;
				}
			}
		}
		return false;
	}

	public String getDeviceLoginModuleForSso(String ssoLoginModule) {
		LoginModuleType loginModule =  this.loginModules.get(ssoLoginModule);
		// Returns null for an unknown module, and also for a module that no SSO mobile test has
		// assigned a device login module to.
		return loginModule == null? null: loginModule.getSsoDeviceLoginModule();
	}

	/**
	 * Returns true if the realm is used as user realm in one of the security tests 
	 * @param realmName
	 * @return
	 */
	public boolean isUserRealm(String realmName) {
		// search all securityTests for one whose user realm is this realm
		for(SecurityTestArray securityTestArray: securityTests.values()){
			// Checks every registered security test, the defaults included.
			if (securityTestArray.getUserRealm() != null && securityTestArray.getUserRealm().equals(realmName)){
				return true;
			}
		}
		return false;
	}

}
