/*
 * Drives the library's E2 watch requests against a WatchStandIn and checks each protobuf message
 * that goes out. receive is the watch's responder: every write goes through decodeE2, and each
 * whole frame is recorded in requests and passed to the current answer function, whose
 * notifications go back to the library. connectE2 must run first in every test; it sets the retry
 * options and answers the sync-mode request so the device is typed as E2. call then swaps answer
 * for one reply per call, waits for the callback and requires exactly one frame, and last hands
 * that frame's body over for parsing.
 */
package com.zalvelio.sportwatch.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;
import com.zalvelio.protocbuf.entity.DeviceCommon;
import com.zalvelio.protocbuf.entity.DeviceInfo;
import com.zalvelio.protocbuf.entity.DeviceOp;
import com.zalvelio.protocbuf.entity.DeviceTime;
import com.zalvelio.protocbuf.entity.FileCount;
import com.zalvelio.protocbuf.entity.GpsTime;
import com.zalvelio.protocbuf.entity.HrDay;
import com.zalvelio.protocbuf.entity.Settings;
import com.zalvelio.protocbuf.entity.StepDay;
import com.zalvelio.protocbuf.entity.UserInfo;
import com.zalvelio.protocbuf.entity.Weather;
import com.zalvelio.sportwatch.ble.callback.OnBleRequestCallback;
import com.zalvelio.sportwatch.ble.entity.ANCSEntity;
import com.zalvelio.sportwatch.ble.entity.AlarmEntity;
import com.zalvelio.sportwatch.ble.entity.BluetoothOptions;
import com.zalvelio.sportwatch.ble.entity.UserInfoEntity;
import com.zalvelio.sportwatch.ble.entity.WeatherEntity;
import com.zalvelio.sportwatch.stub.WatchStandIn;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;

public class E2RequestTest extends WatchTest {

    /** Fake milliseconds to wait for a callback: below the 30 s write timeout set in connectE2. */
    private static final long WAIT = 20000;

    private WatchStandIn watch;
    /**
     * Appended from the thread that answers the library's writes and read by the test thread,
     * hence the synchronized wrapper; call and the fault loop clear it so counts cover one call
     * only.
     */
    private final List<E2Request> requests = Collections.synchronizedList(new ArrayList<>());
    /**
     * Passed to decodeE2 on every write, so the bytes of an incomplete frame can wait there for
     * the rest.
     */
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    /**
     * Volatile because tests swap it while writes are answered on another thread; the default
     * sends no reply at all.
     */
    private volatile Function<E2Request, List<byte[]>> answer = f -> Collections.emptyList();

    /** Records each whole request frame, its CRC checked, and answers it. */
    private List<byte[]> receive(byte[] value) {
        // Null means the bytes so far do not make up a whole frame, so nothing is recorded or
        // answered yet.
        E2Request frame = decodeE2(pending, value);
        if (frame == null) {
            return Collections.emptyList();
        }
        // A cmdId of -1 counts as a failed CRC check and fails the test before the frame is
        // recorded.
        assertNotEquals("request CRC", -1, frame.cmdId);
        requests.add(frame);
        return answer.apply(frame);
    }

    /**
     * Builds the watch's answer with the request's own package number and command id and the
     * message serialised as the body, returned as the list of notifications to send.
     */
    static List<byte[]> replyTo(E2Request request, MessageLite message) {
        return e2Reply(request.pkgNo, request.cmdId, message.toByteArray());
    }

