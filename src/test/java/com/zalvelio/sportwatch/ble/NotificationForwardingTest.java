/*
 * Checks how phone events reach a watch: app notifications come through the listener service, and
 * calls and SMS come through broadcasts. A newer watch gets an 8-byte record on the command
 * characteristic naming a category and an id. The test then plays the watch, sending an attribute
 * request for that id on the attribute characteristic in 20-byte packets and reading the reply
 * that is written back. An older watch gets a single data frame instead. The helpers build the
 * expected little-endian requests and replies byte by byte, and each step clears the written
 * frames so the next check sees only its own.
 */
package com.zalvelio.sportwatch.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;

import com.zalvelio.sportwatch.ble.encslib.NotificationService;
import com.zalvelio.sportwatch.stub.WatchStandIn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class NotificationForwardingTest extends WatchTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void appNotificationGoesToTheWatchAndItsAttributesAreAnswered() {
        manager.initENCS();
        idle(10000);
        // The periodic tick found the listener service in the manifest and toggled it off and on.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, NotificationService.class)));
        WatchStandIn watch = connectWatch("E1P_1234", 0x00030000);

        postAppNotification("com.tencent.mm", "Ann:see you");
        // Category 5 is for an app notification; calls use 1 and SMS 4 below.
        int id = nextRecord(watch, 5);
        assertOnlyThisAppHearsTheNotifications();

        // Title, phone number, text cut to 6 bytes (2 characters), text length, date: two packets.
        byte[] reply = ask(watch, id, 0, 20, 1, 20, 2, 6, 3, 10, 4, 20);
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.writeBytes(le(id, 4));
        // The declared length counts the 6-byte header plus each attribute's id, 2-byte length and
        // value: 6 + "Ann" 6 + empty 3 + "se" 5 + "7" 4 + date 18 = 42.
        expected.writeBytes(le(6 + 6 + 3 + 5 + 4 + 18, 2));
        expected.writeBytes(attribute(0, "Ann"));
        // The title is the ticker's part before ':', and there is no phone number for an app
        // notification.
        expected.writeBytes(attribute(1, ""));
        expected.writeBytes(attribute(2, "se"));
        // The length attribute holds the full text "see you" as the decimal string 7, even though
        // the text itself was cut.
        expected.writeBytes(attribute(3, "7"));
        // Date attribute header: id 4 and length 15. Its value is checked by pattern because it
        // depends on the clock.
        expected.writeBytes(new byte[] {4, 15, 0});
        // 27 = 6 header bytes + 6 + 3 + 5 + 4 + the 3-byte date header.
        assertArrayEquals(expected.toByteArray(), Arrays.copyOf(reply, 27));
        assertTrue(new String(reply, 27, 15, StandardCharsets.US_ASCII).matches("\\d{8}T\\d{6}"));
    }

    @Test
    public void callsAndSmsGoToTheWatchWithTheNumberCleaned() {
        manager.initENCS();
        WatchStandIn watch = connectWatch("E1P_1234", 0x00030000);

        app.sendBroadcast(new Intent("TEST_CALL").putExtra("incoming_number", "+86 138 0000 1111")
                .putExtra("com.zalvelio.www.ezonlib.DISPLAY_NAME", "Bob"));
        int id = nextRecord(watch, 1);
        // '+' and the spaces are dropped from the number, and the display name extra becomes the
        // title.
        assertReply(reply(id, attribute(0, "Bob"), attribute(1, "8613800001111")), ask(watch, id, 0, 20, 1, 20));

        // Both the permission and the ringing state are set before the phone state broadcast,
        // which then yields a call record carrying the cleaned number.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_RINGING);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra("incoming_number", "+1 555 0100"));
        id = nextRecord(watch, 1);
        // Only the number is asked for here.
        assertReply(reply(id, attribute(1, "15550100")), ask(watch, id, 1, 20));

        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] {smsPdu("+61491570156", "Hi, "), smsPdu("+61491570156", "there")}));
        id = nextRecord(watch, 4);
        assertReply(reply(id, attribute(1, "61491570156"), attribute(2, "Hi, there")), ask(watch, id, 1, 20, 2, 20));
        assertOnlyThisAppHearsTheNotifications();
    }

    private void assertOnlyThisAppHearsTheNotifications() {
        // Every notify broadcast must name the app's own package, so no other app receives it, and
        // at least one must have been sent.
        List<Intent> sent = shadowOf(app).getBroadcastIntents().stream()
                .filter(intent -> "com.zalvelio.www.ezonlib.ACTION_ENCS_NOTIFY".equals(intent.getAction())).collect(Collectors.toList());
        assertFalse(sent.isEmpty());
        assertTrue(sent.stream().allMatch(intent -> app.getPackageName().equals(intent.getPackage())));
    }

    @Test
    public void noWatchUnknownIdAndUnknownAttribute() {
        manager.initENCS();
        // With no watch connected the call is dropped, not kept for later.
        app.sendBroadcast(new Intent("TEST_CALL").putExtra("incoming_number", "100"));
        idle(100);
        WatchStandIn watch = connectWatch("E1P_1234", 0x00030000);
        idle(1000);
        // Nothing is written after connecting, so the earlier call was not queued.
        assertTrue(watch.written(WatchStandIn.COMMAND).isEmpty());

        app.sendBroadcast(new Intent("TEST_CALL").putExtra("incoming_number", "100"));
        int id = nextRecord(watch, 1);
        // An id one past the record's gets a six-byte reply with id bytes all 0xFF and last byte
        // 3. The known id asked with the unknown attribute 7 gets the same with 2, and the valid
        // attribute 0 asked with it is not returned.
        assertArrayEquals(new byte[] {-1, -1, -1, -1, 6, 3}, ask(watch, id + 1, 0, 20));
        assertArrayEquals(new byte[] {-1, -1, -1, -1, 6, 2}, ask(watch, id, 0, 20, 7, 20));
    }

    @Test
    public void olderWatchGetsOnlyThePhoneRequestForCalls() {
        manager.initENCS();
        WatchStandIn watch = connectWatch("S2_1234", 1);
        postAppNotification("com.tencent.mm", "Ann:see you");
        app.sendBroadcast(new Intent("TEST_CALL").putExtra("incoming_number", "100"));
        // waitFor returns once a data frame appears; idle then gives any further frames time to
        // arrive before they are counted.
        assertTrue(waitFor(() -> !watch.written(WatchStandIn.DATA).isEmpty(), 1000));
        idle(500);
        List<byte[]> data = watch.written(WatchStandIn.DATA);
        // The notification and the call together produce only the one 'N' frame with the
        // ten-character phone name at offset 2, and no record on the command characteristic.
        assertEquals(1, data.size());
        assertEquals('N', data.get(0)[0]);
        assertEquals("EZONIPHONE", new String(data.get(0), 2, 10, StandardCharsets.US_ASCII));
        assertTrue(watch.written(WatchStandIn.COMMAND).isEmpty());
    }

    /** Hands a notification to the listener service, as Android does once it has bound it. */
    private static void postAppNotification(String pkg, String ticker) {
        Notification notification = new Notification();
        notification.tickerText = ticker;
        // setupService creates and starts a new service instance on each call.
        Robolectric.setupService(NotificationService.class).onNotificationPosted(new StatusBarNotification(
                pkg, pkg, 1, null, 0, 0, 0, notification, Process.myUserHandle(), 0));
    }

    /** Connects an older-protocol watch that answers the type request with the given code. */
    private WatchStandIn connectWatch(String name, int typeCode) {
        WatchStandIn watch = new WatchStandIn("00:11:22:33:44:66", name);
        watch.setBattery(80);
        watch.setFirmware("V1.2");
        // Only frames starting with 'C' get the type reply; all others go unanswered.
        watch.setResponder(data -> data[0] == 'C' ? List.of(typeReply(typeCode)) : List.of());
        connect(watch);
        // Clears the writes made while connecting so record checks see only notification traffic.
        watch.clearWritten();
        return watch;
    }

    /** Waits for the next 8-byte notification record on the command characteristic; returns its id. */
    private int nextRecord(WatchStandIn watch, int category) {
        assertTrue(waitFor(() -> !watch.written(WatchStandIn.COMMAND).isEmpty(), 1000));
        List<byte[]> records = watch.written(WatchStandIn.COMMAND);
        // Exactly one record per event; a second write would be a duplicate.
        assertEquals(1, records.size());
        byte[] record = records.get(0);
        // Cleared before returning so the following ask sees only its own reply.
        watch.clearWritten();
        assertEquals(8, record.length);
        // Bytes 0 to 3 are 0, 2, the category and 1, and bytes 4 to 7 are the id least significant
        // first, so 5, 0, 0, 0 gives 5.
        assertArrayEquals(new byte[] {0, 2, (byte) category, 1}, Arrays.copyOf(record, 4));
        return (record[4] & 0xff) | (record[5] & 0xff) << 8 | (record[6] & 0xff) << 16 | (record[7] & 0xff) << 24;
    }

    /** Sends the watch's attribute request (attrId, maxLen pairs) in 20-byte packets; returns what came back. */
    private static byte[] ask(WatchStandIn watch, int id, int... attributes) {
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        request.writeBytes(le(id, 4));
        // The length counts the 6-byte header and 3 bytes per attribute: five pairs give 6 + 15 =
        // 21.
        request.writeBytes(le(6 + attributes.length / 2 * 3, 2));
        for (int i = 0; i < attributes.length; i += 2) {
            request.write(attributes[i]);
            request.writeBytes(le(attributes[i + 1], 2));
        }
        byte[] bytes = request.toByteArray();
        // copyOfRange pads with zeros past the end, so 21 bytes go out as one full packet and one
        // holding a single byte plus 19 zeros; the declared length marks where the request ends.
        for (int i = 0; i < bytes.length; i += 20) {
            watch.pushNotification(WatchStandIn.ATTRIBUTE, Arrays.copyOfRange(bytes, i, i + 20));
            idle(50); // the watch's packets come one connection interval apart
        }
        // Waits for the first reply write, then idles so the rest of a multi-packet reply is
        // written before the parts are joined.
        assertTrue(waitFor(() -> !watch.written(WatchStandIn.ATTRIBUTE).isEmpty(), 1000));
        idle(100);
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        watch.written(WatchStandIn.ATTRIBUTE).forEach(reply::writeBytes);
        watch.clearWritten();
        return reply.toByteArray();
    }

    /** A reply longer than 20 bytes reaches the watch in 20-byte writes, the last one zero-padded. */
    private static void assertReply(byte[] expected, byte[] written) {
        assertArrayEquals(expected, written.length > 20 ? Arrays.copyOf(written, expected.length) : written);
    }

    private static byte[] reply(int id, byte[]... attributes) {
        // Builds the expected reply: the id, then a 2-byte length that counts the 6-byte header
        // itself plus every attribute. For example "Bob" and a 13-digit number give 6 + 6 + 16 =
        // 28.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int total = 6;
        for (byte[] attribute : attributes) {
            total += attribute.length;
        }
        out.writeBytes(le(id, 4));
        out.writeBytes(le(total, 2));
        for (byte[] attribute : attributes) {
            out.writeBytes(attribute);
        }
        return out.toByteArray();
    }

    private static byte[] attribute(int attrId, String value) {
        // One attribute is the id byte, the UTF-8 byte length as 2 bytes little-endian, then the
        // bytes; an empty value is just the three header bytes.
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(attrId);
        out.writeBytes(le(bytes.length, 2));
        out.writeBytes(bytes);
        return out.toByteArray();
    }

    private static byte[] le(int value, int size) {
        // Writes the lowest size bytes of value, least significant first: 42 in 2 bytes is {42,
        // 0}, and -1 in 4 bytes is all 0xFF.
        byte[] out = new byte[size];
        for (int i = 0; i < size; i++) {
            out[i] = (byte) (value >> (8 * i));
        }
        return out;
    }

    /** A GSM SMS-DELIVER PDU from an international number, the text in UCS-2. */
    private static byte[] smsPdu(String from, String text) {
        String digits = from.replace("+", "");
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0);          // no service centre address
        pdu.write(0x04);       // SMS-DELIVER
        // The address length counts digits, not bytes.
        pdu.write(digits.length());
        pdu.write(0x91);       // international number
        // An odd digit count gets a trailing F so the digits pair up. Each pair is written with
        // its first digit in the low nibble, so "61" becomes 0x16.
        String padded = digits.length() % 2 == 0 ? digits : digits + "F";
        for (int i = 0; i < padded.length(); i += 2) {
            pdu.write(Character.digit(padded.charAt(i + 1), 16) << 4 | Character.digit(padded.charAt(i), 16));
        }
        pdu.write(0);          // protocol id
        pdu.write(0x08);       // UCS-2
        pdu.writeBytes(new byte[] {0x62, 0x21, 0x51, 0x21, 0, 0, 0}); // time stamp
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        // The UCS-2 length is in bytes, twice the characters: "Hi, " gives 8.
        pdu.write(body.length);
        pdu.writeBytes(body);
        return pdu.toByteArray();
    }
}
