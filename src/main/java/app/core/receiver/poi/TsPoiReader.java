/*
 * Pulls GPS text out of a transport stream in one pass. read detects the packet size from sync
 * bytes, then feeds each packet to handlePacket, which learns PMT pids from the PAT, registers
 * data streams from each PMT and appends their payload bytes to one StringBuilder per pid. A data
 * stream's packets are kept only after its PMT has been seen. After the pass the streams are tried
 * in ascending pid order, and the first that yields any RMC point is returned.
 */
package app.core.receiver.poi;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import app.media.gps.PoiInfo;

/**
 * Reads the GPS track of an MPEG transport stream recording (.ts, ISO/IEC 13818-1: 188-byte packets,
 * or 192-byte packets with a 4-byte timestamp prefix as in .m2ts). The camera carries the receiver's
 * NMEA 0183 RMC sentences in a data elementary stream, listed in the PMT with stream_type 0x06 (PES
 * private data), 0x15 (metadata in PES) or a user-private type (0x80 and up). The payload of those
 * streams, PES headers removed, is read as text and its RMC sentences become the points, one per
 * second (sentence format in {@link DefaultPoiReader}).
 */
public class TsPoiReader {

    public static List<PoiInfo> read(String path) {
        try (InputStream in = new BufferedInputStream(new FileInputStream(path), 1 << 16)) {
            // 193 bytes are enough to see the sync byte of a second 188-byte packet, or the first
            // sync after a 4-byte prefix.
            byte[] head = new byte[193];
            // mark and reset rewind so the packet loop begins at byte 0; the 64 KiB buffer holds
            // the marked bytes.
            in.mark(head.length);
            int got = readFully(in, head);
            in.reset();
            int size;
            if (got >= 189 && head[0] == 0x47 && head[188] == 0x47) {
                size = 188;
            } else if (got >= 193 && head[4] == 0x47) {
                size = 192;
            } else {
                return null;
            }
            Set<Integer> pmtPids = new HashSet<>();
            Map<Integer, StringBuilder> texts = new TreeMap<>();
            byte[] packet = new byte[size];
            // A short final packet ends the loop and is dropped.
            while (readFully(in, packet) == size) {
                // size - 188 is 0 or 4, the offset of the TS packet inside its unit.
                handlePacket(packet, size - 188, pmtPids, texts);
            }
            List<PoiInfo> list = new ArrayList<>();
            for (StringBuilder text : texts.values()) {
                // The whole text is searched, so the limit is its length.
                DefaultPoiReader.addSentences(text.toString(), text.length(), list);
                if (!list.isEmpty()) {
                    break;
                }
            }
            return list.isEmpty() ? null : list;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * PAT (pid 0) gives the PMT pids; a PMT adds its data streams to texts; a packet of a data
     * stream appends its payload to that stream's text.
     */
    private static void handlePacket(byte[] p, int o, Set<Integer> pmtPids, Map<Integer, StringBuilder> texts) {
        if (p[o] != 0x47) {
            return;
        }
        // payload_unit_start_indicator, 13-bit PID and adaptation_field_control as laid out in
        // ISO/IEC 13818-1.
        boolean unitStart = (p[o + 1] & 0x40) != 0;
        int pid = ((p[o + 1] & 0x1f) << 8) | (p[o + 2] & 0xff);
        int control = (p[o + 3] >> 4) & 3;
        // 0 is reserved and 2 means adaptation field only, so there is no payload.
        if (control == 0 || control == 2) {
            return;
        }
        int start = o + 4;
        if (control == 3) {
            // Skips the adaptation field: its length byte plus that many bytes.
            start += 1 + (p[o + 4] & 0xff);
        }
        int end = o + 188;
        if (start >= end) {
            return;
        }
        if (pid == 0 || pmtPids.contains(pid)) {
            // Only a section that starts in this packet is read; a section continuing into later
            // packets is cut at the packet end.
            if (!unitStart) {
                return;
            }
            // pointer_field gives how many bytes precede the section.
            int sec = start + 1 + (p[start] & 0xff);
            if (sec + 12 > end) {
                return;
            }
            // section_length counts from after its own field, so the section ends at sec + 3 +
            // length; 4 is taken off to leave out CRC_32, and the result is clamped to the packet
            // end.
            int sectionEnd = Math.min(end, sec + 3 + (((p[sec + 1] & 0x0f) << 8) | (p[sec + 2] & 0xff)) - 4);
            if (pid == 0 && p[sec] == 0x00) {
                // The PAT program loop starts 8 bytes in; program number 0 points at the network
                // PID, not a PMT.
                for (int i = sec + 8; i + 4 <= sectionEnd; i += 4) {
                    int program = ((p[i] & 0xff) << 8) | (p[i + 1] & 0xff);
                    if (program != 0) {
                        pmtPids.add(((p[i + 2] & 0x1f) << 8) | (p[i + 3] & 0xff));
                    }
                }
            } else if (p[sec] == 0x02) {
                // The ES loop starts after the 12-byte PMT header and program_info_length bytes of
                // descriptors.
                int i = sec + 12 + (((p[sec + 10] & 0x0f) << 8) | (p[sec + 11] & 0xff));
                while (i + 5 <= sectionEnd) {
                    int type = p[i] & 0xff;
                    int esPid = ((p[i + 1] & 0x1f) << 8) | (p[i + 2] & 0xff);
                    // containsKey keeps text already gathered when the PMT repeats.
                    if ((type == 0x06 || type == 0x15 || type >= 0x80) && !texts.containsKey(esPid)) {
                        texts.put(esPid, new StringBuilder());
                    }
                    // Each entry is 5 bytes plus its ES_info_length bytes of descriptors.
                    i += 5 + (((p[i + 3] & 0x0f) << 8) | (p[i + 4] & 0xff));
                }
            }
            return;
        }
        StringBuilder text = texts.get(pid);
        if (text == null) {
            return;
        }
        // A PES header is stripped only at a unit start carrying the 00 00 01 start code; other
        // packets are appended whole.
        if (unitStart && start + 9 <= end && p[start] == 0 && p[start + 1] == 0 && p[start + 2] == 1) {
            int streamId = p[start + 3] & 0xff;
            // these stream ids have no optional PES header
            if (streamId == 0xbc || streamId == 0xbe || streamId == 0xbf || streamId == 0xf0
                    || streamId == 0xf1 || streamId == 0xf2 || streamId == 0xf8 || streamId == 0xff) {
                start += 6;
            } else {
                // Fixed 9 bytes, then PES_header_data_length more.
                start += 9 + (p[start + 8] & 0xff);
            }
        }
        for (int i = start; i < end; i++) {
            // Each byte maps to the char of the same value, as ISO-8859-1 would.
            text.append((char) (p[i] & 0xff));
        }
    }

    private static int readFully(InputStream in, byte[] b) throws IOException {
        // InputStream.read may return fewer bytes than asked, so this loops until the buffer is
        // full or the stream ends and returns the count.
        int total = 0;
        while (total < b.length) {
            int n = in.read(b, total, b.length - total);
            if (n < 0) {
                break;
            }
            total += n;
        }
        return total;
    }
}
