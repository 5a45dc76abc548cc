package com.ralsalor.integration.notification.mpns;

import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.common.util.HttpUtil;
import com.ralsalor.integration.notification.Mediator;
import com.ralsalor.integration.notification.MediatorType;
import com.ralsalor.integration.notification.Notification;
import com.ralsalor.integration.notification.ServiceSemaphore;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.HttpClient;

/**
 * <p>
 * The Microsoft Push Notification Service (MPNS) mediator.
 * </p>
 * <p>
 * Each registered application gets its own {@link MPNSSender}. Notifications are split into their MPNS messages and
 * each message is sent through the sender of its application.
 * </p>
 * <p>
 * The {@link ServiceSemaphore} throttles the flow of messages based on the timeouts requested by the senders.
 * </p>
 */
public class MPNSMediator extends Mediator {
    /**
     * Logger services.
     */
    private static final RalsalorServerLogger logger = new RalsalorServerLogger(MPNSMediator.class, RalsalorLogger.MessagesBundles.CORE);

    /** Initial send timeout is one minute. */
    private static final int INITIAL_SERVICE_TIMEOUT_SEC = 60;

    /** Consecutive timeout wait limit is one day. */
    private static final int MAX_WAIT_SERVICE_SEC = 86400;

    /**
     * Thread count passed to the base mediator and to the HTTP client.
     */
    private static final int NUM_THREADS = 10;

    //------------------------------------------------------------------------------------------------

    /**
     * The current service timeout, in seconds.
     */
    private int serviceTimeoutSec = INITIAL_SERVICE_TIMEOUT_SEC;

    /**
     * The MPNS send timeout semaphore.
     */
    private final ServiceSemaphore serviceSemaphore = new ServiceSemaphore(MAX_WAIT_SERVICE_SEC);

    /**
     * Destination application senders, keyed by application id.
     */
    final private Map<String, MPNSSender> senders = new HashMap<String, MPNSSender>();

    //------------------------------------------------------------------------------------------------

    /**
     * Shared by all senders for the HTTP requests to MPNS.
     */
    private final HttpClient httpClient;

    /**
     * Constructor.
     */
    public MPNSMediator() {
        // The same thread count sizes the HTTP client's connection pool, so each worker thread can
        // hold a connection to MPNS at once.
        super(MediatorType.Microsoft, false, NUM_THREADS);
        httpClient = HttpUtil.createHttpClient(NUM_THREADS, "netscape", true);
    }

    /**
     * MPNS needs no application credentials, so the given string is returned unchanged.
     *
     * @return the given string
     */
    @Override
    public Object createApplicationData(String dummyStr) {
        return dummyStr;
    }

    /**
     * Creates a sender for the application if it has none yet.
     *
     *  @param applicationId the application unique identifier.
     */
    @Override
    synchronized protected void registerApplication(String applicationId, Object credentials) {
        // Registering an existing application keeps its current sender; the credentials are
        // ignored.
        MPNSSender sender = senders.get(applicationId);
        if (sender == null) {
            sender = new MPNSSender(this);
            senders.put(applicationId, sender);
        }
    }

    /**
     * The method is used to remove the destination application sender.
     *
     * @param applicationId the destination application id. <code>null</code> is possible.
     */
    @Override
    synchronized public void unregisterApplication(String applicationId) {
        // A null id skips the sender lookup but is still passed on to the base class.
        if (applicationId != null) {
            MPNSSender sender = senders.get(applicationId);
            if (sender != null) {
                senders.remove(applicationId);
                // The sender is removed from the map before it is destroyed, so new lookups cannot
                // obtain it.
                sender.destroy();
            }
        }
        // The base class is told in every case, even when this mediator had no sender for the id.
        super.unregisterApplication(applicationId);
    }

    //------------------------------------------------------------------------------------------------

    /**
     * No maintenance is done by this mediator.
     */
    @Override
    public void maintain() {
    }

    /**
     * Sends every MPNS message of the notification, unless the mediator runs in simulation mode.
     */
    @Override
    public void sendNotification(Notification notification) {
        if (isSimulationMode()) {
            logger.info("sendNotification", "logger.skipPushNotification", notification);
            return;
        }
        // The cast holds only because this mediator is reached through MPNSNotification.submit;
        // any other notification type here throws ClassCastException.
        for (MPNSMessage message: ((MPNSNotification)notification).getMessages()) {
            // Passing true makes every message wait until its sender reports it clear before it is
            // sent.
            this.sendOrWait(message, true);
        }
    }

    /**
     * Sends the message through the sender of its application, retrying while the sender asks for it. A result of
     * -1 ends the attempt and resets the service timeout, 0 doubles the service timeout and retries, and any other
     * value is used as the new service timeout before retrying.
     *
     * @param message the message to send.
     * @param checkSender whether the sender must be clear for the message before sending.
     */
    void sendOrWait(MPNSMessage message, boolean checkSender) {
        // The map read is not synchronized, while registration and unregistration are; a sender
        // removed concurrently may still be used for this message.
        MPNSSender sender = senders.get(message.applicationId());
        if (sender != null) {
            boolean tryAgain = true;
            // Only a result of -1 or a sender that is not clear ends the loop; while the semaphore
            // refuses to send, canSend waits before each new check.
            while (tryAgain) {
                if (serviceSemaphore.canSend()) {
                    if (!checkSender || sender.isClear(message)) {
                        int requestedTimeout = sender.sendAndVerify(httpClient, message);
                        switch (requestedTimeout) {
                            case -1:
                                // A -1 result means this attempt is finished, so the backoff
                                // starts again from one minute for the next message.
                                serviceTimeoutSec = INITIAL_SERVICE_TIMEOUT_SEC;
                                tryAgain = false;
                                break;
                            case 0:
                                // Doubling backoff, for example 60, 120, 240 seconds; repeated
                                // zero results overflow the int after about 25 doublings, and the
                                // one-day limit lies only in the semaphore.
                                serviceTimeoutSec *= 2;
                                serviceSemaphore.setTimeout(serviceTimeoutSec);
                                break;
                            default:
                                // The sender's requested timeout replaces the doubled value, so
                                // the next zero result doubles from this number.
                                serviceTimeoutSec = requestedTimeout;
                                serviceSemaphore.setTimeout(serviceTimeoutSec);
                        }
                        // After a timeout request the same message is retried once the semaphore
                        // allows sending again.
                        continue;
                    }
                    // The sender is not clear for this message, so it is dropped without retry.
                    tryAgain = false;
                }
            }
        } else {
            // No sender means registerApplication was never called for this id, or the application
            // was already unregistered.
            logger.warn("sendOrWait", "logger.mpnsNotRegistered", message.applicationId());
        }
    }

    /**
     * Deletes the device subscription of an expired PNS URI.
     *
     * @param uri the expired PNS URI
     */
    void expiredSubscription(String uri) {
        // Logged under the name "sendAndVerify" because that is where expired URIs are found.
        logger.debug("sendAndVerify", "Dropping expired subscription " + uri);
        deleteDeviceSubscriptionByToken(uri);
    }
}
