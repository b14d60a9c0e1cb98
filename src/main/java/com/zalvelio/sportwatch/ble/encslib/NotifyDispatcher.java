/*
 * Routes app notifications, incoming calls and SMS to the connected watch, and answers the watch's
 * follow-up requests for their details. After startListening registers one receiver on the
 * application context, call-state and SMS broadcasts become ENCSNotification objects. These are
 * rebroadcast under ACTION_ENCS_NOTIFY, the same action NotificationService uses, so every source
 * ends in handleNotifyBroadcast. That method stores each notification under a fresh id from
 * SportNotifyManager and writes a short alert packet; buildNotifyAttrData then answers the watch's
 * request from the stored notification. A main-looper handler also toggles the listener service
 * off and on on a timer, and release undoes the registration and the handlers.
 */
package com.zalvelio.sportwatch.ble.encslib;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.service.notification.NotificationListenerService;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import app.logging.StringLog;

import com.zalvelio.sportwatch.ble.BLEManager;
import com.zalvelio.sportwatch.ble.BleManager;
import com.zalvelio.sportwatch.ble.BluetoothLERequest;
import com.zalvelio.sportwatch.ble.callback.OnBleRequestCallback;
import com.zalvelio.sportwatch.ble.encslib.appfilter.AppCategoryManager;
import com.zalvelio.sportwatch.ble.encslib.appfilter.ContactNameResolver;
import com.zalvelio.sportwatch.ble.encslib.entity.ENCSNotification;
import com.zalvelio.sportwatch.ble.util.BleUtils;
import com.zalvelio.sportwatch.ble.util.ByteUtil;
import com.zalvelio.sportwatch.ble.util.EzonWatchUtils;
import com.zalvelio.sportwatch.ble.util.InnerLog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NotifyDispatcher {

    private static NotifyDispatcher instance;
    /**
     * Created and registered once by startListening; release unregisters it only while registered
     * is true, so it is not unregistered twice.
     */
    private BroadcastReceiver receiver;
    /**
     * Drives the repeating service-toggle loop; release removes all its pending messages.
     */
    private Handler periodicHandler;
    /**
     * Holds at most one pending delayed call-state check, because each path that posts to it first
     * removes all its callbacks.
     */
    private Handler delayedHandler;
    private boolean registered = false;
    /**
     * Component toggled by the periodic loop; it defaults to NotificationService and is replaced
     * only by a non-null argument to startListening.
     */
    private Class<? extends NotificationListenerService> notificationServiceClass = NotificationService.class;

    public static synchronized NotifyDispatcher getInstance() {
        if (instance == null) {
            instance = new NotifyDispatcher();
        }
        return instance;
    }

    private NotifyDispatcher() {

    }

    /**
     * Cancels pending handler work, unregisters the receiver if it was registered and drops the
     * singleton. The next getInstance then returns a fresh, unregistered dispatcher that needs
     * startListening again.
     */
    public static void release() {
        if (instance != null) {
            if (instance.delayedHandler != null) {
                instance.delayedHandler.removeCallbacksAndMessages(null);
            }
            if (instance.periodicHandler != null) {
                instance.periodicHandler.removeCallbacksAndMessages(null);
            }
            if (instance.registered) {
                instance.registered = false;
                BleManager.getApplication().unregisterReceiver(instance.receiver);
            }
        }
        instance = null;
    }

    /**
     * Posts an incoming-call notification with category 1. In normal mode it posts only while
     * TelephonyManager reports the phone ringing, and it looks up the caller's name by number. In
     * test mode it skips the state check and reads the name from an intent extra. A null or empty
     * name or number becomes an empty string.
     */
    private void handleCallIntent(Context context, Intent intent, boolean isTest) {
        if (!isTest) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            int state = tm.getCallState();
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                String number = intent.getStringExtra("incoming_number");
                String displayName = ContactNameResolver.getInstance().getNameByNumber(number);
                InnerLog.i("ENCS writeCallNotification  displayName: " + displayName + ", incoming_number :" + number);
                postNotification(context, TextUtils.isEmpty(displayName) ? "" : displayName, "来电",
                        TextUtils.isEmpty(number) ? "" : number, "com.google.android.dialer", System.currentTimeMillis(),
                        1);
            }
        } else {
            String number = intent.getStringExtra("incoming_number");
            String displayName = intent.getStringExtra("com.zalvelio.www.ezonlib.DISPLAY_NAME");
            postNotification(context, TextUtils.isEmpty(displayName) ? "" : displayName, "来电",
                    TextUtils.isEmpty(number) ? "" : number, "com.google.android.dialer", System.currentTimeMillis(),
                    1);
            InnerLog.i("incoming_number >>>>>>>>>>>>>> " + number + " ,displayName >>>>>>>>>>>>>>>>>>> " + displayName);
        }
    }

    /**
     * Builds one SMS notification with category 4 from the PDUs in the received intent. The title
     * is the sender's contact name and the text is the message body.
     */
    private void handleSmsIntent(Context context, Intent intent) {
        InnerLog.i("writeSMSNotifcation >>>>>>>>>>>>>>");
        StringBuilder number = new StringBuilder(); // 发件人
        StringBuilder body = new StringBuilder(); // 短信内容
        Bundle bundle = intent.getExtras();
        // Without extras the notification is still posted, with an empty number and an empty body.
        if (bundle != null) {
            Object[] objs = (Object[]) bundle.get("pdus");
            SmsMessage[] messages = new SmsMessage[objs.length];

            for (int i = 0; i < objs.length; i++) {
                messages[i] = SmsMessage.createFromPdu((byte[]) objs[i]);
            }
            // A long SMS comes as one PDU per part, each from the same sender: the number is taken
            // once, the body is joined from all parts.
            for (SmsMessage msg : messages) {
                if (number.length() == 0) {
                    number.append(msg.getDisplayOriginatingAddress()); // 获取电话
                }
                body.append(msg.getDisplayMessageBody()); // 获取短信详细内容
            }
        }
        String phone = number.toString();
        InnerLog.i("Phone number is " + phone);
        String displayName = ContactNameResolver.getInstance().getNameByNumber(phone);
        postNotification(context, TextUtils.isEmpty(displayName) ? "" : displayName, body.toString(),
                phone, "com.android.mms", System.currentTimeMillis(), 4);
    }

    /**
     * Wraps the values in an ENCSNotification and broadcasts it under ACTION_ENCS_NOTIFY, limited
     * to this package, so it reaches handleNotifyBroadcast through the same receiver as listener
     * notifications.
     */
    private void postNotification(Context context, String title, String text, String phoneNo, String packname,
            long time, int categoryId) {
        ENCSNotification noti = new ENCSNotification();
        noti.setTitle(title);
        // Plus signs and spaces are stripped from the number: "+1 555 0100" is stored as
        // "15550100".
        noti.setPhoneNo(phoneNo.replace("+", "").replace(" ", "").trim());
        noti.setText(text);
        noti.setCategoryId(BleUtils.int2Byte(categoryId));
        noti.setPackageName(packname);
        noti.setPostTime(time);

        Intent i = new Intent(BLEManager.ACTION_ENCS_NOTIFY);
        i.putExtra(BLEManager.KEY_ENCS_NOTIFY, noti);
        i.setPackage(context.getPackageName());
        // This is sent through the application context, the same context the receiver is
        // registered on, and only to this app.
        context.getApplicationContext().sendBroadcast(i);
    }

    /**
     * Time of the last call-state broadcast that carried a number; bare broadcasts within 4000 ms
     * after it are not rechecked.
     */
    private long lastCallStateTime = 0;

    /**
     * Single receiver for all four actions in the filter built by startListening; each action goes
     * to its own handler.
     */
    private class NotifyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (BLEManager.ACTION_ENCS_NOTIFY.equals(intent.getAction())) {
                InnerLog.i("ENCS mReceiver ACTION_ENCS_NOTIFY >>>>>>>>>>>");
                handleNotifyBroadcast(intent);
            } else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) {
                InnerLog.i("ENCS mReceiver ACTION_PHONE_STATE_CHANGED >>>>>>>>>>>");
                if (delayedHandler != null) {
                    String incoming_number = intent.getStringExtra("incoming_number");
                    InnerLog.i("ENCS ACTION_PHONE_STATE_CHANGED,........ incoming_number :" + incoming_number);
                    // A broadcast that carries the number is handled at once, and it cancels any
                    // delayed check queued by an earlier bare broadcast.
                    if (!TextUtils.isEmpty(incoming_number)) {
                        lastCallStateTime = System.currentTimeMillis();
                        delayedHandler.removeCallbacksAndMessages(null);
                        handleCallIntent(context, intent, false);
                    } else {
                        // A bare broadcast is rechecked after 300 ms, replacing any queued check,
                        // unless a numbered one came in the last 4000 ms. Example: a numbered
                        // broadcast at 0 ms followed by a bare one at 2500 ms posts once. A bare
                        // one at 5000 ms queues a check that posts only if the phone is still
                        // ringing.
                        if ((System.currentTimeMillis() - lastCallStateTime) > 4000) {
                            delayedHandler.removeCallbacksAndMessages(null);
                            delayedHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    handleCallIntent(context, intent, false);
                                }
                            }, 300);
                        }
                    }
                }  
            } else if ("TEST_CALL".equals(intent.getAction())) {
                handleCallIntent(context,intent, true);
            } else if ("android.provider.Telephony.SMS_RECEIVED".equals(intent.getAction())) {
                handleSmsIntent(context, intent);
            }
        }
    }

    /**
     * Registers the receiver and starts both handlers on the first call only; later calls just
     * swap the service class when it is non-null. The category and contact lookups are initialised
     * after registration.
     */
    public void startListening(Class<? extends NotificationListenerService> notificationServiceClass) {
        if (notificationServiceClass != null) {
            this.notificationServiceClass = notificationServiceClass;
        }
        if (!registered) {
            registered = true;
            // Each run checks that the chosen service class is declared among this app's services,
            // runs the disable/enable toggle below if it is, then reschedules itself: every 30 s
            // while the watch is connected, otherwise every 120 s.
            periodicHandler = new Handler(Looper.getMainLooper()) {
                public void handleMessage(Message msg) {
                    if (NotifyDispatcher.this.notificationServiceClass != null) {
                        try {
                            PackageManager pm = BleManager.getApplication().getPackageManager();
                            PackageInfo packageInfo = pm.getPackageInfo(BleManager.getApplication()
                                    .getPackageName(), PackageManager.GET_SERVICES);
                            boolean hasFindService = false;
                            InnerLog.i("serviceInfo.name .... packageInfo:" + packageInfo);
                            if (packageInfo != null && packageInfo.services != null) {
                                InnerLog.i("serviceInfo.name .... serviceInfos .length:"
                                        + packageInfo.services.length);
                                ServiceInfo[] serviceInfos = packageInfo.services;

                                for (ServiceInfo serviceInfo : serviceInfos) {
                                    InnerLog.innerInfo("serviceInfo.name .... :" + serviceInfo.name + ", pkgName :"
                                            + serviceInfo.packageName + ",notificationServiceClass.getName() :"
                                            + NotifyDispatcher.this.notificationServiceClass.getName());
                                    // Matching is by fully qualified class name against the
                                    // package's declared services, so a class not declared there
                                    // is never toggled.
                                    if (!TextUtils.isEmpty(serviceInfo.name)
                                            && serviceInfo.name.equals(NotifyDispatcher.this.notificationServiceClass.getName())) {
                                        hasFindService = true;
                                        break;
                                    }
                                }
                            }
                            InnerLog.i("serviceInfo.name .... hasFindService :" + hasFindService);
                            if (hasFindService) {
                                // toggle the listener service off and on so the system rebinds it
                                pm.setComponentEnabledSetting(new ComponentName(BleManager
                                        .getApplication(), NotifyDispatcher.this.notificationServiceClass),
                                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                                        PackageManager.DONT_KILL_APP);
                                pm.setComponentEnabledSetting(new ComponentName(BleManager
                                        .getApplication(), NotifyDispatcher.this.notificationServiceClass),
                                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Rescheduling sits outside the try, so a failed lookup or toggle does not
                    // stop the loop.
                    sendEmptyMessageDelayed(
                            0,
                            BleManager.getInstance().isConnected() ? 30000L
                                    : 120000L);

                };
            };
            delayedHandler = new Handler(Looper.getMainLooper());
            // The first check runs 10 s after listening starts.
            periodicHandler.sendEmptyMessageDelayed(0, 10000); // 10 s
            receiver = new NotifyReceiver();
            IntentFilter filter = new IntentFilter(BLEManager.ACTION_ENCS_NOTIFY);
            filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
            filter.addAction("android.provider.Telephony.SMS_RECEIVED");
            filter.addAction("TEST_CALL");
            InnerLog.i("ENCS registerReceiver");
            // From API 33 the receiver is registered as not exported, so other apps cannot send to
            // it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                BleManager.getApplication().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                BleManager.getApplication().registerReceiver(receiver, filter);
            }
            AppCategoryManager.getInstance().init(BleManager.getApplication());
            ContactNameResolver.getInstance().init(BleManager.getApplication());
        }
    }

    /**
     * Sends the first, short packet for a notification. It does nothing while no watch is
     * connected or when the intent carries no notification.
     */
    private void handleNotifyBroadcast(Intent intent) {
        if (!BleManager.getInstance().isConnected()) {
            return;
        }
        ENCSNotification noti = intent.getParcelableExtra(BLEManager.KEY_ENCS_NOTIFY);
        InnerLog.i("ENCS mReceiver ENCSNotification >>>>>>>>>>>" + noti);
        if (noti == null)
            return;

        InnerLog.i("ENCS writeNotification >>>>>>>>>>>");
        // Devices for which isOldPhoneTips is true get no notify packet and nothing is stored.
        // Only call notifications (category 1) trigger a newPhoneInfo request for them.
        if (EzonWatchUtils.isOldPhoneTips(BleManager.getInstance().getConnectedDevice().getType())) {
            InnerLog.i("ENCS writeNotification >>>>>>>>>>>S6 E1..........");
            if (noti.getCategoryId() == BleUtils.int2Byte(1)) {
                BluetoothLERequest.newPhoneInfo(new OnBleRequestCallback() {

                    @Override
                    public void onCallback(int code, Object body) {
                        Boolean success = (Boolean) body;
                    }
                });
            }
            return;
        }

        // Ids start at 1 and rise by one per notification. The id's string form is the key that
        // buildNotifyAttrData later looks up.
        int notifyId = SportNotifyManager.getInstance().nextId();

        pendingNotifications.put(notifyId + "", noti);
        for (String key : pendingNotifications.keySet()) {
            Object o = pendingNotifications.get(key);
            InnerLog.i("key :" + key + ",noti :" + o);
        }
        // Packet layout: bytes 0 to 3 hold 0, 2, the category id and 1, and bytes 4 to 7 hold the
        // id as written by putIntReverse. For example, an SMS notification starts 0, 2, 4, 1.
        byte[] content = new byte[8];
        content[0] = 0;
        content[1] = 2;
        content[2] = noti.getCategoryId();
        content[3] = 1;
        ByteUtil.putIntReverse(content, notifyId, 4);
        BleManager.getInstance().writeData(content);
    }

    /**
     * Filled by handleNotifyBroadcast and read by buildNotifyAttrData; keys are ids as decimal
     * strings, such as "7".
     */
    private final Map<String, ENCSNotification> pendingNotifications = new HashMap<String, ENCSNotification>();

    /**
     * Error replies are six bytes: four bytes of -1 where the id would be, then 6, then the code.
     * buildNotifyAttrData uses 3 for an unknown id, 2 for an unsupported attribute, and 1 for a
     * bad length or any exception.
     */
    private byte[] buildErrorResponse(byte error) {
        return new byte[]{-1, -1, -1, -1, 6, error};
    }

    /**
     * One reply entry: the requested attribute id and its encoded bytes.
     */
    private class NotifyAttribute {
        byte attrId;
        byte[] value;
    }

    /**
     * Encodes one requested attribute of the notification. Ids 0 to 4 are handled; any other id
     * leaves value null, so null is returned and the caller replies with error 2.
     */
    private NotifyAttribute buildAttribute(ENCSNotification noti, byte attrId, short maxLen) {
        NotifyAttribute notiAttr = new NotifyAttribute();
        notiAttr.attrId = attrId;
        InnerLog.i("ENCSNotification :" + noti);
        InnerLog.i("parseAttr >>> attr :" + attrId + ",maxLen :" + maxLen);
        switch (attrId) {
            case 0:
                String title = noti.getTitle();
                notiAttr.value = title.getBytes();
                // Above maxLen, the title is cut to maxLen / 3 characters, since a UTF-16 char
                // encodes to at most three bytes. With maxLen 32, an over-long title keeps its
                // first 10 characters, at most 30 bytes. The body below is cut the same way.
                if (notiAttr.value.length > maxLen) {
                    notiAttr.value = title.subSequence(0, maxLen / 3).toString().getBytes();
                }
                break;
            case 1:
                notiAttr.value = noti.getPhoneNo().getBytes();
                break;
            case 2:
                String text = noti.getText();
                notiAttr.value = text.getBytes();
                if (notiAttr.value.length > maxLen) {
                    notiAttr.value = text.subSequence(0, maxLen / 3).toString().getBytes();
                }
                break;
            case 3:
                // The body's length in chars as decimal text, for example "42" for a 42-char body;
                // this is not its byte count.
                notiAttr.value = Integer.toString(noti.getText().length()).getBytes();
                break;
            case 4:
                // The time of the request, not the stored post time, as 15 characters: local date,
                // a literal 'T', then time.
                DateFormat df = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
                notiAttr.value = df.format(new Date()).getBytes();
                break;
        }
        return (notiAttr.value != null) ? notiAttr : null;
    }

    /**
     * Answers the watch's attribute request for a stored notification. The request holds the id in
     * bytes 0 to 3 and a total length in bytes 4 and 5. From byte 6 come entries of one
     * attribute-id byte followed by a two-byte maximum length. The reply repeats the id and gives
     * its own total length. Then, for each attribute, it gives the id, a two-byte value length and
     * the value bytes.
     */
    public byte[] buildNotifyAttrData(byte[] data) {
        InnerLog.i(StringLog.newLog("buildNotifyAttrData  data:").append(BleUtils.byteArrayToHexString(data)).toString());
        byte[] buff = null;
        int uid = ByteUtil.getIntReverse(data, 0);
        InnerLog.i("uid :" + uid);
        ENCSNotification noti = pendingNotifications.get(String.valueOf(uid));
        if (noti == null) {
            // 未找到该消息
            buff = buildErrorResponse((byte) 3);
        } else {
            try {
                short bytesRead = 0;
                // The declared length bounds the parse; it may be shorter than the array but not
                // longer.
                short length = ByteUtil.getShortReverse(data, 4);
                // 返回包长度错误
                if (length > data.length) {
                    buff = buildErrorResponse((byte) 1);
                    return buff;
                }
                List<NotifyAttribute> notisAttrs = new ArrayList<NotifyAttribute>();
                bytesRead = 6;
                while (bytesRead < length) {
                    byte attrId = data[bytesRead];
                    short maxLen = 0;
                    bytesRead += 1;
                    // A maximum length is read only when both its bytes lie before the declared
                    // end. A trailing id without two bytes after it is consumed without adding an
                    // entry.
                    if (bytesRead < length - 1) {
                        maxLen = ByteUtil.getShortReverse(data, bytesRead);
                        bytesRead += 2;
                        // Id 0 with maximum 0 ends parsing early, and the entries collected so far
                        // are still returned.
                        if (attrId == 0 && maxLen == 0) {
                            break;
                        } else {
                            NotifyAttribute notifyAttr = buildAttribute(noti, attrId, maxLen);
                            if (notifyAttr == null) {
                                buff = buildErrorResponse((byte) 2);
                                return buff;
                            } else {
                                notisAttrs.add(notifyAttr);
                            }
                        }
                    }
                }

                // Reply size is 6 header bytes plus, per entry, 3 bytes and the value length. For
                // example, title "Hi" and a 5-byte body give 6 + 5 + 8 = 19.
                int buffLen = 4 + 2;
                for (int i = 0; i < notisAttrs.size(); i++) {
                    buffLen += 1 + 2 + notisAttrs.get(i).value.length;
                }
                byte[] headBuff = new byte[4];
                byte[] buffLenBuff = new byte[2];
                ByteUtil.putIntReverse(headBuff, uid, 0);
                ByteUtil.putShortReverse(buffLenBuff, (short) buffLen, 0);
                byte[] attrBuff = new byte[buffLen - 6];
                int offset = 0;
                for (int i = 0; i < notisAttrs.size(); i++) {
                    NotifyAttribute notifyAttr = notisAttrs.get(i);
                    int attrLen = notifyAttr.value.length;
                    attrBuff[offset] = notifyAttr.attrId;
                    offset += 1;
                    ByteUtil.putShortReverse(attrBuff, (short) attrLen, offset);
                    offset += 1 + 1;
                    // An empty value writes only its id and a zero length.
                    if (attrLen > 0) {
                        System.arraycopy(notifyAttr.value, 0, attrBuff, offset, attrLen);
                        offset += attrLen;
                    }
                }

                buff = new byte[buffLen];

                // Id, length and entries are joined in that order into a reply of exactly buffLen
                // bytes.
                System.arraycopy(headBuff, 0, buff, 0, headBuff.length);
                System.arraycopy(buffLenBuff, 0, buff, headBuff.length, buffLenBuff.length);
                System.arraycopy(attrBuff, 0, buff, headBuff.length + buffLenBuff.length, attrBuff.length);

            } catch (Exception e) {
                e.printStackTrace();
                // Any failure while parsing or building, such as reading past the array, becomes
                // error 1.
                buff = buildErrorResponse((byte) 1);
            }
        }
        return buff;
    }

}
