/*
 * Represents one adapter event source, built from a script options object, and manages user and
 * device subscriptions to it inside transactions. The constructor reads the callback names, checks
 * or defaults the security test, and reads optional poll settings; startNotifications then
 * schedules polling only when a poll callback was given. subscribe and unsubscribe change
 * UserSubscription and DeviceSubscription records through the NotificationDAO and call the
 * adapter's script callbacks at each change, and a failed callback marks the transaction for
 * rollback. Callbacks and the poll procedure both run through the data access service with this
 * source's adapter.
 */
package com.ralsalor.integration.notification;

import com.ibm.json.java.JSONObject;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.console.application.Services;
import com.ralsalor.core.auth.api.ProtectedResource;
import com.ralsalor.core.auth.impl.ClientData;
import com.ralsalor.core.auth.impl.LoginConfigurationService;
import com.ralsalor.core.auth.impl.SecurityEntry;
import com.ralsalor.core.auth.impl.SecurityTestArray;
import com.ralsalor.core.persistence.PersistentAction;
import com.ralsalor.core.persistence.PersistentEntity;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.core.util.TransactionPropagation;
import com.ralsalor.integration.js.JavaScriptProcedureInvoker;
import com.ralsalor.integration.model.Adapter;
import com.ralsalor.integration.model.InvocationContext;
import com.ralsalor.integration.services.impl.DataAccessServiceImpl;
import com.ralsalor.server.integration.api.EventSourceQName;
import com.ralsalor.server.integration.api.InvocationResult;
import com.ralsalor.server.integration.api.JSObjectConverter;
import com.ralsalor.server.util.JSONUtils;

