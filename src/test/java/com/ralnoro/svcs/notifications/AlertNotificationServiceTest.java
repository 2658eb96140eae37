/*
 * Exercises the alert notification service through the context that NotificationsContext starts,
 * using one bean cast to its retrieval, delivery, types and holds interfaces. The tests share that
 * context and its data, so each works with its own recipients and keys. The first test walks a set
 * of notifications from creation through read flags to deletion. The others check type lookup,
 * failures on unknown keys, and how a hold expires.
 */
package com.ralnoro.svcs.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnoro.svcs.alerts.client.Alert;
import com.ralnoro.svcs.notifications.client.AlertNotification;
import com.ralnoro.svcs.notifications.client.AlertNotificationDeliveryServiceInterface;
import com.ralnoro.svcs.notifications.client.AlertNotificationHoldServiceInterface;
import com.ralnoro.svcs.notifications.client.AlertNotificationRetrievalServiceInterface;
import com.ralnoro.svcs.notifications.client.AlertNotificationTypesServiceInterface;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.dao.EmptyResultDataAccessException;

/**
 * The alert notification service through its real context: notifications, read flags, types and
 * holds.
 */
public class AlertNotificationServiceTest {
	private static NotificationsContext ctx;
	private static AlertNotificationRetrievalServiceInterface service;
	private static AlertNotificationDeliveryServiceInterface delivery;
	private static AlertNotificationTypesServiceInterface types;
	private static AlertNotificationHoldServiceInterface holds;

	@BeforeClass
	public static void start() throws Exception {
		ctx = new NotificationsContext();
		// One bean serves all four interfaces.
		Object bean = ctx.context.getBean("alertNotificationService");
		service = (AlertNotificationRetrievalServiceInterface) bean;
		delivery = (AlertNotificationDeliveryServiceInterface) bean;
		types = (AlertNotificationTypesServiceInterface) bean;
		holds = (AlertNotificationHoldServiceInterface) bean;
	}

	@AfterClass
	public static void stop() throws Exception {
		ctx.close();
	}

	/**
	 * Every notification built here has the same delivery type and event name; name may be null.
	 */
	private static AlertNotification notification(String user, short type, String name) {
		AlertNotification an = new AlertNotification();
		an.setRecipient(user);
		an.setType(type);
		an.setDeliveryType((short) 64);
		an.setEventName("report.ready");
		an.setName(name);
		return an;
	}

	@Test
	public void notificationsAreKeptReadAndDeletedPerUserAndType() {
		long a1 = service.create(notification("ann", (short) 1, "first"));
		long a2 = service.create(notification("ann", (short) 2, "second"));
		long b1 = service.create(notification("ben", (short) 1, null));

		assertEquals(2, service.getNotifications("ann").size());
		assertEquals(1, service.getNotifications("ann", (short) 2).size());
		assertEquals(a2, service.getNotifications("ann", (short) 2).get(0).getId());
		AlertNotification ben = service.getById(b1);
		assertEquals("ben", ben.getRecipient());
		// A notification saved with a null name reads back as <unspecified> followed by its event
		// name in parentheses.
		assertEquals("<unspecified> (report.ready)", ben.getName());
		assertTrue(service.exists(a1));

		delivery.markAsRead(a1);
		assertTrue(service.getById(a1).isRead());
		delivery.markAsUnread(a1);
		assertFalse(service.getById(a1).isRead());
		// markAsReadByUser flags all of that recipient's notifications and leaves other
		// recipients' untouched.
		delivery.markAsReadByUser("ann");
		assertTrue(service.getById(a1).isRead() && service.getById(a2).isRead());
		assertFalse(service.getById(b1).isRead());

		service.delete(a1);
		assertFalse(service.exists(a1));
		// a1 is already gone, so removing type 2 takes a2 and leaves the recipient with none.
		service.deleteByUserAndType("ann", (short) 2);
		assertTrue(service.getNotifications("ann").isEmpty());
		service.deleteByUser("ben");
		assertFalse(service.exists(b1));
	}

	@Test
	public void notificationTypesAreListed() {
		// The context's data is expected to hold three types, with type 2 named Workflow.
		assertEquals(3, types.getAlertNotificationTypes().size());
		assertEquals("Workflow", types.getAlertNotificationType((short) 2).getName());
	}

	@Test
	public void unknownTypeOrIdFails() {
		try {
			// An unknown type surfaces as EmptyResultDataAccessException, while deleting an
			// unknown id need only throw some RuntimeException.
			types.getAlertNotificationType((short) 99);
			fail();
		} catch (EmptyResultDataAccessException expected) {
		}
		try {
			service.delete(123456L);
			fail();
		} catch (RuntimeException expected) {
		}
	}

	@Test
	public void holdIsActiveWithinItsIntervalAndRemovedOnceExpired() throws Exception {
		Alert alert = new Alert();
		alert.setId(42);
		// The second argument is the default hold interval, used while the alert sets none of its
		// own.
		assertFalse(holds.hasActiveHold(alert, 60000));
		holds.activateHold(42);
		assertTrue(holds.hasActiveHold(alert, 60000));

		// the alert's own interval wins over the default
		alert.setNotificationHoldInterval(1);
		// A 1 ms interval has run out after a 20 ms sleep, though the 60000 default would still
		// hold.
		Thread.sleep(20);
		assertFalse(holds.hasActiveHold(alert, 60000));
		// With the alert's interval back at 0 the 60000 default applies again, yet no hold is
		// found, because the previous check removed the expired one.
		alert.setNotificationHoldInterval(0);
		assertFalse("expired hold is removed", holds.hasActiveHold(alert, 60000));
	}
}
