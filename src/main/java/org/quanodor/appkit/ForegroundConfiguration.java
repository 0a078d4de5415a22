/*
 * Supplies the notification icon, channel-name string resource, color resource, texts, id and
 * foreground type that ForegroundService uses.
 */
package org.quanodor.appkit;

import android.app.Notification;

public interface ForegroundConfiguration {
    int getIcon();

    int getChanelName();

    int getColor();

    Notification getDefaultForegroundNotification();

    String getDynamicText(AppKitHandle handle);

    String getDynamicTitle(AppKitHandle handle);

    int getForegroundServiceId();

    int getForegroundServiceType();
}
