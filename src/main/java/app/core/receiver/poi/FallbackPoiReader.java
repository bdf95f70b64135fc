/*
 * Recovers GPS blocks by scanning the whole file for the eight-byte 'freeGPS ' tag rather than
 * following an index. The scan callback turns each hit into the file offset of its box, four bytes
 * earlier where the size field sits, reads a fixed block there with its own seek and decodes it.
 * decode tries the Type 2 layout first and otherwise hands the block to NtPoiReader.decode, which
 * may return null; only non-null points are added, in file order.
 */
package app.core.receiver.poi;

import java.util.List;

import app.media.gps.PoiInfo;

/**
 * Reads "freeGPS " blocks that no 'gps ' index box points at (MP4/MOV of Novatek-based cameras
 * whose moov lacks the index): the whole file is searched for the box signature "freeGPS ", one
 * block per second, in file order.
 *
 * Two record layouts are told apart as described by exiftool's QuickTimeStream (ProcessFreeGPS2):
 * - "Type 2", little-endian, offsets from the start of the box: 0x30 hour, 0x34 minute, 0x38 second
 *   (uint32), 0x3c status 'A'/'V', 0x40 double latitude (DDMM.MMMM), 0x48 'N'/'S', 0x50 double
 *   longitude, 0x58 'E'/'W', 0x60 double speed (knots), 0x68 double heading, 0x70 year-2000,
 *   0x74 month, 0x78 day (uint32);
 * - "Type 3", the Novatek record read by {@link NtPoiReader} (status byte at 0x48).
 */
public class FallbackPoiReader {

    private static final byte[] SIGNATURE = {'f', 'r', 'e', 'e', 'G', 'P', 'S', ' '};
    /**
     * Long enough for the Type 2 day field ending at 0x7c and for every field NtPoiReader.decode
     * reads.
     */
    private static final int BLOCK = 0x7c;

    public static List<PoiInfo> read(String path) {
        // An overlap equal to the tag length means a tag that would straddle a window's end starts
        // past limit and is found whole in the next window instead.
        return NtPoiReader.scan(path, SIGNATURE.length, (file, chunk, n, limit, base, list) -> {
            long length = file.length();
            for (int i = 0; i < limit; i++) {
                if (!matches(chunk, i, n)) {
                    continue;
                }
                long start = base + i - 4;
                // Skips a tag in the first four bytes of the file or a block running past its end.
                // The seek here doesn't disturb scan, which seeks again before every window read.
                if (start >= 0 && start + BLOCK <= length) {
                    byte[] block = new byte[BLOCK];
                    file.seek(start);
                    file.readFully(block);
                    PoiInfo info = decode(block);
                    if (info != null) {
                        list.add(info);
                    }
                }
            }
        });
    }

    private static boolean matches(byte[] chunk, int i, int n) {
        if (i + SIGNATURE.length > n) {
            return false;
        }
        for (int k = 0; k < SIGNATURE.length; k++) {
            if (chunk[i + k] != SIGNATURE[k]) {
                return false;
            }
        }
        return true;
    }

    private static PoiInfo decode(byte[] block) {
        char status = (char) block[0x3c];
        // A zero byte after the status character marks Type 2; anything else is tried as the Type
        // 3 record.
        if ((status == 'A' || status == 'V') && block[0x3d] == 0) {
            PoiInfo info = new PoiInfo();
            info.active = status == 'A';
            info.date = NtPoiReader.formatDate((int) NtPoiReader.le32(block, 0x70), (int) NtPoiReader.le32(block, 0x74),
                    (int) NtPoiReader.le32(block, 0x78), (int) NtPoiReader.le32(block, 0x30),
                    (int) NtPoiReader.le32(block, 0x34), (int) NtPoiReader.le32(block, 0x38));
            if (info.active) {
                info.latitude = (float) NtPoiReader.toDegrees(le64(block, 0x40), (char) block[0x48] == 'S');
                info.longitude = (float) NtPoiReader.toDegrees(le64(block, 0x50), (char) block[0x58] == 'W');
                info.speed = (float) le64(block, 0x60) * NtPoiReader.KNOTS_TO_KMH;
                info.angle = (float) le64(block, 0x68);
            }
            return info;
        }
        return NtPoiReader.decode(block);
    }

    private static double le64(byte[] b, int off) {
        // High word at off+4 shifted up, low word OR-ed in; le32 returns 0 to 2^32-1, so no sign
        // bits leak into the high half.
        return Double.longBitsToDouble((NtPoiReader.le32(b, off + 4) << 32) | NtPoiReader.le32(b, off));
    }
}
