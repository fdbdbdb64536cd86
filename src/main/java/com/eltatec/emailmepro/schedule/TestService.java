package com.eltatec.emailmepro.schedule;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.eltatec.emailmepro.R;
import com.eltatec.emailmepro.ui.LogList;

/**
 * Posts a notification each time it is bound and never hands back a binder.
 */
public class TestService extends Service {

    final Context context = this;
    NotificationManager mNM;

    private void showNotification(String title, String message) {

        // use the same text for the ticker and the expanded notification
        CharSequence tickerText = title;
        // Set the icon, scrolling text and timestamp
        Notification notification = new Notification(R.drawable.notify, tickerText, System.currentTimeMillis());
        // Auto-cancel removes the notification once the user taps it.
        notification.flags = Notification.FLAG_AUTO_CANCEL;

        String contentTitle = title;
        String contentText = message;

        // The PendingIntent to launch the log list if the user selects this notification
        Intent notificationIntent = new Intent(context, LogList.class);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

        // Set the info for the views that show in the notification panel.
        notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

        // Send the notification.
        int id = (int) Math.ceil(Math.random() * 100);     // able to show multiple
        // The manager is looked up on first use and reused for later notifications.
        if (mNM == null) {
            mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        }
        // Ids fall in 0 to 100, so two notifications can share an id; posting with an id already
        // shown replaces that notification.
        mNM.notify(id, notification);

    }

    @Override
    public IBinder onBind(Intent arg0) {

        // Every bind posts a notification, and returning null means clients get no interface.
        showNotification("title", "message");
        return null;
    }

}
