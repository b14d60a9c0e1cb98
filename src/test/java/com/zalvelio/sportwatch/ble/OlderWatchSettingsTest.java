package com.zalvelio.sportwatch.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalvelio.sportwatch.ble.entity.ANCSEntity;
import com.zalvelio.sportwatch.ble.entity.WeatherEntity;
import com.zalvelio.sportwatch.ble.protocol.action.entity.PPMData;
import com.zalvelio.sportwatch.ble.util.BleUtils;
import com.zalvelio.sportwatch.stub.WatchStandIn;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class OlderWatchSettingsTest extends OlderWatchTest {

    /**
     * A C1 watch gets its own UI, sport auto-switch and notification requests, and its weather
     * packet carries the icon section, so assertWeather is called with false.
     */
    @Test
    public void watchSpecificSettings() {
        connectWatch("C1_1234", 0x100);
        answer("UUIC1", reply("UUIC1OK"));
        answer("SEXERCISEAUTO", reply("SEXERCISEAUTOOK"));
        answer("AANCS", reply("AANCSOK"));
        assertTrue(ok(frame("UUIC1VLA1"), cb -> BluetoothLERequest.userC1DeviceUISet("A1", cb)));
        // The boolean true is sent as a single byte 1 after the SEXERCISEAUTO head.
        assertTrue(ok(frame("SEXERCISEAUTO", 1), cb -> BluetoothLERequest.userC1SportAutoSwitch(true, cb)));
        ANCSEntity ancs = new ANCSEntity();
        ancs.setCallIsOpen(true);
        ancs.setWechatIsOpen(true);
        assertTrue(ok(frame("AANCSPEMDWEQD"), cb -> BluetoothLERequest.userANCSSet(ancs, cb)));
        assertWeather(false);
    }

    /**
     * An S6 with type code 9 gets the weather packet without the icon section.
     */
    @Test
    public void weatherIsSimpleForAnS6() {
        connectWatch("S6_1234", 9);
        assertWeather(true);
    }

    /** Sets the weather and checks the whole WEATHER packet the watch received, CRC included. */
    private void assertWeather(boolean simple) {
        WeatherEntity weather = new WeatherEntity();
        weather.setCityName("Xi");
        weather.setWeatherState("Sun");
        weather.setAirQuality("Good");
        weather.setDayMaxTemp(30);
        weather.setDayMinTemp(20);
        weather.setDayTemp(25);
        weather.setIcon(7);
        List<String> hourStates = new ArrayList<>();
        List<Integer> hourTemps = new ArrayList<>();
        List<Integer> hourIcons = new ArrayList<>();
        for (int i = 0; i < 24; i++) {
            hourStates.add("c");
            hourTemps.add(i);
            hourIcons.add(100 + i);
        }
        weather.setHoursWeatherState(hourStates);
        weather.setHoursTemp(hourTemps);
        weather.setHoursIcon(hourIcons);
        weather.setFuture5DayWeatherState(Arrays.asList("a", "b", "c", "d", "e"));
        weather.setFuture5DayWeatherStateIcon(Arrays.asList(1, 2, 3, 4, 5));
        weather.setFuture5DayMaxTemp(Arrays.asList(31, 32, 33, 34, 35));
        weather.setFuture5DayMinTemp(Arrays.asList(21, 22, 23, 24, 25));

        // The body holds text fields separated by commas, while every temperature is a raw byte;
        // with simple true it comes to 111 bytes.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.writeBytes("Xi,Sun,Good,".getBytes(StandardCharsets.UTF_8));
        body.writeBytes(new byte[] {30, 20, 25});
        body.writeBytes(",c,c,c,c,c,c,c,c,c,c,c,c,c,c,c,c,c,c,c,c,c,c,c,c,".getBytes(StandardCharsets.UTF_8));
        for (int i = 0; i < 24; i++) {
            body.write(i);
        }
        body.writeBytes(",a,b,c,d,e,".getBytes(StandardCharsets.UTF_8));
        body.writeBytes(new byte[] {31, 32, 33, 34, 35, ',', 21, 22, 23, 24, 25, ','});
        // Only the full form appends the icons, each as two bytes high byte first: the day icon 7
        // becomes 0,7 and hour icon 123 becomes 0,123.
        if (!simple) {
            body.writeBytes(new byte[] {0, 7, ','});
            for (int i = 0; i < 24; i++) {
                body.writeBytes(new byte[] {0, (byte) (100 + i)});
            }
            body.writeBytes(new byte[] {',', 0, 1, 0, 2, 0, 3, 0, 4, 0, 5, ','});
        }
        // The packet is seven bytes of WEATHER head, a two-byte length, the body and a two-byte
        // CRC; a simple body of 111 bytes gives 122, and the full one gives 185.
        int length = 7 + 2 + body.size() + 2;
        byte[] expected = new byte[length];
        System.arraycopy("WEATHER".getBytes(StandardCharsets.US_ASCII), 0, expected, 0, 7);
        // The length field is high byte first and counts the whole packet, head and CRC included.
        expected[7] = (byte) (length >> 8);
        expected[8] = (byte) length;
        System.arraycopy(body.toByteArray(), 0, expected, 9, body.size());
        // The CRC covers everything before it and, unlike the length, is stored low byte first.
        short crc = BleUtils.genCrc(Arrays.copyOf(expected, length - 2));
        expected[length - 2] = (byte) crc;
        expected[length - 1] = (byte) (crc >> 8);

        answer("WEATHER", reply("WEATHEROK"));
        Got<Boolean> got = call(cb -> BluetoothLERequest.setWeatherInfo(weather, cb));
        assertEquals(0, got.status);
        assertTrue(got.data);
        // The packet goes out in 20-byte writes, so 122 bytes need (122 + 19) / 20 = 7 writes. The
        // comparison pads the expected bytes with zeros to 7 * 20 = 140, so the last write must
        // arrive zero-padded to a full 20 bytes.
        int chunks = (length + 19) / 20;
        assertTrue(settle(() -> watch.written(WatchStandIn.DATA).size() >= chunks));
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        for (byte[] chunk : watch.written(WatchStandIn.DATA).subList(0, chunks)) {
            packet.writeBytes(chunk);
        }
        assertArrayEquals(Arrays.copyOf(expected, chunks * 20), packet.toByteArray());
    }

    /**
     * Factory-test requests on an S2 send the pressure, PPM and settings values as big-endian
     * 16-bit numbers, and the transfer requests get their data echoed back.
     */
    @Test
    public void factoryTestCommands() {
        connectWatch("S2_1234", 1);
        answer("SPRES", reply("SPRESOK"));
        answer("CALTIME", reply("CALTIMEOK"));
        // The RPPM reply carries 0x012C and 0xFFF6, which readPPMForTest must turn into 300 and,
        // read as a signed 16-bit value, -10.
        answer("RPPM", reply("RPPM", 0x01, 0x2C, 0xFF, 0xF6));
        answer("TESTSS", reply("TESTSSOK"));
        answer("TESTSE", reply("TESTSEOK"));
        answer("TESTP", reply("TESTPOK"));
        byte[] payload = "ABCDEFGHIJKLMNOPQRSTabcdefghijklmnopqrst".getBytes(StandardCharsets.US_ASCII);
        // Only the first 20-byte piece of the payload has an echo registered, and the watch
        // returns it unchanged.
        answer("ABCDEFGHIJKLMNOPQRST", Arrays.copyOf(payload, 20));
        // 1013 is 0x03F5, sent high byte first.
        assertTrue(ok(frame("SPRES", 0x03, 0xF5), cb -> BluetoothLERequest.sendPressureForTest((short) 1013, cb)));
        // 300 and 60 are sent as 0x012C and 0x003C.
        assertTrue(ok(frame("CALTIME", 0x01, 0x2C, 0x00, 0x3C), cb -> BluetoothLERequest.sendPPMForTest(300, 60, cb)));
        PPMData ppm = ok(frame("RPPM"), BluetoothLERequest::readPPMForTest);
        assertEquals(300, ppm.getPpmValue());
        assertEquals(-10, ppm.getMsdValue());
        assertTrue(ok("TESTSS".getBytes(StandardCharsets.US_ASCII), BluetoothLERequest::transStart));
        Got<Boolean> data = call(cb -> BluetoothLERequest.transData(0, payload, cb));
        assertEquals(0, data.status);
        assertTrue(data.data);
        // The 40-byte payload is written as two 20-byte pieces, in order.
        assertEquals(payload.length / 20, watch.written(WatchStandIn.DATA).size());
        assertArrayEquals(payload, joined(WatchStandIn.DATA));
        assertTrue(ok("TESTSE".getBytes(StandardCharsets.US_ASCII), BluetoothLERequest::transEnd));
        // Each comma-separated number becomes two bytes high byte first, so 300 becomes 1,44; the
        // copy keeps only the TESTP head and the ten value bytes.
        assertTrue(ok(Arrays.copyOf(frame("TESTP", 0, 1, 0, 2, 0, 3, 1, 44, 0, 5), 15),
                cb -> BluetoothLERequest.postSettings("1,2,3,300,5", cb)));

        // The Run variants report an Integer code, 0 on success, instead of a Boolean.
        assertEquals(Integer.valueOf(0), ok("TESTSS".getBytes(StandardCharsets.US_ASCII), BluetoothLERequest::transStartRun));
        assertEquals(Integer.valueOf(0), this.<Integer>call(cb -> BluetoothLERequest.transDataRun(payload, cb)).data);
        assertArrayEquals(payload, joined(WatchStandIn.DATA));
        assertEquals(Integer.valueOf(0), ok("TESTSE".getBytes(StandardCharsets.US_ASCII), BluetoothLERequest::transEndRun));
        // A last piece shorter than 20 bytes: its echo comes back zero-padded.
        byte[] shortPiece = "SHORT".getBytes(StandardCharsets.US_ASCII);
        answer("SHORT", shortPiece);
        // Ten copies of the 40-byte payload plus the 5-byte piece make 405 bytes, so the last
        // write is the short piece.
        ByteArrayOutputStream longPayload = new ByteArrayOutputStream();
        for (int i = 0; i < 10; i++) {
            longPayload.writeBytes(payload);
        }
        longPayload.writeBytes(shortPiece);
        assertEquals(Integer.valueOf(0), this.<Integer>call(cb -> BluetoothLERequest.transDataRun(longPayload.toByteArray(), cb)).data);
        assertArrayEquals(longPayload.toByteArray(), joined(WatchStandIn.DATA));
        // With the SHORT echo removed the watch stays silent, and transData must end with code -1
        // within the 15 seconds allowed.
        answers.remove("SHORT");
        AtomicReference<Integer> unechoed = new AtomicReference<>();
        BluetoothLERequest.transData(0, shortPiece, (code, acked) -> unechoed.set(code));
        assertTrue(waitFor(() -> unechoed.get() != null, 15000));
        assertEquals("no echo", Integer.valueOf(-1), unechoed.get());
        // Clearing first means the check sees only the one-way transfer, which goes to the command
        // characteristic as two 20-byte writes and waits for no reply.
        watch.clearWritten();
        BluetoothLERequest.oneWayTransRun(payload, (status, result) -> { });
        assertTrue(settle(() -> watch.written(WatchStandIn.COMMAND).size() == 2));
        assertArrayEquals(payload, joined(WatchStandIn.COMMAND));
    }
}
