/*
 * Bridges the application-wide event bus to a ZK event queue. The constructor registers the object
 * with the bus, and each String posted there is republished to the queue as a
 * user-notification-event whose data is that string. The queue arrives later through the setter,
 * which keeps only the first one given.
 */
package com.ixleria.core.events;

import com.google.common.eventbus.Subscribe;
import com.ixleria.server.IxleriaEventBus;

import org.apache.log4j.Logger;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventQueue;

public class IxleriaUserNotificationSubscriber {

    private Logger logger = Logger.getLogger(IxleriaUserNotificationSubscriber.class);
    private EventQueue<Event> userNotificationQueue;

    public IxleriaUserNotificationSubscriber() {
        logger.debug("Registering the Ixleria User Notification object to IxleriaEventBus");
        IxleriaEventBus.getInstance().registerSubscriber(this);
    }

    @Subscribe
    public void userNotificationSubscriptionHandler(String userNotification) {
        logger.debug("Received published event : " + userNotification);
        try {
            // Until setUserNotificationQueue has run the field is null, so publishing throws and
            // the catch below only logs the message.
            userNotificationQueue.publish(new Event("user-notification-event", null, userNotification));
        } catch (Exception e) {
            logger.error("Error publishing the event with message : " + userNotification , e);
        }
    }

    public void setUserNotificationQueue(EventQueue<Event> queue){
        // Only the first queue is kept; later calls are logged and ignored, and a null argument
        // throws at toString in either branch.
        if(userNotificationQueue == null){
            logger.debug("The user notification queue has not been set. Setting it to : " + queue.toString());
            this.userNotificationQueue = queue;
        }else{
            logger.debug("The user notification queue has already been set. Cannot set it to :" + queue.toString());
        }
    }

}
