/*
 * Keeps one process-wide tracker that counts incoming instant messages and shows them as a single
 * status bar notification, posted again under the same id whenever the count changes.
 * notifyIncoming raises the count, remembers the newest title and text, and posts. clear resets
 * the count and removes the notification, while refresh posts it again or removes it according to
 * the current count. register replaces the application context with the dialer service, which is
 * then used for strings, the notification manager and the tap intent. Every public method
 * synchronizes on the instance, so the count and the last texts change together.
 */
package com.elvalio.itelmobiledialer.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;

/**
 * Counts instant messages that arrived while their conversation was not on screen and shows them
 * as one status bar notification. Opening the IM screen clears it.
 */
public final class ImsUnreadTracker {

    /**
     * A fixed id means each show replaces the one notification instead of adding another, and
     * cancel removes exactly that one.
     */
    private static final int NOTIFICATION_ID = 4711;
    private static final String CHANNEL_ID = "ims";

    private static ImsUnreadTracker instance;

    private Context context;
    private int unreadCount = 0;
    private String lastTitle;
    private String lastText;

    private ImsUnreadTracker(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized ImsUnreadTracker getInstance(Context context) {
        if (instance == null)
            instance = new ImsUnreadTracker(context);
        return instance;
    }

    /** Notifications are posted from the service's context from now on. */
    public synchronized void register(DialerService service) {
        this.context = service;
    }

    public synchronized void notifyIncoming(String title, String text) {
        unreadCount++;
        lastTitle = title;
        lastText = text;
        show();
    }

    public synchronized void clear() {
        // Only the count is reset; lastTitle and lastText keep the old message until the next
        // notifyIncoming overwrites them.
        unreadCount = 0;
        manager().cancel(NOTIFICATION_ID);
    }

    /** Shows the notification again for the messages still unread, or removes it if none. */
    public synchronized void refresh() {
        if (unreadCount == 0)
            manager().cancel(NOTIFICATION_ID);
        else
            show();
    }

    private void show() {
        NotificationManager manager = manager();
        Notification.Builder builder;
        // Channels exist from API 26 on. Creating a channel that already exists with the same id
        // does not add a second one.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.util_im_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        Intent open = new Intent(context, RootActivity.class);
        // NEW_TASK is required to start an activity from a non-activity context such as the
        // application or the service; SINGLE_TOP reuses RootActivity when it is already on top.
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // With one unread message, its own title and text are shown. With 3, the title is
        // util_im_unread formatted with 3, and the text is the newest message as "title: text".
        builder.setSmallIcon(R.drawable.util_notify_im)
                .setContentTitle(unreadCount == 1 ? lastTitle
                        : context.getString(R.string.util_im_unread, unreadCount))
                .setContentText(unreadCount == 1 ? lastText : lastTitle + ": " + lastText)
                .setNumber(unreadCount)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_IMMUTABLE));
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    private NotificationManager manager() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