    /** Connects an E2 watch: "NOPAIR" on the DFU characteristic, then the sync-mode request answered. */
    private void connectE2() {
        watch = new WatchStandIn("00:11:22:33:44:66", "E2_1234");
        // Every write the library makes to this watch goes through receive.
        watch.setResponder(this::receive);
        // No timed resend while a busy machine lets the fake clock run ahead of the library's threads.
        manager.setBluetoothOptions(new BluetoothOptions(30000, 3));
        // During connect only command 1, the sync-mode request, gets a reply, and its
        // DeviceInfoPull types the watch as E2; any other frame goes unanswered.
        answer = f -> f.cmdId == 1
                ? e2Reply(f.pkgNo, 1, DeviceInfo.DeviceInfoPull.newBuilder().setType(DeviceInfo.DT.E2).build().toByteArray())
                : Collections.emptyList();
        connect(watch);
        // The DFU characteristic's first write must be the NOPAIR frame.
        assertArrayEquals(reply("NOPAIR"), watch.written(WatchStandIn.DFU).get(0));
        assertEquals(1, requests.get(0).cmdId);
        assertEquals("E2", manager.getBluetoothDeviceSearchResult().getRealType());
        // Dropped so each test's counts and last() see only its own frames.
        requests.clear();
    }

    /** Makes the call with the watch answering by the given reply; returns what the callback got (code 0). */
    private <T> T call(Consumer<OnBleRequestCallback<T>> call, Function<E2Request, MessageLite> reply) {
        // Cleared first so the size check below counts only this call's frames; a resend would
        // make it 2 and fail.
        requests.clear();
        // Each frame is answered with the message chosen for it, under that frame's package number
        // and command id.
        answer = f -> replyTo(f, reply.apply(f));
        AtomicReference<Object[]> got = new AtomicReference<>();
        // The callback may run on another thread; the AtomicReference keeps code and result
        // together and makes them visible to the waiting test.
        call.accept((code, result) -> got.set(new Object[] {code, result}));
        assertTrue("callback", waitFor(() -> got.get() != null, WAIT));
        assertEquals(0, got.get()[0]);
        assertEquals(1, requests.size());
        // Unchecked: T must match what the library passes to this request's callback, or the
        // caller's use of the result throws ClassCastException.
        @SuppressWarnings("unchecked")
        T result = (T) got.get()[1];
        return result;
    }

    private E2Request last(int cmdId) {
        // Reads the newest frame, so it must follow the call whose frame is wanted; the command id
        // check ties the parsed body to the right request.
        E2Request frame = requests.get(requests.size() - 1);
        assertEquals(cmdId, frame.cmdId);
        return frame;
    }

    private static MessageLite bool(boolean isSuc) {
        return DeviceCommon.CommonBoolPull.newBuilder().setIsSuc(isSuc).build();
    }

    /**
     * Default reply for setting pushes; the Boolean callbacks report its isSuc, here true.
     */
    private static final Function<E2Request, MessageLite> OK = f -> bool(true);

