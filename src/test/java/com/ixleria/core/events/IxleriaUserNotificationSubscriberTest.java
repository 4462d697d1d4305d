/*
 * Checks that a subscriber forwards event-bus messages to the ZK event queue it was given first.
 * The second setUserNotificationQueue call must not take effect. A per-user credentials message
 * published on IxleriaEventBus and the all-users logout notification from CoreWebUtil must both
 * arrive, in that order, as user-notification-event events carrying the message text.
 */
package com.ixleria.core.events;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;

import com.ixleria.server.IxleriaEventBus;
import com.ixleria.server.web.CoreWebUtil;

import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventQueue;

public class IxleriaUserNotificationSubscriberTest {

    @SuppressWarnings("unchecked")
    @Test
    public void busMessagesReachTheFirstQueueSet() {
        EventQueue<Event> queue = mock(EventQueue.class);
        EventQueue<Event> later = mock(EventQueue.class);
        IxleriaUserNotificationSubscriber subscriber = new IxleriaUserNotificationSubscriber();
        subscriber.setUserNotificationQueue(queue);
        // later is verified below to receive nothing, so this second call must not replace queue.
        subscriber.setUserNotificationQueue(later);

        IxleriaEventBus.getInstance().publish("ixleria-cwf-credentials-expired-for-user:ejm");
        CoreWebUtil.sendLogoutNotificationForAllUsers();

        ArgumentCaptor<Event> events = ArgumentCaptor.forClass(Event.class);
        // times(2) with the captor records both publishes in order: index 0 is the bus message,
        // index 1 the logout notification, and getValue is the last one.
        verify(queue, org.mockito.Mockito.times(2)).publish(events.capture());
        assertEquals("user-notification-event", events.getValue().getName());
        assertEquals("ixleria-cwf-credentials-expired-for-user:ejm", events.getAllValues().get(0).getData());
        assertEquals("ixleria-cwf-expire-credentials-for-all", events.getAllValues().get(1).getData());
        verifyNoInteractions(later);
    }
}
