/*
 * Turns NMEA RMC sentences found anywhere in a recording into track points. read feeds the file
 * through NtPoiReader.scan and decodes each window as ISO-8859-1, so one byte is one char and text
 * offsets equal chunk offsets, which lets limit be compared with match positions. addSentences
 * fills one PoiInfo per sentence, and TsPoiReader also uses it on stream text it has already
 * extracted.
 */
package app.core.receiver.poi;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.media.gps.PoiInfo;

/**
 * Reads a GPS track kept as NMEA 0183 text in an MP4/MOV recording (cameras that store the receiver's
 * sentences as they come, e.g. in a text/subtitle track or in NMEA-type "freeGPS " blocks, as
 * described by exiftool's QuickTimeStream for the NextBase cameras). The file is searched for
 * RMC sentences: $xxRMC,hhmmss.ss,A|V,ddmm.mmmm,N|S,dddmm.mmmm,E|W,speed(knots),course(deg),ddmmyy,...
 * Sentences of the same second are kept once, so a 1 Hz receiver gives one point per second.
 */
public class DefaultPoiReader {

    private static final Pattern RMC = Pattern.compile("\\$[A-Z]{2}RMC,(\\d{2})(\\d{2})(\\d{2})(?:\\.\\d*)?,([AV]),"
            + "(\\d+(?:\\.\\d*)?|),([NS]?),(\\d+(?:\\.\\d*)?|),([EW]?),(\\d+(?:\\.\\d*)?|),(\\d+(?:\\.\\d*)?|),(\\d{2})(\\d{2})(\\d{2})");
    private static final int OVERLAP = 128;

    public static List<PoiInfo> read(String path) {
        return NtPoiReader.scan(path, OVERLAP, (file, chunk, n, limit, base, list) ->
                addSentences(new String(chunk, 0, n, "ISO-8859-1"), limit, list));
    }

    /**
     * Adds one PoiInfo per RMC sentence starting before limit in text, skipping a sentence of the
     * same second as the last point.
     */
    static void addSentences(String text, int limit, List<PoiInfo> list) {
        Matcher m = RMC.matcher(text);
        // Matches starting at or past limit are left to the next window, which rescans those
        // bytes, so a sentence in the overlap is counted once.
        while (m.find() && m.start() < limit) {
            PoiInfo info = new PoiInfo();
            info.active = "A".equals(m.group(4));
            // The ddmmyy groups are passed reversed as year, month, day, and any fraction of a
            // second is dropped: 123045.00 becomes 12:30:45.
            info.date = NtPoiReader.formatDate(Integer.parseInt(m.group(13)), Integer.parseInt(m.group(12)),
                    Integer.parseInt(m.group(11)), Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
                    Integer.parseInt(m.group(3)));
            // Only the previous point is compared, so duplicates of one second collapse only when
            // they are adjacent.
            if (!list.isEmpty() && info.date.equals(list.get(list.size() - 1).date)) {
                continue;
            }
            // A void fix or one with empty coordinates still gives a point, marked inactive, with
            // no position, speed or angle set here.
            if (info.active && !m.group(5).isEmpty() && !m.group(7).isEmpty()) {
                info.latitude = (float) NtPoiReader.toDegrees(Double.parseDouble(m.group(5)), "S".equals(m.group(6)));
                info.longitude = (float) NtPoiReader.toDegrees(Double.parseDouble(m.group(7)), "W".equals(m.group(8)));
                // 10 knots gives 18.52 km/h.
                info.speed = m.group(9).isEmpty() ? 0 : Float.parseFloat(m.group(9)) * NtPoiReader.KNOTS_TO_KMH;
                info.angle = m.group(10).isEmpty() ? 0 : Float.parseFloat(m.group(10));
            } else {
                info.active = false;
            }
            list.add(info);
        }
    }
}