    @Test
    public void settingsReachTheWatchAsFramedMessages() throws Exception {
        connectE2();
        AlarmEntity custom = alarm(AlarmEntity.TYPE_CUSTOM, "07:30", "12345", true, AlarmEntity.REMIND_TYPE_VIBRATE);
        custom.setName("Run");
        AlarmEntity book = alarm(AlarmEntity.TYPE_BOOK, "21:05", "67", false, AlarmEntity.REMIND_TYPE_ALL);
        // Both alarms travel in one AlarmPush, in list order, as command 23.
        assertEquals(true, this.<Boolean>call(cb -> BluetoothLERequest.userSetNewClock(Arrays.asList(custom, book), cb), OK));
        // Times lose their colon ("07:30" becomes "0730"), REMIND_TYPE_VIBRATE maps to Vibrate and
        // REMIND_TYPE_ALL to Both, and the unnamed book alarm carries no name.
        assertEquals(Settings.AlarmPush.newBuilder()
                .addList(Settings.AlarmInfo.newBuilder().setTime("0730").setEnable(true).setRepeatType("12345")
                        .setType(Settings.AT.Custom).setName("Run").setRemindType(Settings.ART.Vibrate))
                .addList(Settings.AlarmInfo.newBuilder().setTime("2105").setEnable(false).setRepeatType("67")
                        .setType(Settings.AT.Book).setRemindType(Settings.ART.Both)).build(),
                Settings.AlarmPush.parseFrom(last(23).body));

        ANCSEntity ancs = new ANCSEntity();
        ancs.setCallIsOpen(true);
        ancs.setSkypeIsOpen(true);
        assertEquals(true, this.<Boolean>call(cb -> BluetoothLERequest.syncAncsSet(ancs, cb), OK));
        // Every reminder switch is sent, false ones included, with only calls and Skype switched
        // on from the entity.
        Settings.ANCSPush.Builder pushed = Settings.ANCSPush.newBuilder().setCallsReminder(true).setMessageReminder(false)
                .setWechatReminder(false).setQqReminder(false).setLinkedinReminder(false).setLineReminder(false)
                .setWhatsappReminder(false).setSkypeReminder(true).setOtherReminder(false);
        assertEquals(pushed.build(), Settings.ANCSPush.parseFrom(last(18).body));
        ancs.setWechatIsOpen(true);
        // userANCSSet sends the same command 18 message as syncAncsSet; the reused builder now
        // also expects WeChat on.
        assertEquals(true, this.<Boolean>call(cb -> BluetoothLERequest.userANCSSet(ancs, cb), OK));
        assertEquals(pushed.setWechatReminder(true).build(), Settings.ANCSPush.parseFrom(last(18).body));

        assertEquals(true, this.<Boolean>call(cb -> BluetoothLERequest.userSetBirthdayClock(true, "05:12:08:30", cb), OK));
        // The colons are stripped: "05:12:08:30" goes out as "05120830".
        assertEquals(Settings.BirthdayReminderPush.newBuilder().setBirthday("05120830").setEnable(true).build(),
                Settings.BirthdayReminderPush.parseFrom(last(24).body));

        assertEquals(true, this.<Boolean>call(cb -> BluetoothLERequest.userSetLongSeatRemind(true, 8, 22, cb), OK));
        // Hours 8 and 22 become zero-padded "HH:00" strings, while interval 1 and steps 20 to 200
        // come from the library, not from the caller.
        assertEquals(Settings.SedentaryReminderPush.newBuilder().setEnable(true).setStartTime("08:00").setEndTime("22:00")
                .setInterval(1).setMinSteps(20).setMaxSteps(200).build(),
                Settings.SedentaryReminderPush.parseFrom(last(0x13).body));

        assertEquals(true, this.<Boolean>call(cb -> BluetoothLERequest.sportSetHRWarning(true, 60, 180, cb), OK));
        // Low 60 and high 180 go out with both switches on and the heart-rate type.
        assertEquals(Settings.LowHighReminderPush.newBuilder().setEnable(true).setHrUpSwitch(true).setHrDownSwitch(true)
                .setType(Settings.LHT.lHR).setHigh(180).setLow(60).build(),
                Settings.LowHighReminderPush.parseFrom(last(0x20).body));

        assertEquals(true, this.<Boolean>call(cb -> BluetoothLERequest.sportSetSportTarget(true, 5000, 8000, cb), OK));
        // The second argument is the distance and the third the steps: 5000 lands in metresTarget,
        // 8000 in stepsTarget, and kcal is 0.
        assertEquals(Settings.SportTargetPush.newBuilder().setStepsTarget(8000).setMetresTarget(5000).setKcalTarget(0).build(),
                Settings.SportTargetPush.parseFrom(last(0x19).body));

        // Truncated to whole seconds because the time string has none; a send at 12:00:00.700
        // parses back as 12:00:00.000, which must not fall below before.
        long before = System.currentTimeMillis() / 1000 * 1000;
        assertEquals(true, this.<Boolean>call(cb -> BluetoothLERequest.userSetTime(true, false, cb), OK));
        DeviceTime.SetDeviceTimePush time = DeviceTime.SetDeviceTimePush.parseFrom(last(0x10).body);
        // Parsed in the default zone, so the check below requires the watch time to be local phone
        // time between before and now.
        long sent = new SimpleDateFormat("yyMMddHHmmss", Locale.getDefault()).parse(time.getTime()).getTime();
        assertTrue(time.getTime(), sent >= before && sent <= System.currentTimeMillis());
        // The zone goes in minutes: getOffset gives milliseconds, so +8 h, 28800000 ms, is sent as
        // 480.
        assertEquals(DeviceTime.SetDeviceTimePush.newBuilder().setIs24Hour(true).setIsEnglish(true).setTime(time.getTime())
                .setTimeZone(TimeZone.getDefault().getOffset(sent) / 60000).build(), time);

        // The constructor arguments map in order to age, height, male, weight, step size, max HR,
        // rest HR and metric, as the expected push shows.
        UserInfoEntity user = new UserInfoEntity(30, 175, true, 70, 75, 190, 55, true);
        assertEquals(true, this.<Boolean>call(cb -> BluetoothLERequest.syncNewProUserInfo(user, cb), OK));
        assertEquals(UserInfo.SetUserInfoPush.newBuilder().setAge(30).setHeight(175).setIsMale(true).setWeight(70)
                .setStepSize(75).setMaxHr(190).setRestHr(55).setIsMetric(true).build(),
                UserInfo.SetUserInfoPush.parseFrom(last(0x11).body));

        assertEquals(true, this.<Boolean>call(cb -> BluetoothLERequest.setWeatherInfo(weather(), cb), OK));
        Weather.WeatherPushNew sentWeather = Weather.WeatherPushNew.parseFrom(last(0x16).body);
        // Top-level fields are compared with the hourly and daily lists cleared; today's
        // temperatures go as signed bytes in the order current 20, min -5, max 25.
        assertEquals(Weather.WeatherPushNew.newBuilder().setCity("Town").setAqi("Good").setWeather("Sunny").setAltitude(120)
                        .setIcon(3).setTemp(ByteString.copyFrom(new byte[] {20, -5, 25})).build(),
                Weather.WeatherPushNew.newBuilder(sentWeather).clearHourlyList().clearDailyList().build());
        // One hourly entry per hour: entry 23 carries "h23", icon 23 and -23 as a single byte.
        assertEquals(24, sentWeather.getHourlyListCount());
        assertEquals(Weather.HourlyWeatherNew.newBuilder().setWeather("h23").setIcon(23)
                .setTemp(ByteString.copyFrom(new byte[] {-23})).build(), sentWeather.getHourlyList(23));
        // Five daily entries with min then max as bytes, so day 4 has -4 then 4.
        assertEquals(5, sentWeather.getDailyListCount());
        assertEquals(Weather.DailyWeatherNew.newBuilder().setWeather("d4").setIcon(4)
                .setTemp(ByteString.copyFrom(new byte[] {-4, 4})).build(), sentWeather.getDailyList(4));

        // A refusal from the watch still arrives with status 0; the false isSuc becomes the
        // callback's result.
        assertEquals(false, this.<Boolean>call(cb -> BluetoothLERequest.realHeartMonitor(true, cb), f -> bool(false)));
        assertEquals(Settings.SwitchSettingPush.newBuilder().setType(Settings.SwitchType.ST_RealHeart).setIsOpen(true).build(),
                Settings.SwitchSettingPush.parseFrom(last(83).body));
    }

