/*
 * Routes notifications to a set of mediators keyed by MediatorType and keeps each mediator's
 * registered applications in step with the NotificationDAO. The DAO and the mediators are injected
 * through setters, and init must run after both are set, because it reads the stored applications
 * of each mediator type and hands them to that mediator. registerApplication and
 * unregisterApplication change the stored record first and then the live mediator.
 * sendNotification hands the whole mediator map to the notification's submit. One instance is
 * looked up from the bean factory under BEAN_ID.
 */
package com.ralsalor.integration.notification;

import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.core.util.RssBrokerUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.BeansException;

/**
 * Delivers notifications through the registered mediators.
 */
public class Dispatcher {

    public static final String BEAN_ID = "notificationDispatcher";
    
    private static final RalsalorServerLogger logger = new RalsalorServerLogger(Dispatcher.class, RalsalorLogger.MessagesBundles.CORE);

    /* Normally false; set through setSimulationMode. */
    static boolean simulationMode = false;

    /**
     * Returns null rather than throwing when the bean factory has no bean under BEAN_ID, so
     * callers must cope with a null dispatcher.
     */
    public static Dispatcher getInstance() {
        try {
            return (Dispatcher) RssBrokerUtils.getBeanFactory().getBean(
                BEAN_ID);
        } catch (BeansException e) {
            logger.warnNoExternalization("getInstance", "No notification dispatcher found. This should only happen in unit tests.");
            return null;
        }
    }

    private NotificationDAO dao;
    /**
     * Holds one mediator per type; setMediators fills it and every other method reads it.
     */
    private final Map<MediatorType, Mediator> mediators = new HashMap<MediatorType, Mediator>();

    public void setNotificationDAO(NotificationDAO dao) {
        this.dao = dao;
    }

    /**
     * Keys each mediator by its type field, so when two mediators share a type the later one in
     * the list replaces the earlier.
     */
    public void setMediators(List<Mediator> mediators) {
        for (Mediator mediator : mediators) {
            this.mediators.put(mediator.type, mediator);
        }
    }

    /**
     * Writes the static field, so the mode is shared by every Dispatcher loaded by the same class
     * loader instead of being kept per instance.
     */
    public void setSimulationMode(boolean simulationMode) {
        Dispatcher.simulationMode = simulationMode;
    }
    
    public void init() {
        for (Map.Entry<MediatorType, Mediator> entry : mediators.entrySet()) {
            MediatorType type = entry.getKey();

            List<RegisteredApplication> apps = dao.getRegisteredApplications(type);

            for (RegisteredApplication app : apps) {
                // A failure for one application is logged and skipped, so the remaining
                // applications and mediator types are still registered.
                try {
                    entry.getValue().registerApplication(app);
                } catch (Throwable e) {
                    logger.errorNoExternalization("init", "Failed to register application '" + app.getApplicationId() + "' for mediator '" + type +
                                    "'. The notifications will not be delivered to that application:" + e.getMessage());
                }
            }
        }
    }

    public void sendNotification(Notification notification) {
        notification.submit(mediators);
    }

    public void registerApplication(MediatorType type, String applicationId, String applicationDataStr, boolean updateDB) {

        Mediator mediator = mediators.get(type);

        if (mediator != null) {

            List<RegisteredApplication> registeredApplications = dao.getRegisteredApplications(applicationId, type);
            
            RegisteredApplication registeredApplication = null;
            // Keeps the last entry the DAO returns for this id and type; with an empty list it
            // stays null.
            for(RegisteredApplication registeredApp : registeredApplications){
                registeredApplication = registeredApp;
            }
            // With updateDB the mediator turns the data string into its own data, which is stored
            // on a new record or on the existing one; without it, only a record already in the DB
            // can be registered.
            if (updateDB) {
                Object applicationData = mediator.createApplicationData(applicationDataStr);
                if (registeredApplication == null) {
                    registeredApplication = new RegisteredApplication(applicationId, type, applicationData, true);
                } else {
                    registeredApplication.setData(applicationData);
                }
                dao.saveRegisteredApplication(registeredApplication);
            }

            // Null is only possible here when updateDB is false and nothing is stored, in which
            // case the mediator is left unchanged.
            if (registeredApplication != null) {
                mediator.registerApplication(registeredApplication);
            } else {
                logger.warnNoExternalization("registerApplication", "Expected mediator data for application id " + applicationId + " to exist in DB, but it wasn't found.");
            }

        } else {
            logger.warnNoExternalization("registerApplication", "Can't register application '" + applicationId + "' with push mediator '" + type +
                            "' because the mediator doesn't exist. The notifications will not be delivered.");
        }
    }

    public void unregisterApplication(MediatorType type, String applicationId) {

        Mediator mediator = mediators.get(type);

        if (mediator != null) {
            // The stored record is removed before the mediator drops the application.
            dao.deleteRegisteredApplication(applicationId, type);

            mediator.unregisterApplication(applicationId);

        } else {
            logger.warnNoExternalization("unregisterApplication", "Can't unregister application '" + applicationId + "' for push mediator '" + type +
                            "' because the mediator doesn't exist.");
        }
    }

    public void maintain() {
        for (Mediator mediator : mediators.values()) {
            mediator.maintain();
        }
    }

    /**
     * Returns the internal map itself, so a caller that changes it changes which mediators the
     * dispatcher uses.
     */
    public Map<MediatorType, Mediator> dispatcherMediators(){
    	return mediators;
    }
}
