/*
 * Stand-in for the alerts service's client model: an alert with its id and its own notification
 * hold interval (milliseconds; 0 = none, the flow's default applies).
 */
package com.ralnoro.svcs.alerts.client;

import java.io.Serializable;

public class Alert implements Serializable
{
    private static final long serialVersionUID = 1L;

    private long id;
    private long notificationHoldInterval;

    public long getId()
    {
        return id;
    }

    public void setId(long id)
    {
        this.id = id;
    }

    public long getNotificationHoldInterval()
    {
        return notificationHoldInterval;
    }

    public void setNotificationHoldInterval(long notificationHoldInterval)
    {
        this.notificationHoldInterval = notificationHoldInterval;
    }
}