    @Test
    public void deviceCallsSendDeviceInfoAndOperatePushes() throws Exception {
        connectE2();
        DeviceInfo.DeviceInfoPull info = DeviceInfo.DeviceInfoPull.newBuilder().setType(DeviceInfo.DT.E2)
                .setIsSupportAgps(true).setAgpsUpdateTime(1234).setGpsCalUpdateTime(5678).build();
        // Sync mode hands back the watch's DeviceInfoPull unchanged and pushes isFast true with an
        // empty pair code.
        assertEquals(info, this.<DeviceInfo.DeviceInfoPull>call(cb -> BluetoothLERequest.setE2SyncMode(true, cb), f -> info));
        // Each expectation below mutates this builder, so each one states only what differs from
        // the previous push.
        DeviceInfo.DeviceInfoPush.Builder push = DeviceInfo.DeviceInfoPush.newBuilder().setOnlyReturnType(false).setIsFast(true);
        assertEquals(push.setPairCode("").build(), DeviceInfo.DeviceInfoPush.parseFrom(last(1).body));

        // The library makes up a four-digit code, gives it to the callback and sends the same code
        // with isFast false.
        String code = this.<String>call(BluetoothLERequest::sendMatchCode, f -> info);
        assertTrue(code, code.matches("[0-9]{4}"));
        assertEquals(push.setIsFast(false).setPairCode(code).build(), DeviceInfo.DeviceInfoPush.parseFrom(last(1).body));
        // Clearing reports an empty string and sends the push without a pair code.
        assertEquals("", this.<String>call(BluetoothLERequest::clearMatchCode, f -> info));
        assertEquals(push.clearPairCode().build(), DeviceInfo.DeviceInfoPush.parseFrom(last(1).body));

        // A DeviceOpratePull with isSuc true becomes a true result; the new id goes out as the
        // uuid of command 21.
        assertEquals(true, this.<Boolean>call(cb -> BluetoothLERequest.changeWatchId("W-42", cb),
                f -> DeviceOp.DeviceOpratePull.newBuilder().setIsSuc(true).build()));
        assertEquals(DeviceOp.DeviceOpratePush.newBuilder().setUuid("W-42").build(), DeviceOp.DeviceOpratePush.parseFrom(last(21).body));
    }