import java.io.IOException;
import java.io.Serializable;
import java.security.PrivilegedAction;
import java.util.List;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class EventSource implements Serializable {

    private static final long serialVersionUID = 577810307166952171L;
    private static final RalsalorServerLogger logger = new RalsalorServerLogger(EventSource.class, RalsalorLogger.MessagesBundles.CORE);

    /**
     * Matched case-insensitively in unsubscribe, where it selects the SMS lookup by device.
     */
    private static final String TRANSPORT_SMS = "SMS";

    private final Adapter adapter;
    private final String name;

    /**
     * Names of adapter script functions; each is optional, and when one is null the matching step
     * runs without a callback.
     */
    private final String onUserSubscribe;
    private final String onDeviceSubscribe;
    private final String onUserUnsubscribe;
    private final String onDeviceUnsubscribe;
    private final String onUserChange;
    /**
     * Not final because the constructor falls back to the default mobile configuration when the
     * options name no test.
     */
    private String securityTestName;
    /**
     * Built on the first call to getProtectedResource and reused afterwards.
     */
    private ProtectedResource protectedResource;

    /**
     * A null onPoll means no polling, and pollInterval then stays 0 and is never used.
     */
    private String onPoll;
    private int pollInterval;

    /**
     * Transient, so a deserialized event source has no task, and stopNotifications does nothing
     * until startNotifications runs again.
     */
    private transient PollNotificationsTask notificationTask;
    private static final String SECURITY_TEST_KEY = "securityTest";
    /**
     * The enum constant's name, used as the platform of SMS device subscriptions and to pick them
     * out in removeSMSSubscription.
     */
    private static final String SMS_PLATFORM = MediatorType.SMS.name();

    public EventSource(Adapter adapter, Scriptable options) {
        this.adapter = adapter;
        name = (String) JSONUtils.getValue(options, "name", false);

        // The name is the only required option; every callback may be absent.
        if (name == null) {
            throw new RuntimeException("Event source name not defined");
        }

        onUserSubscribe = (String) JSONUtils.getValue(options, "onUserSubscribe", false);
        onUserUnsubscribe = (String) JSONUtils.getValue(options, "onUserUnsubscribe", false);
        onDeviceSubscribe = (String) JSONUtils.getValue(options, "onDeviceSubscribe", false);
        onDeviceUnsubscribe = (String) JSONUtils.getValue(options, "onDeviceUnsubscribe", false);
        onUserChange = (String) JSONUtils.getValue(options, "onUserChange", false);
        securityTestName = (String) JSONUtils.getValue(options, SECURITY_TEST_KEY, false);
        
        /*
         * A custom security test must include both user and device authentication.
         */
        boolean hasDeviceRealm = false;
        boolean hasUserRealm = false;
        // Each entry of the named test is scanned and entries of other types are ignored; a test
        // that lacks either a device check or a user check is rejected.
        if (securityTestName != null) {
	        SecurityTestArray allTests = Services.getLoginService().getSecurityTest(securityTestName);
	        for (SecurityEntry entry : allTests) {
	        	switch(entry.getType()) {
		        	case DEVICE_AUTH:
		        		hasDeviceRealm = true;
		        		break;
		        	case USER_AUTH:
		        		hasUserRealm = true;
		        		break;
		        	default:
		        		break;
	        	}
	        }
	        if (!hasDeviceRealm || !hasUserRealm) {
	        	throw new RuntimeException("EventSource security configuration " + securityTestName + " must include both user and device authentication");
	        }
        } else {
        	// With no test in the options, the default mobile configuration name is used, and it
        	// is not scanned for both realms.
        	securityTestName = LoginConfigurationService.DEFAULT_MOBILE_CONFIG_4ANDR_IOS_NAME;
        }
        
        // The poll block is optional, but once present both onPoll and interval are required.
        Scriptable poll = (Scriptable) JSONUtils.getValue(options, "poll", false);

        if (poll != null) {
            onPoll = (String) JSONUtils.getValue(poll, "onPoll", false);

            if (onPoll == null) {
                throw new RuntimeException("onPoll callback not defined in event source " + getQName().getCanonicalName());
            }

            Number interval = (Number) JSONUtils.getValue(poll, "interval", false);

            if (interval == null) {
                throw new RuntimeException("poll interval not defined in event source " + getQName().getCanonicalName());
            }

            // A fractional interval is truncated, so 2.7 becomes 2.
            pollInterval = interval.intValue();
        }

    }

    public String getName() {
        return name;
    }

    /**
     * A new name object is built on each call from the adapter name and this source's name.
     */
    public EventSourceQName getQName() {
        return new EventSourceQName(adapter.getName(), name);
    }

    public Adapter getAdapter() {
        return adapter;
    }

    /**
     * Each call registers a new task and replaces the stored reference, so stopNotifications
     * reaches only the latest task.
     */
    public void startNotifications() {
        if (onPoll != null) {
            notificationTask = new PollNotificationsTask(this, pollInterval);
            notificationTask.registerTask();
        }
    }

    public void stopNotifications() {
        if (notificationTask != null) {
            notificationTask.unregisterTask();
        }
    }

    /**
     * Runs in a transaction, joining an existing one if present. The order matters: other users'
     * subscriptions on this device are removed first, then the user subscription is obtained, then
     * the device subscription is added or updated. Any callback that returns failure ends the
     * attempt early with its result, and the transaction is rolled back.
     */
    public InvocationResult subscribe(final String deviceId, final String userId, final String applicationId, final String alias, final String token, final String options, final String phoneNumber) {
        return RssBrokerUtils.doInTransaction(TransactionPropagation.REQUIRED, new PersistentAction<InvocationResult>(2, new PersistentEntity[0]) {

            @Override
            protected InvocationResult attempt(PersistentEntity... entities) {

                JSONObject jsonOptions;

                try {
                    // A malformed options string ends the attempt with a runtime exception that
                    // wraps the parse error.
                    jsonOptions = JSONObject.parse(options);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }

                // The device check comes after parsing, so bad options fail first even when the
                // device id is also missing.
                if (deviceId == null) {
                    throw new RuntimeException("Client device ID is unknown on the session. Subscribe request failed.");
                }

                InvocationResult result = new InvocationResult();

                NotificationDAO dao = getDAO();

                
                
                // Subscriptions held by other users for the same application and device; they are
                // removed below so that the device ends up subscribed only for this user.
                List<UserSubscription> usedBy = dao.findOtherUserSubscription(userId, applicationId, deviceId);

                if (!usedBy.isEmpty()) {
                    // onUserChange receives the parsed options, and if it fails the method returns
                    // before anything is removed.
                    if (onUserChange != null) {
                        result = invokeClientCallback(onUserChange, JSObjectConverter.jsonToScriptable(jsonOptions));
                        if (!result.isSuccess()) {
                            return result;
                        }
                    }
                    
                    // With a phone number the earlier users lose their SMS subscription on this
                    // device, otherwise their regular one; the results of these unsubscribe calls
                    // are not checked.
                    if(phoneNumber == null){
                    for (UserSubscription userSubscription : usedBy) {
                        userSubscription.getEventSource().unsubscribe(userSubscription, deviceId, null);
                    }
                    }else{
                    	for (UserSubscription userSubscription : usedBy) {
                            userSubscription.getEventSource().unsubscribe(userSubscription, deviceId, TRANSPORT_SMS);
                        }
                    }
                
                }
                
                // Passes true, unlike the public unsubscribe, which passes false and then checks
                // for null.
                UserSubscription userSubscription = dao.getOrCreateUserSubscription(userId, getQName(), true);
                
                // An empty user subscription, such as one with no devices yet, triggers
                // onUserSubscribe before any device is added.
                if (userSubscription.isEmpty() && onUserSubscribe != null) {
                    result = invokeClientCallback(onUserSubscribe, userSubscription.asScriptable());
                    if (!result.isSuccess()) {
                        return result;
                    }
                }
                
                // SMS path: the phone number is stored in the token slot with platform SMS, and an
                // existing entry is updated only when its stored number differs from the given
                // one.
                if(phoneNumber != null){
                	DeviceSubscription deviceSubscription = userSubscription.getDeviceSubscriptionForSMS(deviceId, applicationId);
                	if (deviceSubscription == null) {
                        deviceSubscription = new DeviceSubscription(applicationId, SMS_PLATFORM, deviceId, phoneNumber, options, alias);
                        userSubscription.addDeviceSubscription(deviceSubscription);
                        deviceSubscription.setParent(userSubscription);
                        // The device is saved before onDeviceSubscribe runs, so if that callback
                        // fails, only the rollback undoes the save.
                        dao.saveDeviceSubscription(deviceSubscription);
    
                        if (onDeviceSubscribe != null) {
                            result = invokeClientCallback(onDeviceSubscribe, userSubscription.asScriptable(), JSObjectConverter.jsonToScriptable(deviceSubscription.asJSON()));
                            if (!result.isSuccess()) {
                                return result;
                            }
                        }
                    } else if (!deviceSubscription.getToken().equals(phoneNumber)) {
                        deviceSubscription.update(phoneNumber, alias, options);
                    }
                }else{
                	// Regular path: the platform comes from the client's user agent, and an
                	// existing entry is always updated with the new token, alias and options.
                	DeviceSubscription deviceSubscription = userSubscription.getDeviceSubscription(deviceId, applicationId);
	                if (deviceSubscription == null) {
	                    deviceSubscription = new DeviceSubscription(applicationId, ClientData.getInstance().getUserAgent(), deviceId, token, options, alias);
	                    userSubscription.addDeviceSubscription(deviceSubscription);
	                    deviceSubscription.setParent(userSubscription);
	                    dao.saveDeviceSubscription(deviceSubscription);
	
	                    if (onDeviceSubscribe != null) {
	                        result = invokeClientCallback(onDeviceSubscribe, userSubscription.asScriptable(), JSObjectConverter.jsonToScriptable(deviceSubscription.asJSON()));
	                        if (!result.isSuccess()) {
	                            return result;
	                        }
	                    }
	                } else {
	                    deviceSubscription.update(token, alias, options);
	                }
                }
                // This is the result of the last callback that ran, or the fresh result when no
                // callback ran.
                return result;
            }

            // Turns a failed result into a rollback of the whole transaction, including an outer
            // one that REQUIRED joined.
            @Override
            public InvocationResult run() {
                return rollbackOnFailure(super.run());
            }
        });

    }

    public InvocationResult unsubscribe(final String deviceId, final String userId, final String transport) {
        return RssBrokerUtils.doInTransaction(TransactionPropagation.REQUIRED, new PrivilegedAction<InvocationResult>() {
            @Override
            public InvocationResult run() {
                if (deviceId == null) {
                    throw new RuntimeException("Client device ID is unknown on the session. Unsubscribe request failed.");
                }

                // Passing false means a missing user subscription comes back as null here instead
                // of a new record.
                UserSubscription userSubscription = getDAO().getOrCreateUserSubscription(userId, getQName(), false);

                if (userSubscription != null) {
                    return rollbackOnFailure(unsubscribe(userSubscription, deviceId, transport));
                }
                
                // This failure path does not go through rollbackOnFailure, so the transaction is
                // not marked for rollback.
                InvocationResult returnVal = new InvocationResult();
                returnVal.addErrorMessage("No user subscription found for "+userId);
                returnVal.setSuccess(false);
                return returnVal;
            }
        });

    }

    /**
     * A callback that failed rolls the transaction back, so the subscriptions stay as they were.
     */
    private static InvocationResult rollbackOnFailure(InvocationResult result) {
        if (!result.isSuccess()) {
            RssBrokerUtils.setRollbackOnly();
        }
        return result;
    }

    /**
     * Shared by the public unsubscribe and by subscribe when it evicts other users; it opens no
     * transaction of its own.
     */
    InvocationResult unsubscribe(UserSubscription userSubscription, String deviceId, String transport) {
        DeviceSubscription deviceSubscription = null;
        // "sms" in any letter case selects the SMS lookup; null or any other transport selects the
        // regular one.
        if(transport != null && transport.equalsIgnoreCase("SMS")){
        	deviceSubscription = userSubscription.deleteDeviceSubscriptionForSMS(deviceId);
        }else{
        	deviceSubscription = userSubscription.deleteDeviceSubscription(deviceId);
        }

        InvocationResult result = new InvocationResult();
        // No matching device gives an empty result without any callback or DB delete.
        if(deviceSubscription == null){
        	return result;
        }
        // The callback sees the device before the DB delete, and a failure returns before that
        // delete, although the in-memory removal above has already happened.
        if (onDeviceUnsubscribe != null) {
            result = invokeClientCallback(onDeviceUnsubscribe, userSubscription.asScriptable(), JSObjectConverter.jsonToScriptable(deviceSubscription.asJSON()));
            if (!result.isSuccess()) {
                return result;
            }
        }

        getDAO().deleteDeviceSubscription(deviceSubscription);

        // Removing the last device also deletes the user subscription; onUserUnsubscribe then runs
        // and its result is returned.
        if (userSubscription.isEmpty()) {
            getDAO().deleteUserSubscription(userSubscription);
            if (onUserUnsubscribe != null) {
                result = invokeClientCallback(onUserUnsubscribe, userSubscription.asScriptable());
            }
        }

        return result;
    }
    
    /**
     * Looks up device subscriptions by token alone, not by this event source, and runs no
     * callbacks. Each removed subscription adds its number as an info message, so a number held by
     * two SMS subscriptions appears twice, and the result is never marked failed here.
     */
    public InvocationResult removeSMSSubscription(final List<String> phoneNumbers){
    	return RssBrokerUtils.doInTransaction(TransactionPropagation.REQUIRED, new PrivilegedAction<InvocationResult>() {
            @Override
            public InvocationResult run() {
                InvocationResult result = new InvocationResult();
                NotificationDAO dao = getDAO();
                for (String phoneNumber : phoneNumbers) {
                	List<DeviceSubscription> deviceSubscriptions = dao.findDeviceSubscriptionsByToken(phoneNumber);
                	for (DeviceSubscription deviceSubscription : deviceSubscriptions) {
	                	// Non-SMS subscriptions whose token happens to equal the number are left
	                	// alone.
	                	if (deviceSubscription.getPlatform().equals(SMS_PLATFORM)) {
		                	UserSubscription userSubscription = deviceSubscription.getParent();
		                	if (userSubscription != null) {
		                        userSubscription.deleteDeviceSubscriptionForSMS(deviceSubscription.getDevice());
		                	}
		                    getDAO().deleteDeviceSubscription(deviceSubscription);
		                    result.addInfoMessage(phoneNumber);
		                    if(userSubscription != null && userSubscription.isEmpty()){
		                    	getDAO().deleteUserSubscription(userSubscription);
		                    }
	                	}
                	}
                }
                return result;
            }
		});
    }

    void poll() {
        if (onPoll != null) {
            // The thread id serves as the request id; the invocation context is bound to this
            // thread and released in finally even when the procedure throws.
            long requestId = Thread.currentThread().getId();

            InvocationContext.useCurrentThread(adapter.getConnectionManager(), requestId, true);

            try{
                InvocationResult result  = invokeProcedure(onPoll, null, requestId);
                
                // A failure is only logged at debug level; messages "a" and "b" become "a; b; "
                // followed by the failure.
                if(!result.isSuccess()){
                	String text = "";
                	for(String msg : result.getErrorMessages()){
                		text+= msg+"; ";
                	}
                	logger.debug("poll", "Polling of event source " + name + " failed: "+text+ result.getFailure());
                }
            } finally {
                InvocationContext.useCurrentThread(adapter.getConnectionManager(), requestId, false);
            }
        }
    }

    /**
     * Places the arguments at indexes 0 to n-1 of a CallbackParam object, so onDeviceSubscribe
     * gets the user subscription at 0 and the device JSON at 1; no request id is passed.
     */
    private InvocationResult invokeClientCallback(String functionName, Scriptable... param) {

        Scriptable scriptableParam = new ScriptableObject() {
            private static final long serialVersionUID = 1096205492750818602L;

            @Override
            public String getClassName() {
                return "CallbackParam";
            }
        };

        for(int i = 0; i < param.length; i++){
            scriptableParam.put(i, scriptableParam, param[i]);
        }

        return invokeProcedure(functionName, scriptableParam, null);
    }

    private InvocationResult invokeProcedure(String functionName, Scriptable scriptableParam, Long requestId) {

        // Looked up on each call and cast to the implementation class, which provides
        // invokeDynamicProcedure.
        DataAccessServiceImpl service = (DataAccessServiceImpl) RssBrokerUtils.getBeanFactory().getBean("dataAccessService");

        return service.invokeDynamicProcedure(functionName,
                        adapter,
                        requestId,
                        new JavaScriptProcedureInvoker(adapter, functionName),
                        scriptableParam);

    }

    /**
     * Fetched from the bean factory on each call, so the static helper and the transaction
     * callbacks need no stored DAO.
     */
    private static NotificationDAO getDAO() {
        return (NotificationDAO) RssBrokerUtils.getBeanFactory().getBean("notificationDAO");
    }

    /**
     * Counted by the DAO for this source's qualified name.
     */
    public int getNumberOfSubscribedUsers() {
        return getDAO().getNumberOfSubscribedUsersForEventSource(getQName()); 
    }

	/**
	 * @return Protected resource required for this event source.
	 */
	public ProtectedResource getProtectedResource() {
		// Built once, named "eventSource:" followed by the qualified name, with the security test
		// settled in the constructor.
		if (protectedResource == null) {
			protectedResource =  ProtectedResource.createStaticProtectedResource("eventSource:" + getQName(), securityTestName, null, Services.getLoginService());
		}
		return protectedResource;
	}    
}
