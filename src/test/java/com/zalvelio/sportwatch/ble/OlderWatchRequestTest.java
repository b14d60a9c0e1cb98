package com.zalvelio.sportwatch.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.zalvelio.sportwatch.ble.callback.OnBleRequestCallback;
import com.zalvelio.sportwatch.ble.entity.AlarmEntity;
import com.zalvelio.sportwatch.ble.entity.WeatherEntity;
import com.zalvelio.sportwatch.ble.protocol.action.entity.TimeHolder;
import com.zalvelio.sportwatch.ble.protocol.action.entity.WatchTypeHolder;
import com.zalvelio.sportwatch.stub.WatchStandIn;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

public class OlderWatchRequestTest extends OlderWatchTest {

    @Test
    public void pairingAndDeviceQueries() {
        connectWatch("S3_1234", 2);
        // The type reply is read as the four letters followed by the bytes 0, 0, 0, 2 as digits,
        // "0002". The same reply also answers the GPS status and match-code requests below.
        answer("C", reply("EZON", 0, 0, 0, 2, 'O', 'N', 'C'));
        WatchTypeHolder type = ok(frame("C"), BluetoothLERequest::getDeviceTypeAndStatus);
        assertEquals("EZON0002", type.getWatchCode());
        assertTrue(type.isGpsOpen());
        assertEquals(1, type.getType());
        assertTrue(ok(frame("C"), BluetoothLERequest::getGpsOpenStatus));
        assertEquals("EZON0002", ok(frame("C"), BluetoothLERequest::clearMatchCode));
        // With 'P', 'R' after the code, checkS3IsResultState reports true.
        answer("C", reply("EZON", 0, 0, 0, 2, 'P', 'R'));
        assertTrue(ok(frame("C"), BluetoothLERequest::checkS3IsResultState));

        answer("C", reply("C", 0, 'O', 'K'));
        // The request picks the match code itself, so the expected frame is rebuilt from the code
        // it returns: 'C', 0, then each digit as a byte value, not as its character.
        Got<String> match = call(BluetoothLERequest::sendMatchCode);
        assertEquals(0, match.status);
        String code = match.data;
        assertArrayEquals(frame("C", 0, code.charAt(0) - '0', code.charAt(1) - '0', code.charAt(2) - '0', code.charAt(3) - '0'), match.frame);

        // The leading "RN" is dropped from the name taken from the reply.
        answer("RN", reply("RNEZON-W1234567890"));
        assertEquals("EZON-W1234567890", ok(frame("RN"), BluetoothLERequest::readWatchIdName));
        answer("N", reply("NOKEZONIPHONE"));
        assertTrue(ok(frame("N", 0, 'E', 'Z', 'O', 'N', 'I', 'P', 'H', 'O', 'N', 'E'), BluetoothLERequest::newPhoneInfo));
        answer("UN", reply("UNOK"));
        assertTrue(ok(frame("UN8765"), cb -> BluetoothLERequest.changeWatchId("8765", cb)));

        // Year 24, month 5, day 9 and 13:45:30 give "240509134530", and 0x01, 0xE0 is the zone 480
        // read big-endian.
        answer("RT", reply("RT", 0, 24, 5, 9, 13, 45, 30, 0x01, 0xE0));
        TimeHolder time = ok(frame("RT"), BluetoothLERequest::getWatchTime);
        assertTrue(time.isTimeNor());
        assertEquals("240509134530", time.getTime());
        assertEquals(480, time.getTimeZone());
        // All 0xFF in place of the date and time is read as an invalid time.
        answer("RT", reply("RT", 0, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF));
        assertFalse(ok(frame("RT"), BluetoothLERequest::getWatchTime).isTimeNor());
    }

    /** Checks a time-setting frame: "TIME", the phone's clock now (year r16, M d H m s), [11] flag, zone, 'E'. */
    private static void assertNowFrame(byte[] frame, int flag) {
        assertEquals("TIME", new String(frame, 0, 4, StandardCharsets.US_ASCII));
        Calendar sent = Calendar.getInstance();
        sent.clear();
        // The year is little-endian in bytes 4 and 5, and the month byte is 1-based, hence the -1
        // for Calendar.
        sent.set((frame[4] & 0xff) | (frame[5] & 0xff) << 8, frame[6] - 1, frame[7], frame[8], frame[9], frame[10]);
        // The frame time must be within 10 s of now, since it is taken from the phone's clock when
        // the frame is sent.
        assertTrue(Math.abs(System.currentTimeMillis() - sent.getTimeInMillis()) < 10000);
        assertEquals(flag, frame[11]);
        int zone = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
        // The zone is a big-endian signed short of minutes, unlike the year; UTC+8 is 0x01E0 =
        // 480.
        assertEquals(zone, (short) ((frame[12] & 0xff) << 8 | frame[13] & 0xff));
        assertEquals('E', frame[14]);
    }

