/*
 * Reads a freeGPS track in two ways that share helpers. read walks the ISO box tree: it finds
 * 'moov' at top level, then the 'gps ' box inside it, and follows each index entry to a block
 * whose tag is checked before decode turns it into a PoiInfo. scan, with its Window callback, is
 * the brute-force path used by the other readers, feeding the file in overlapping 1 MiB windows.
 * formatDate, toDegrees, le32 and be32 are shared with those readers, and formatDate's string is
 * what DefaultPoiReader compares to drop repeated seconds.
 */
package app.core.receiver.poi;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.media.gps.PoiInfo;

/**
 * Reads the GPS track of a Novatek recording (MP4/MOV).
 *
 * Layout (Novatek "freeGPS", as described by exiftool's QuickTimeStream "Type 3" and Sergei
 * Franco's nvtk_mp42gpx): the 'moov' box holds a 'gps ' box: 8-byte box header, 8 bytes
 * (version/date), then one 8-byte entry per second, big-endian {uint32 file offset, uint32 size}.
 * Each entry points at a 'free' box whose payload starts with "GPS ". Inside that box, little-endian:
 * 0x30 hour, 0x34 minute, 0x38 second, 0x3c year-2000, 0x40 month, 0x44 day (uint32 each),
 * 0x48 status 'A' (valid) / 'V', 0x49 'N'/'S', 0x4a 'E'/'W', 0x4c float latitude and 0x50 float
 * longitude (DDDMM.MMMM), 0x54 float speed (knots), 0x58 float heading (degrees).
 */
public class NtPoiReader {

    /**
     * One knot is exactly 1.852 km/h; every reader stores speed in km/h.
     */
    static final float KNOTS_TO_KMH = 1.852f;

