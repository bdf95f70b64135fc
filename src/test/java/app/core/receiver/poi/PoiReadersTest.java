/*
 * Writes tiny recordings in each GPS layout to a temporary folder and reads them back through the
 * handler's getPoiList. The chip is chosen by the firmware code saved in DeviceConfig. The file
 * name decides which reader runs: an indexed MP4, a freeGPS block scan, a transport stream, or a
 * plain NMEA text scan. The MP4 containers are built with big-endian size-prefixed boxes, and the
 * GPS records are little-endian past their headers. Each case checks the point count, the inactive
 * flag for a 'V' status, converted coordinates and speed, and that a file with no GPS data gives
 * null rather than an empty list.
 */
package app.core.receiver.poi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.config.AppConstants;
import app.core.activity.DeviceConfig;
import app.core.activity.DrHelper;
import app.media.gps.PoiInfo;

/**
 * The handler's getPoiList picks the reader by file name and chip; each reader is fed a tiny
 * recording built here in the layout it documents.
 */
@RunWith(RobolectricTestRunner.class)
public class PoiReadersTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * %02d fills the seconds of the time 0102ss and %s the status. The date field 150826 (ddmmyy)
     * reads as 2026-08-15. 2232.1000 N gives 22 + 32.1/60 = 22.535, and 11354.2000 E gives 113 +
     * 54.2/60 ≈ 113.90333. 10 knots × 1.852 = 18.52 km/h, and the course is 45.
     */
    private static final String RMC = "$GPRMC,0102%02d.000,%s,2232.1000,N,11354.2000,E,10.00,45.0,150826,,,A*00\r\n";

    @Test
    public void nt9xReadsNovatekIndexThenFreeGpsBlocksAndTsStreams() throws Exception {
        // The shipped firmware code selects the chip whose readers take the freeGPS and TS
        // formats; the other test saves "OTHER" to get the NMEA scanner.
        DeviceConfig.saveConfig(RuntimeEnvironment.getApplication(), "", AppConstants.firmwareCode, "", "");
        byte[] ftyp = box("ftyp", "isom".getBytes());
        // Novatek: 'free' GPS boxes in file order, indexed by moov/'gps '
        ByteBuffer index = le(16).order(ByteOrder.BIG_ENDIAN);
        for (int s = 0; s < 2; s++) {
            index.putInt(ftyp.length + s * 0x5c).putInt(0x5c);
        }
        byte[] nt = cat(ftyp, ntBlock(0, 'A'), ntBlock(1, 'V'),
                box("moov", box("gps ", cat(new byte[8], index.array()))));
        List<PoiInfo> list = DrHelper.getCallback().getPoiList(write("2026_0101_120000.MP4", nt));
        assertEquals(2, list.size());
        // Year 24, month 5, day 17 gives 2024-05-17. 3150.5 N is 31 + 50.5/60 ≈ 31.841667.
        // 11820.25 W is −(118 + 20.25/60) = −118.3375. 30 knots × 1.852 km/h.
        assertPoint(list.get(0), "2024-05-17 12:00:00", 31.841667f, -118.3375f, 30f * 1.852f, 90f);
        // The second block was written with status 'V', so it is listed but not active.
        assertFalse(list.get(1).active);

        // no index: FallbackPoiReader finds the "Type 2" freeGPS blocks
        byte[] mov = cat(ftyp, type2Block(5), type2Block(6), box("moov", new byte[0]));
        list = DrHelper.getCallback().getPoiList(write("b.MOV", mov));
        assertEquals(2, list.size());
        // The block with s = 6 gives 08:30:06. 3345.0 S is −(33 + 45/60) = −33.75, and 15112.5 E
        // is 151 + 12.5/60 ≈ 151.20833.
        assertPoint(list.get(1), "2025-01-02 08:30:06", -33.75f, 151.20833f, 10f * 1.852f, 180f);
        assertNull(DrHelper.getCallback().getPoiList(write("none.mp4", cat(ftyp, box("moov", new byte[0])))));

        // TS: RMC sentences in the PES payload of a private-data stream listed in the PMT
        ByteArrayOutputStream ts = new ByteArrayOutputStream();
        // PAT on PID 0: table 0x00, section length 13, program 1 whose PMT is on PID 0x100 (e100
        // with the reserved bits).
        ts.write(packet(0, hex("00b00d0001c100000001e100")));
        // PMT on PID 0x100: PCR PID 0x101, no program info, and one stream of type 0x06 (private
        // PES data) on PID 0x102, which the reader follows.
        ts.write(packet(0x100, hex("02b0120001c10000e101f00006e102f000")));
        byte[] noTrack = ts.toByteArray();
        for (int s = 0; s < 3; s++) {
            // PES header: start code 00 00 01, stream id 0xbd, length 0, flags 0x80 0x00 and
            // header-data length 0, so the RMC text starts right after.
            String pes = "\0\0\1\u00bd\0\0\u0080\0\0" + String.format(RMC, s, s == 0 ? "V" : "A");
            ts.write(packet(0x102, pes));
        }
        list = DrHelper.getCallback().getPoiList(write("a.ts", ts.toByteArray()));
        assertEquals(3, list.size());
        assertFalse(list.get(0).active);
        assertPoint(list.get(2), "2026-08-15 01:02:02", 22.535f, 113.903336f, 18.52f, 45f);
        assertNull(DrHelper.getCallback().getPoiList(write("b.TS", noTrack)));
    }

    @Test
    public void otherChipsReadNmeaSentencesAnywhereInTheFile() throws Exception {
        DeviceConfig.saveConfig(RuntimeEnvironment.getApplication(), "", "OTHER", "", "");
        StringBuilder text = new StringBuilder("\0\0\0\u0010mdat");
        for (int s = 0; s < 2; s++) {
            // Each second carries one GGA and the same RMC twice; four RMC sentences give two
            // points, so repeated sentences are not listed twice.
            text.append("$GPGGA,x\r\n").append(String.format(RMC, s, "A")).append(String.format(RMC, s, "A"));
        }
        List<PoiInfo> list = DrHelper.getCallback().getPoiList(
                write("c.mp4", text.toString().getBytes(StandardCharsets.ISO_8859_1)));
        assertEquals(2, list.size());
        assertPoint(list.get(1), "2026-08-15 01:02:01", 22.535f, 113.903336f, 18.52f, 45f);
        // 4096 zero bytes hold no sentence, which gives null.
        assertNull(DrHelper.getCallback().getPoiList(write("d.mp4", new byte[4096])));
    }

    private static void assertPoint(PoiInfo p, String date, float lat, float lon, float kmh, float angle) {
        assertTrue(p.active);
        assertEquals(date, p.date);
        assertEquals(lat, p.latitude, 1e-4);
        assertEquals(lon, p.longitude, 1e-4);
        assertEquals(kmh, p.speed, 1e-3);
        assertEquals(angle, p.angle, 1e-3);
    }

    /** Novatek record: 12:00:s on 2024-05-17, N/W, DDDMM.MMMM floats, knots. */
    private static byte[] ntBlock(int s, char status) {
        // The size and "freeGPS " tag are big-endian. From 0x30 come little-endian ints for hour,
        // minute, second, two-digit year, month and day, then status and hemisphere bytes, then
        // floats for latitude, longitude, speed and angle.
        ByteBuffer b = le(0x5c);
        b.order(ByteOrder.BIG_ENDIAN).putInt(0x5c).put("freeGPS ".getBytes()).order(ByteOrder.LITTLE_ENDIAN);
        b.position(0x30);
        b.putInt(12).putInt(0).putInt(s).putInt(24).putInt(5).putInt(17);
        b.put((byte) status).put((byte) 'N').put((byte) 'W').put((byte) 0);
        b.putFloat(3150.5f).putFloat(11820.25f).putFloat(30f + s).putFloat(90f);
        return b.array();
    }

    /** "Type 2" record: 08:30:s on 2025-01-02, S/E, doubles. */
    private static byte[] type2Block(int s) {
        // From 0x30 come hour, minute, second and the status as an int. Latitude and longitude are
        // doubles, each followed by a hemisphere int and a padding int. Then come speed and angle
        // doubles, and the year, month and day.
        ByteBuffer b = le(0x7c);
        b.order(ByteOrder.BIG_ENDIAN).putInt(0x7c).put("freeGPS ".getBytes()).order(ByteOrder.LITTLE_ENDIAN);
        b.position(0x30);
        b.putInt(8).putInt(30).putInt(s).putInt('A');
        b.putDouble(3345.0).putInt('S').putInt(0).putDouble(15112.5).putInt('E').putInt(0);
        b.putDouble(10.0).putDouble(180.0).putInt(25).putInt(1).putInt(2);
        return b.array();
    }

    /** One 188-byte packet, payload unit start, padded with 0xff. */
    private static byte[] packet(int pid, String payload) {
        byte[] p = new byte[188];
        java.util.Arrays.fill(p, (byte) 0xff);
        p[0] = 0x47;
        // 0x40 sets payload-unit-start, and the top bits of the PID go in the low bits. Byte 3
        // 0x10 means payload only, continuity counter 0.
        p[1] = (byte) (0x40 | (pid >> 8));
        p[2] = (byte) pid;
        p[3] = 0x10;
        byte[] b = payload.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(b, 0, p, 4, b.length);
        return p;
    }

    /** Pointer field 0 then the section bytes given in hex (CRC left out: the reader skips it). */
    private static String hex(String s) {
        // The leading NUL is the pointer field that precedes a section when payload-unit-start is
        // set.
        StringBuilder sb = new StringBuilder("\0");
        for (int i = 0; i < s.length(); i += 2) {
            sb.append((char) Integer.parseInt(s.substring(i, i + 2), 16));
        }
        return sb.toString();
    }

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static byte[] box(String type, byte[] payload) {
        // The box size is big-endian and counts the 8-byte size-and-type header.
        return cat(ByteBuffer.allocate(4).putInt(8 + payload.length).array(), type.getBytes(), payload);
    }

    private static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }

    private String write(String name, byte[] data) throws Exception {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), data);
        return f.getPath();
    }
}