    @Test
    public void timeSetting() {
        connectWatch("S2_1234", 1);
        answer("TIME", reply("TIMEOK"));
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.TIME_12_24, "12");
        Got<Boolean> set = call(BluetoothLERequest::userSetTime);
        assertTrue(set.data);
        assertNowFrame(set.frame, 0);
        // Byte 18 is 'C' for the plain call and for userSetTime(true, true, ...), and 'E' when the
        // single argument is false; the second true sets the flag at byte 11 to 1.
        assertEquals('C', set.frame[18]);
        set = call(cb -> BluetoothLERequest.userSetTime(false, cb));
        assertNowFrame(set.frame, 0);
        assertEquals('E', set.frame[18]);
        set = call(cb -> BluetoothLERequest.userSetTime(true, true, cb));
        assertNowFrame(set.frame, 1);
        assertEquals('C', set.frame[18]);
        assertEquals(0, set.status);

        // Year 2024 is 0xE8, 0x07 little-endian, the flag is 1 from the first boolean, and the
        // zone 480 is 0x01, 0xE0, followed by 'E', the time again and 'E'.
        assertTrue(ok(frame("TIME", 0xE8, 0x07, 5, 9, 13, 45, 30, 1, 0x01, 0xE0, 'E', 13, 45, 30, 'E'),
                cb -> BluetoothLERequest.userSetCustomTime((short) 2024, 5, 9, 13, 45, 30, (short) 480, true, false, cb)));
        set = call(cb -> BluetoothLERequest.userSetS3WatchPointerTimeExt(2, 3, 4, cb));
        assertTrue(set.data);
        assertNowFrame(set.frame, 1);
        // The three hand values go in bytes 15 to 17, followed by two zero bytes, after the
        // current time with flag 1.
        assertArrayEquals(new byte[] {2, 3, 4, 0, 0}, Arrays.copyOfRange(set.frame, 15, 20));