    /**
     * One PoiInfo per entry of the 'gps ' box, or null when the file has no such box or no record.
     */
    public static List<PoiInfo> read(String path) {
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            // Box results are {offset, size}, with size counting the header.
            long[] gpsBox = findBox(file, 0, file.length(), "moov");
            if (gpsBox == null) {
                return null;
            }
            // Searches only moov's payload, starting just past its 8-byte header.
            gpsBox = findBox(file, gpsBox[0] + 8, gpsBox[0] + gpsBox[1], "gps ");
            if (gpsBox == null) {
                return null;
            }
            List<PoiInfo> list = new ArrayList<>();
            byte[] entry = new byte[8];
            // Entries start 16 bytes into the box, past its header and the 8 version/date bytes; a
            // trailing piece shorter than 8 bytes is ignored.
            for (long pos = gpsBox[0] + 16; pos + 8 <= gpsBox[0] + gpsBox[1]; pos += 8) {
                file.seek(pos);
                file.readFully(entry);
                long offset = be32(entry, 0);
                // A size of 2^31 or more turns negative and is rejected below along with the
                // too-small ones.
                int size = (int) be32(entry, 4);
                // 0x5c bytes cover the last field read, the heading at 0x58; unused entries hold
                // offset 0, and an entry pointing past the end is skipped instead of failing
                // readFully.
                if (offset == 0 || size < 0x5c || offset + size > file.length()) {
                    continue;
                }
                byte[] block = new byte[0x5c];
                file.seek(offset);
                file.readFully(block);
                // Bytes 4 to 11 are the box type 'free' followed by 'GPS '.
                if (!"freeGPS ".equals(new String(block, 4, 8, "ISO-8859-1"))) {
                    continue;
                }
                PoiInfo info = decode(block);
                if (info != null) {
                    list.add(info);
                }
            }
            // Gives null rather than an empty list, both when nothing decoded and on any
            // exception.
            return list.isEmpty() ? null : list;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Decodes the record of one freeGPS block (offsets from the start of the box), or null when the
     * status byte is neither 'A' nor 'V'.
     */
    static PoiInfo decode(byte[] block) {
        // Only a status of 'A' or 'V' accepts the record; a 'V' record keeps its time but gets no
        // position.
        char status = (char) block[0x48];
        if (status != 'A' && status != 'V') {
            return null;
        }
        PoiInfo info = new PoiInfo();
        info.active = status == 'A';
        info.date = formatDate((int) le32(block, 0x3c), (int) le32(block, 0x40), (int) le32(block, 0x44),
                (int) le32(block, 0x30), (int) le32(block, 0x34), (int) le32(block, 0x38));
        if (info.active) {
            // Floats stored as little-endian IEEE bits, then converted from DDDMM.MMMM; any
            // hemisphere byte other than 'S' or 'W' counts as positive.
            info.latitude = (float) toDegrees(Float.intBitsToFloat((int) le32(block, 0x4c)), (char) block[0x49] == 'S');
            info.longitude = (float) toDegrees(Float.intBitsToFloat((int) le32(block, 0x50)), (char) block[0x4a] == 'W');
            info.speed = Float.intBitsToFloat((int) le32(block, 0x54)) * KNOTS_TO_KMH;
            info.angle = Float.intBitsToFloat((int) le32(block, 0x58));
        }
        return info;
    }

    /**
     * Finds the first box of the given type between start and end; returns {offset, size}.
     */
    static long[] findBox(RandomAccessFile file, long start, long end, String type) throws Exception {
        byte[] header = new byte[16];
        long pos = start;
        while (pos + 8 <= end) {
            file.seek(pos);
            file.readFully(header, 0, 8);
            long size = be32(header, 0);
            // Size 1 means a 64-bit size follows the type; size 0 means the box runs to end.
            if (size == 1) {
                file.readFully(header, 8, 8);
                size = (be32(header, 8) << 32) | be32(header, 12);
            } else if (size == 0) {
                size = end - pos;
            }
            // A size under 8 can't hold a header and would stop pos from moving forward, so the
            // walk gives up.
            if (size < 8) {
                return null;
            }
            if (type.equals(new String(header, 4, 4, "ISO-8859-1"))) {
                return new long[]{pos, size};
            }
            pos += size;
        }
        return null;
    }

    /**
     * DDDMM.MMMM to signed decimal degrees.
     */
    static double toDegrees(double value, boolean negative) {
        // Example: 4807.038 gives 48 degrees and 7.038 minutes, 48 + 7.038/60 = 48.1173, or
        // -48.1173 when negative is set.
        int degrees = (int) (value / 100);
        double result = degrees + (value - degrees * 100) / 60;
        return negative ? -result : result;
    }

    static String formatDate(int year, int month, int day, int hour, int minute, int second) {
        // Two-digit years, as in RMC or year-2000 fields, get 2000 added: 23 becomes 2023.
        if (year < 2000) {
            year += 2000;
        }
        // Locale.ENGLISH keeps ASCII digits whatever the device locale, so the strings compare
        // equal across readers.
        return String.format(Locale.ENGLISH, "%04d-%02d-%02d %02d:%02d:%02d", year, month, day, hour, minute, second);
    }

    static long be32(byte[] b, int off) {
        // Masking with 0xffL stops sign extension of each byte, so the result is 0 to 2^32-1.
        return ((b[off] & 0xffL) << 24) | ((b[off + 1] & 0xffL) << 16) | ((b[off + 2] & 0xffL) << 8) | (b[off + 3] & 0xffL);
    }

    /** Gets each window of {@link #scan}: chunk[0, n) read at base; what starts before limit is its own. */
    interface Window {
        void visit(RandomAccessFile file, byte[] chunk, int n, int limit, long base, List<PoiInfo> list)
                throws Exception;
    }

    /**
     * Reads the whole file in 1 MiB windows that overlap by {@code overlap} bytes, so a record
     * across a window's end is seen once. Returns the points found, null when none or on error.
     */
    static List<PoiInfo> scan(String path, int overlap, Window window) {
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            List<PoiInfo> list = new ArrayList<>();
            byte[] chunk = new byte[1 << 20];
            long length = file.length();
            long base = 0;
            while (base < length) {
                // Seeking again each time matters because a Window may move the file pointer with
                // its own reads.
                file.seek(base);
                int n = file.read(chunk);
                if (n <= 0) {
                    break;
                }
                // Example with a 2,500,000-byte file and overlap 128: windows start at 0,
                // 1,048,448 and 2,096,896, and the last reaches the end, so its limit is all
                // 403,104 bytes. The max(1, ...) keeps base moving if a read returns overlap bytes
                // or fewer.
                int limit = base + n >= length ? n : Math.max(1, n - overlap);
                window.visit(file, chunk, n, limit, base, list);
                base += limit;
            }
            return list.isEmpty() ? null : list;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Same as be32 with the byte order reversed.
     */
    static long le32(byte[] b, int off) {
        return ((b[off + 3] & 0xffL) << 24) | ((b[off + 2] & 0xffL) << 16) | ((b[off + 1] & 0xffL) << 8) | (b[off] & 0xffL);
    }
}
