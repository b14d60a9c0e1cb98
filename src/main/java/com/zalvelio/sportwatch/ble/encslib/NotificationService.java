/*
 * Listens for posted status-bar notifications and keeps those from packages that
 * AppCategoryManager lists. It splits each one's ticker text into a title and a body and
 * rebroadcasts the result as an ENCSNotification inside this app. The receiver in NotifyDispatcher
 * picks up that broadcast and forwards it to the watch; removed notifications are ignored.
 */
package com.zalvelio.sportwatch.ble.encslib;

import android.content.Intent;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import app.logging.StringLog;

import com.zalvelio.sportwatch.ble.BLEManager;
import com.zalvelio.sportwatch.ble.encslib.appfilter.AppCategoryManager;
import com.zalvelio.sportwatch.ble.encslib.entity.ENCSNotification;
import com.zalvelio.sportwatch.ble.util.BleUtils;
import com.zalvelio.sportwatch.ble.util.EZLog;

public class NotificationService extends NotificationListenerService {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // START_STICKY asks the system to recreate the service after it is killed, without
        // redelivering the intent.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        EZLog.d("onBind");
        return super.onBind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The category lookup that onNotificationPosted relies on is set up as soon as the service
        // is created.
        AppCategoryManager.getInstance().init(this);
        EZLog.d("NotificationService Created...");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EZLog.d("NotificationService Destroy...");
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        if (sbn == null)
            return;

        CharSequence tickerText = sbn.getNotification().tickerText;
        // Notifications with null or empty ticker text are dropped, so only those that set a
        // ticker can reach the watch.
        if (TextUtils.isEmpty(tickerText)) {
            return;
        }
        String text = tickerText.toString();

        EZLog.d(StringLog.newLog("pkg :").append(sbn.getPackageName()).append(" , tricker  :").append(text).toString());
        // Unlisted packages stop here, after the ticker has already been logged above.
        if (!AppCategoryManager.getInstance().isListed(sbn.getPackageName()))
            return;
        if (text.contains(":") || text.contains("：")) {
            // The full-width colon wins when both kinds appear, and the split is at its first
            // occurrence: ticker "Ann: see you" gives title "Ann" and content " see you", with the
            // leading space kept.
            String splitChar = text.contains("：") ? "：" : ":";
            String title = text.substring(0, text.indexOf(splitChar));
            String content = text.substring(text.indexOf(splitChar) + 1);
            EZLog.d("title :>>" + title + "<<");
            EZLog.d("text :>>" + content + "<<");
            EZLog.d("pkg :" + sbn.getPackageName() + ", have :" + AppCategoryManager.getInstance().isListed(sbn.getPackageName()));
            sendEncsNotification(title, content, sbn.getPackageName(), System.currentTimeMillis());
        } else {
            // Without any colon, the whole ticker becomes the body under a fixed title string.
            sendEncsNotification("QQ", text, sbn.getPackageName(), System.currentTimeMillis());
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
    }

    private void sendEncsNotification(String title, String text, String packname, long time) {
        ENCSNotification noti = new ENCSNotification();
        noti.setTitle(title);
        noti.setText(text);
        // The package's category id is narrowed to one byte; it later becomes byte 2 of the short
        // notify packet sent to the watch.
        noti.setCategoryId(BleUtils.int2Byte(AppCategoryManager.getInstance().getCategoryId(packname)));
        noti.setPackageName(packname);
        noti.setPostTime(time);

        // NotifyDispatcher's receiver listens for this action and reads the extra under this key,
        // and only this app receives it.
        Intent i = new Intent(BLEManager.ACTION_ENCS_NOTIFY);
        i.putExtra(BLEManager.KEY_ENCS_NOTIFY, noti);
        i.setPackage(getPackageName());
        sendBroadcast(i);
        EZLog.d("ENCS NotificationService writeToDevice >>>>>>>>>>>");
    }

}