    @Test
    public void fileSyncAsksForSummariesThenDetails() throws Exception {
        connectE2();
        // The watch's reply to each query comes back to the callback unchanged, so any parsed
        // message serves.
        FileCount.FileCountPull count = FileCount.FileCountPull.parseFrom(new byte[] {0x08, 0x07});
        assertEquals(count, this.<FileCount.FileCountPull>call(BluetoothLERequest::getE2FileCount, f -> count));
        // The count request, command 40, has an empty body.
        assertEquals(0, last(40).body.length);

        StepDay.StepDayListPull steps = StepDay.StepDayListPull.newBuilder()
                .addList(StepDay.StepDayInfo.parseFrom(new byte[] {0x08, 0x01}))
                .addList(StepDay.StepDayInfo.parseFrom(new byte[] {0x08, 0x02})).build();
        // Summary queries send their start index and count as index and length.
        StepDay.StepDayListPull stepList = call(cb -> BluetoothLERequest.getE2StepFileSummary(0, 10, cb), f -> steps);
        assertEquals(steps, stepList);
        assertEquals(StepDay.StepDayListPush.newBuilder().setIndex(0).setLength(10).build(), StepDay.StepDayListPush.parseFrom(last(2).body));
        StepDay.StepDayDetailPull stepDetail = StepDay.StepDayDetailPull.parseFrom(new byte[] {0x08, 0x03});
        // A detail query embeds the chosen summary entry whole as info, next to its own index and
        // length.
        assertEquals(stepDetail, this.<StepDay.StepDayDetailPull>call(
                cb -> BluetoothLERequest.getE2StepFileDetail(stepList.getList(1), 3, 50, cb), f -> stepDetail));
        assertEquals(StepDay.StepDayDetailPush.newBuilder().setIndex(3).setLength(50).setInfo(steps.getList(1)).build(),
                StepDay.StepDayDetailPush.parseFrom(last(3).body));

        HrDay.HRDayListPull hrs = HrDay.HRDayListPull.newBuilder()
                .addList(HrDay.HRDayInfo.parseFrom(new byte[] {0x08, 0x04})).build();
        HrDay.HRDayListPull hrList = call(cb -> BluetoothLERequest.getE2HRFileSummary(2, 5, cb), f -> hrs);
        assertEquals(hrs, hrList);
        assertEquals(HrDay.HRDayListPush.newBuilder().setIndex(2).setLength(5).build(), HrDay.HRDayListPush.parseFrom(last(8).body));
        HrDay.HRDayDetailPull hrDetail = HrDay.HRDayDetailPull.parseFrom(new byte[] {0x08, 0x05});
        assertEquals(hrDetail, this.<HrDay.HRDayDetailPull>call(
                cb -> BluetoothLERequest.getE2HrFileDetail(hrList.getList(0), 0, 180, cb), f -> hrDetail));
        assertEquals(HrDay.HRDayDetailPush.newBuilder().setIndex(0).setLength(180).setInfo(hrs.getList(0)).build(),
                HrDay.HRDayDetailPush.parseFrom(last(9).body));

        GpsTime.GPSTimeListPull gps = GpsTime.GPSTimeListPull.newBuilder()
                .addList(GpsTime.GPSTimeInfo.newBuilder().setTime("240307081500").setTimeZone(480)).build();
        // GPS queries copy only time and time zone from the chosen entry instead of embedding it.
        GpsTime.GPSTimeListPull gpsList = call(cb -> BluetoothLERequest.getE2GPSFileSummary(1, 4, cb), f -> gps);
        assertEquals(gps, gpsList);
        assertEquals(GpsTime.GPSTimeListPush.newBuilder().setIndex(1).setLength(4).build(), GpsTime.GPSTimeListPush.parseFrom(last(4).body));
        GpsTime.GPSTimeInfo run = gpsList.getList(0);
        GpsTime.GPSTimeDetailPull gpsDetail = GpsTime.GPSTimeDetailPull.parseFrom(new byte[] {0x08, 0x06});
        assertEquals(gpsDetail, this.<GpsTime.GPSTimeDetailPull>call(cb -> BluetoothLERequest.getE2GPSDetail(run, 0, 20, cb), f -> gpsDetail));
        assertEquals(GpsTime.GPSTimeDetailPush.newBuilder().setIndex(0).setLength(20).setTime("240307081500").setTimeZone(480).build(),
                GpsTime.GPSTimeDetailPush.parseFrom(last(5).body));
        GpsTime.GPSTimeLapListPull laps = GpsTime.GPSTimeLapListPull.parseFrom(new byte[] {0x08, 0x07});
        // The lap query goes out as command 48, the same number passed as getE2GPSLap's last
        // argument.
        assertEquals(laps, this.<GpsTime.GPSTimeLapListPull>call(cb -> BluetoothLERequest.getE2GPSLap(run, 1, 30, 48, cb), f -> laps));
        assertEquals(GpsTime.GPSTimeLapListPush.newBuilder().setIndex(1).setLength(30).setTime("240307081500").setTimeZone(480).build(),
                GpsTime.GPSTimeLapListPush.parseFrom(last(48).body));
        GpsTime.GPSTimeSupendListPull pauses = GpsTime.GPSTimeSupendListPull.parseFrom(new byte[] {0x08, 0x08});
        // The pause list uses command 7 with the same time and zone fields.
        assertEquals(pauses, this.<GpsTime.GPSTimeSupendListPull>call(cb -> BluetoothLERequest.getE2GPSSupend(run, 2, 40, cb), f -> pauses));
        assertEquals(GpsTime.GPSTimeSupendListPush.newBuilder().setIndex(2).setLength(40).setTime("240307081500").setTimeZone(480).build(),
                GpsTime.GPSTimeSupendListPush.parseFrom(last(7).body));
    }