        // A watch clock that is off is read, then set once.
        answer("RT", reply("RT", 0, 20, 1, 2, 3, 4, 30, 0, 0));
        watch.clearWritten();
        AtomicReference<Boolean> synced = new AtomicReference<>();
        // syncTime reads the watch clock first. 2020-01-02 03:04:30 differs from now, so exactly
        // one setting frame follows the read.
        assertTrue(BluetoothLERequestExt.syncTime(true, synced::set));
        assertTrue(settle(() -> synced.get() != null));
        assertTrue(synced.get());
        List<byte[]> frames = watch.written(WatchStandIn.DATA);
        assertEquals(2, frames.size());
        assertArrayEquals(frame("RT"), frames.get(0));
        assertNowFrame(frames.get(1), 0);
        assertEquals('C', frames.get(1)[18]);
    }

    @Test
    public void userProfile() {
        connectWatch("S2_1234", 1);
        answer("UW", reply("UWOK"));
        answer("UH", reply("UHOK"));
        answer("UP", reply("UPOK"));
        answer("US", reply("USOK"));
        // Each value goes out as one byte after its prefix, for example weight 65 as "UW", 65, and
        // sex false becomes the letter 'D'.
        assertTrue(ok(frame("UW", 65), cb -> BluetoothLERequest.userSetWeight(65, cb)));
        assertTrue(ok(frame("UH", 172), cb -> BluetoothLERequest.userSetHeight(172, cb)));
        assertTrue(ok(frame("UP", 70), cb -> BluetoothLERequest.userSetStepLen(70, cb)));
        assertTrue(ok(frame("USD"), cb -> BluetoothLERequest.userSetSex(false, cb)));
    }

    @Test
    public void heartRateSettings() {
        connectWatch("S2_1234", 1);
        answer("SHEARTOFF", reply("SHEARTOFFOK"));
        // The all-day switch frame starts with the byte 0xFE rather than a letter, and the prefix
        // given to answer uses the char with code 0xFE to match it.
        answer("\u00feON", reply("", 0xFE, 'O', 'N', 'O', 'K'));
        answer("SHEARTAUTO", reply("SHEARTAUTOTIMEOK"));
        answer("SHRAL", reply("SHRALOK"));
        assertTrue(ok(frame("SHEARTOFF"), cb -> BluetoothLERequest.userSetHeartMonitorSwitch(false, cb)));
        assertTrue(ok(frame("", 0xFE, 'O', 'N'), cb -> BluetoothLERequest.userSetAllDayHeartMonitorSwitch(true, cb)));
        // The interval is one byte: 30 goes out as 30, and 256 is rejected in errorPaths.
        assertTrue(ok(frame("SHEARTAUTO", 30), cb -> BluetoothLERequest.userSetHeartMonitorAutoTime(30, cb)));
        // Enabled becomes 'E' after the prefix, followed by the low and high limits 60 and 180.
        assertTrue(ok(frame("SHRALE", 60, 180), cb -> BluetoothLERequest.sportSetHRWarning(true, 60, 180, cb)));
    }

    @Test
    public void alarmsAndReminders() {
        connectWatch("S2_1234", 1);
        answer("AC", reply("AC", 1, 'O', 'K'));
        answer("AB", reply("ABOK"));
        answer("SSEAT", reply("SSEATOK"));
        answer("ACC", reply("ACCOK"));
        answer("AP", reply("APOK"));
        // "07:30" goes out as the bytes 7 and 30 after the 1, and the enabled alarm ends with 'E'.
        assertTrue(ok(frame("AC", 1, 7, 30, 'E'), cb -> BluetoothLERequest.userSetDayClock(true, "07:30", cb)));
        AlarmEntity first = new AlarmEntity();
        first.setTime("06:45");
        AlarmEntity second = new AlarmEntity();
        second.setTime("22:10");
        second.setEnable(true);
        // The expected frame holds the first alarm, 06:45, ending in 'D' because it was left
        // disabled.
        assertTrue(ok(frame("AC", 1, 6, 45, 'D'), cb -> BluetoothLERequest.userSetNewClock(Arrays.asList(first, second), cb)));
        // "05:12:08:30" is split at ':' into the four bytes 5, 12, 8, 30.
        assertTrue(ok(frame("AB", 5, 12, 8, 30, 'E'), cb -> BluetoothLERequest.userSetBirthdayClock(true, "05:12:08:30", cb)));
        // Off becomes 'D', then the start and end hours, each followed by 0.
        assertTrue(ok(frame("SSEATD", 8, 0, 22, 0), cb -> BluetoothLERequest.userSetLongSeatRemind(false, 8, 22, cb)));
        assertTrue(ok(frame("ACCE"), cb -> BluetoothLERequest.userOpenReportime(true, cb)));
        assertTrue(ok(frame("APD"), cb -> BluetoothLERequest.userOpenCallRemind(false, cb)));
    }

    @Test
    public void sportSettings() {
        connectWatch("S2_1234", 1);
        answer("ST1KMPACE", reply("ST1KMPACEOK"));
        answer("H", reply("H"));
        answer("STIME", reply("STIMEOK"));
        answer("STARGET", reply("STARGETOK"));
        answer("SSPEED", reply("SSPEEDOK"));
        answer("SMODE", reply("SMODE"));
        assertTrue(ok(frame("ST1KMPACEE"), cb -> BluetoothLERequest.sportSet1KMRemind(true, cb)));
        // The interval 2.5 goes out as 5, twice the value, and the frame carries 'D'; 5.5 is
        // rejected in errorPaths.
        assertTrue(ok(frame("ST1KMPACED", 5), cb -> BluetoothLERequest.sportSetAutoKMCheckin(true, 2.5f, cb)));
        // 1500 m is written big-endian as 0x05, 0xDC.
        assertTrue(ok(frame("H", 0x05, 0xDC), cb -> BluetoothLERequest.sportSetAltitute(1500, cb)));
        assertTrue(ok(frame("STIMEE", 18, 5), cb -> BluetoothLERequest.sportSetSportRemindTime(true, "18:05", cb)));
        // 45 becomes 0x01, 0xC2 = 450, and 10 becomes the four bytes 0, 0, 0, 10.
        assertTrue(ok(frame("STARGETE", 0x01, 0xC2, 'E', 0, 0, 0, 10),
                cb -> BluetoothLERequest.sportSetSportTarget(true, 45, 10, cb)));
        assertTrue(ok(frame("SSPEEDD", 5, 60, 'S'), cb -> BluetoothLERequest.sportSetPaceSpeed(false, 3, 70, cb)));
        assertTrue(ok(frame("SMODE", 1), cb -> BluetoothLERequest.sportSetSportType(1, cb)));
    }

    @Test
    public void errorPaths() {
        // No watch connected, then a device that is not a watch: -4, and nothing is sent.
        watch = new WatchStandIn("00:11:22:33:44:66", "HRM_1234");
        // The request must return false here and report -4 through its callback.
        Got<Boolean> got = call(cb -> assertFalse(BluetoothLERequest.userSetWeight(65, cb)));
        assertEquals(-4, got.status);
        connect(watch);
        got = call(cb -> assertFalse(BluetoothLERequest.userSetWeight(65, cb)));
        assertEquals(-4, got.status);
        assertEquals(null, got.frame);
        manager.disconnect();
        // Waits until the channel can no longer write before the watch below is connected.
        assertTrue(settle(() -> !manager.isChannelWriteEnable()));

        connectWatch("S2_1234", 1);
        // Each request has one argument the encoder refuses, for example the year 1969, "7h30" in
        // place of HH:mm, a seat reminder from 22 to 8, a low heart-rate limit of 40 where 60
        // passes, or sport type 2 where 1 passes. All of them end with -2 and write nothing.
        List<Consumer<OnBleRequestCallback<Boolean>>> outOfRange = Arrays.asList(
                cb -> BluetoothLERequest.userSetWeight(-1, cb),
                cb -> BluetoothLERequest.userSetHeight(-1, cb),
                cb -> BluetoothLERequest.userSetStepLen(-1, cb),
                cb -> BluetoothLERequest.userSetHeartMonitorAutoTime(256, cb),
                cb -> BluetoothLERequest.userSetCustomTime((short) 1969, 5, 9, 13, 45, 30, (short) 0, true, false, cb),
                cb -> BluetoothLERequest.userSetDayClock(true, "7h30", cb),
                cb -> BluetoothLERequest.userSetBirthdayClock(true, "05-12", cb),
                cb -> BluetoothLERequest.userSetLongSeatRemind(true, 22, 8, cb),
                cb -> BluetoothLERequest.sportSetAutoKMCheckin(true, 5.5f, cb),
                cb -> BluetoothLERequest.sportSetSportRemindTime(true, "18", cb),
                cb -> BluetoothLERequest.sportSetPaceSpeed(true, 60, 80, cb),
                cb -> BluetoothLERequest.sportSetHRWarning(true, 40, 180, cb),
                cb -> BluetoothLERequest.sportSetSportType(2, cb),
                cb -> BluetoothLERequest.changeWatchId("", cb),
                cb -> BluetoothLERequest.setWeatherInfo(new WeatherEntity(), cb));
        for (Consumer<OnBleRequestCallback<Boolean>> request : outOfRange) {
            got = call(cb -> request.accept(cb));
            assertEquals(-2, got.status);
            assertEquals(null, got.frame);
        }

        // A reply that does not match is ignored; the matching one that follows is taken.
        answer("UW", reply("UHOK"));
        watch.clearWritten();
        AtomicReference<Integer> status = new AtomicReference<>();
        // Stores the code, or 99 if the data is false, so a wrong result can be told apart from no
        // answer.
        BluetoothLERequest.userSetWeight(65, (code, data) -> status.set(data ? code : 99));
        // A condition that is never true makes settle wait the full second.
        settle(() -> false, 1000);
        assertEquals(null, status.get());
        watch.pushNotification(WatchStandIn.DATA, reply("UWOK"));
        assertTrue(settle(() -> status.get() != null, 1000));
        assertEquals(Integer.valueOf(0), status.get());
        // One frame only: the mismatching reply caused no resend before the right one came.
        assertEquals(1, watch.written(WatchStandIn.DATA).size());

        // A watch that never answers: the request is sent three times, then -1.
        watch.clearWritten();
        status.set(null);
        BluetoothLERequest.readWatchIdName((code, data) -> status.set(code));
        // 15 s leaves room for all three tries to go unanswered.
        assertTrue(waitFor(() -> status.get() != null, 15000));
        assertEquals(Integer.valueOf(-1), status.get());
        List<byte[]> frames = watch.written(WatchStandIn.DATA);
        assertEquals(3, frames.size());
        for (byte[] sent : frames) {
            assertArrayEquals(frame("RN"), sent);
        }
    }
}