    @Test
    public void badRepliesResendTheSameFrameThenFail() {
        connectE2();
        // Four replies the library must reject: a corrupted last byte, a package number one off,
        // another command id with an empty body, and a one-byte body that is not a complete
        // protobuf message.
        List<Function<E2Request, List<byte[]>>> faults = Arrays.asList(
                f -> {
                    List<byte[]> bad = replyTo(f, bool(true));
                    // Flips the low bit of the final byte of the last notification, leaving
                    // package number and command id intact.
                    bad.get(bad.size() - 1)[bad.get(bad.size() - 1).length - 1] ^= 1;
                    return bad;
                },
                f -> e2Reply(f.pkgNo + 1, f.cmdId, bool(true).toByteArray()),
                f -> e2Reply(f.pkgNo, 153, new byte[0]),
                f -> e2Reply(f.pkgNo, f.cmdId, new byte[] {(byte) 0xff}));
        // Each fault must use up the three tries set in connectE2: three frames, then status -1
        // reported once.
        for (Function<E2Request, List<byte[]>> fault : faults) {
            requests.clear();
            answer = fault;
            List<Integer> codes = Collections.synchronizedList(new ArrayList<>());
            BluetoothLERequest.userSetBirthdayClock(true, "05:12:08:30", (code, ok) -> codes.add(code));
            assertTrue(waitFor(() -> !codes.isEmpty(), WAIT));
            assertEquals(Collections.singletonList(-1), codes);
            // WAIT is shorter than the 30 s write timeout, so these three sends have to be set off
            // by the rejected replies rather than by timeouts.
            assertEquals(3, requests.size());
            // A resend repeats the frame byte for byte, package number included.
            assertArrayEquals(requests.get(0).raw, requests.get(1).raw);
            assertArrayEquals(requests.get(0).raw, requests.get(2).raw);
        }

        // A wrong reply, then a right one split over three notifications: the resend is answered.
        requests.clear();
        AtomicInteger replies = new AtomicInteger();
        byte[] longBody = new byte[44];
        Arrays.fill(longBody, (byte) 'x');
        System.arraycopy(new byte[] {0x08, 0x01, 0x12, 40}, 0, longBody, 0, 4);
        // The first reply is the corrupted one and every later reply carries longBody; replies
        // counts answers across frames.
        answer = f -> replies.getAndIncrement() == 0 ? faults.get(0).apply(f) : e2Reply(f.pkgNo, f.cmdId, longBody);
        AtomicReference<Object> got = new AtomicReference<>();
        BluetoothLERequest.changeWatchId("W-42", (code, ok) -> got.set(code + ":" + ok));
        assertTrue(waitFor(() -> got.get() != null, WAIT));
        assertEquals("0:true", got.get());
        // One rejected reply costs one resend, and the answer to the second frame ends the call
        // with success.
        assertEquals(2, requests.size());
        assertArrayEquals(requests.get(0).raw, requests.get(1).raw);
    }

    /**
     * Fills an alarm through the entity's setters; its name stays unset unless the caller adds
     * one.
     */
    private static AlarmEntity alarm(int type, String time, String repeat, boolean enable, int remind) {
        AlarmEntity alarm = new AlarmEntity();
        alarm.setType(type);
        alarm.setTime(time);
        alarm.setRepeatType(repeat);
        alarm.setEnable(enable);
        alarm.setRemindType(remind);
        return alarm;
    }

    /**
     * Values are easy to trace in the sent message: hour i has state "hi", icon i and temperature
     * -i, and day i has state "di", icon i, max i and min -i.
     */
    private static WeatherEntity weather() {
        WeatherEntity weather = new WeatherEntity();
        weather.setCityName("Town");
        weather.setAirQuality("Good");
        weather.setWeatherState("Sunny");
        weather.setAltitude(120);
        weather.setIcon(3);
        weather.setDayTemp(20);
        weather.setDayMinTemp(-5);
        weather.setDayMaxTemp(25);
        List<String> hourStates = new ArrayList<>();
        List<Integer> hourTemps = new ArrayList<>();
        List<Integer> hourIcons = new ArrayList<>();
        for (int i = 0; i < 24; i++) {
            hourStates.add("h" + i);
            hourTemps.add(-i);
            hourIcons.add(i);
        }
        weather.setHoursWeatherState(hourStates);
        weather.setHoursTemp(hourTemps);
        weather.setHoursIcon(hourIcons);
        List<String> dayStates = new ArrayList<>();
        List<Integer> dayIcons = new ArrayList<>();
        List<Integer> dayMax = new ArrayList<>();
        List<Integer> dayMin = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            dayStates.add("d" + i);
            dayIcons.add(i);
            dayMax.add(i);
            dayMin.add(-i);
        }
        weather.setFuture5DayWeatherState(dayStates);
        weather.setFuture5DayWeatherStateIcon(dayIcons);
        weather.setFuture5DayMaxTemp(dayMax);
        weather.setFuture5DayMinTemp(dayMin);
        return weather;
    }
}
