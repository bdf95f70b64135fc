// Stands in for the dash camera, a Wi-Fi car recorder that this machine lacks. It is not the
// camera's software: it answers what the app's own code sends and parses (app.net.ApiRequests,
// dvr.protocol.response.*, app.device.net.SocketListener, media.download), on loopback only.
//   HTTP  <httpPort>   //?custom=1&cmd=N[&par=..][&str=..] -> XML replies; files at /<FPATH minus drive>
//                      with Range/206, <file>?custom=1&cmd=4001 thumbnail (a frame by Debian's ffmpeg),
//                      <file>/?custom=1&cmd=4005 size (by ffprobe)
//   TCP   <pushPort>   pushes "<Cmd>3020</Cmd>\n<Status>N</Status>\n" (recording start 1 / stop 2,
//                      or push(N), or a number typed on stdin)
//   HTTP  <streamPort> multipart JPEG live stream (the RTSP port 554 stays closed)
// Usage: java -cp target/classes camera.CameraStandIn <media folder> [httpPort=80] [pushPort=3333] [streamPort=8192]
// Files of the media folder are listed by 3015: an "Event" sub-folder gives event files
// (ATTR 1), .JPG files are photos. A photo taken (1001, 2017) is written to Photo/<date>_<time>_<n>.JPG.
// 4003 and format (3010) only drop files from the list.
// A test may preset the public state fields, or call refuseNext() to have the next command
// answered with a non-zero Status.
package camera;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;

public class CameraStandIn {

    /** A 16x12 grey JPEG: the live stream's frame, each photo taken, and the thumbnail of a video ffmpeg can't read. */
    public static final byte[] JPEG = Base64.getDecoder().decode(
            "/9j/4AAQSkZJRgABAgAAAQABAAD//gAQTGF2YzU5LjM3LjEwMAD/2wBDAAgUFBcUFxsbGxsbGyAeICEhISAgICAh"
            + "ISEkJCQqKiokJCQhISQkKCgqKi4vLisrKisvLzIyMjw8OTlGRkhWVmf/xABKAAEAAAAAAAAAAAAAAAAAAAAAAQEA"
            + "AAAAAAAAAAAAAAAAAAAAEAEAAAAAAAAAAAAAAAAAAAAAEQEAAAAAAAAAAAAAAAAAAAAA/8AAEQgADAAQAwEiAAIR"
            + "AAMRAP/aAAwDAQACEQMRAD8AAA//2Q==");

    public final File mediaDir;
    public final int httpPort, pushPort, streamPort;

    // Device state, public so that a test can read or preset it.
    public volatile boolean recording = true;
    public volatile boolean sdPresent = true;
    public volatile boolean dualCamera = true;
    public volatile boolean liveView = true;
    public volatile int mode = 1;
    public volatile int camera = 0;
    public volatile String ssid = "STANDIN-CAM";
    public volatile String passphrase = "12345678";
    public volatile String date = "", time = "";
    public volatile long capacity = 32L * 1024 * 1024 * 1024;
    public volatile int photos, heartbeats;
    /** Commands received, in order (for tests). */
    public final List<String> log = new CopyOnWriteArrayList<>();
    /** Settings menu: cmd -> option ids (their index is the value); names for 3031. */
    public final Map<Integer, String[]> menu = new LinkedHashMap<>();
    public final Map<Integer, String> names = new HashMap<>();
    /** Current option index per setting cmd (3014). */
    public final Map<Integer, String> values = new HashMap<>();
    public final Set<String> removed = new HashSet<>();
    /** When set, the next command is answered with Status -1 and changes nothing. */
    public volatile boolean refuseNext;
    /** Pause after each 64 KiB of a file sent, in ms: a camera's Wi-Fi is far slower than loopback. */
    public volatile int chunkDelayMs;

    private final List<ServerSocket> servers = new ArrayList<>();
    private final List<Socket> pushClients = new CopyOnWriteArrayList<>();
    private volatile boolean running;
    /** The loopback address it listens on; tests running side by side each take their own 127.0.0.n. */
    public String host = "127.0.0.1";

    public CameraStandIn(File mediaDir, int httpPort, int pushPort, int streamPort) {
        this.mediaDir = mediaDir;
        this.httpPort = httpPort;
        this.pushPort = pushPort;
        this.streamPort = streamPort;
        resetSettings();
    }

    public final synchronized void resetSettings() {
        menu.clear();
        values.clear();
        item(2002, "Movie size", "1920x1080", "1280x720");
        item(1002, "Photo size", "12M", "8M", "5M");
        item(2003, "Loop recording", "OFF", "1MIN", "3MIN", "5MIN");
        item(2004, "WDR", "OFF", "ON");
        item(2006, "Motion detection", "OFF", "ON");
        item(2007, "Record audio", "OFF", "ON");
        item(2008, "Date stamp", "OFF", "ON");
        item(2011, "G-sensor", "OFF", "LOW", "MED", "HIGH");
        item(2012, "Auto record", "OFF", "ON");
        item(3028, "Camera", "FRONT", "REAR");
        item(3038, "Parking monitor", "OFF", "ON");
        item(3040, "Parking fps", "1FPS", "2FPS", "5FPS");
        item(3041, "Parking time", "12H", "24H", "48H");
        item(3042, "Voice prompt", "OFF", "ON");
        item(6001, "Flip", "OFF", "ON");
        item(6002, "Volume", "0", "1", "2", "3");
        item(6003, "Voice record", "OFF", "ON");
        item(6004, "ADAS", "OFF", "ON");
        for (int c = 6010; c <= 6014; c++) {
            item(c, "Item " + c, "OFF", "ON");
        }
        values.put(2007, "1");
        values.put(2004, "1");
    }

    private void item(int cmd, String name, String... ids) {
        menu.put(cmd, ids);
        names.put(cmd, name);
        values.put(cmd, "0");
    }

    public void start() throws IOException {
        running = true;
        serve(httpPort, this::handleHttp);
        serve(pushPort, s -> pushClients.add(s));
        serve(streamPort, this::handleStream);
    }

    /** Makes the next command fail (Status -1). */
    public void refuseNext() {
        refuseNext = true;
    }

    public void stop() {
        running = false;
        for (ServerSocket s : servers) close(s);
        servers.clear();
        for (Socket s : pushClients) close(s);
        pushClients.clear();
    }

    interface Handler {
        void handle(Socket s) throws IOException;
    }

    private void serve(int port, final Handler handler) throws IOException {
        final ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName(host), port));
        servers.add(server);
        Thread t = new Thread(() -> {
            while (running) {
                try {
                    final Socket s = server.accept();
                    Thread worker = new Thread(() -> {
                        try {
                            handler.handle(s);
                        } catch (IOException ignored) {
                            close(s);
                        }
                    });
                    worker.setDaemon(true);
                    worker.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "standin-" + port);
        t.setDaemon(true);
        t.start();
    }

    /** Sends one 3020 notice to every connected event socket. */
    public void push(int code) {
        byte[] b = ("<Cmd>3020</Cmd>\n<Status>" + code + "</Status>\n").getBytes(StandardCharsets.UTF_8);
        for (Socket s : pushClients) {
            try {
                s.getOutputStream().write(b);
                s.getOutputStream().flush();
            } catch (IOException e) {
                pushClients.remove(s);
                close(s);
            }
        }
    }

    public int pushClientCount() {
        return pushClients.size();
    }

    // ---- HTTP -------------------------------------------------------------------------------

    private void handleHttp(Socket s) throws IOException {
        InputStream in = s.getInputStream();
        String requestLine = readLine(in);
        String range = null;
        for (String h = readLine(in); h != null && !h.isEmpty(); h = readLine(in)) {
            if (h.toLowerCase(Locale.ROOT).startsWith("range:")) range = h.substring(6).trim();
        }
        OutputStream out = s.getOutputStream();
        String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
        if (parts.length < 2) {
            close(s);
            return;
        }
        String target = parts[1];
        int q = target.indexOf('?');
        String path = decode(q < 0 ? target : target.substring(0, q));
        Map<String, String> query = parseQuery(q < 0 ? "" : target.substring(q + 1));
        boolean head = "HEAD".equals(parts[0]);
        if (path.replace("/", "").isEmpty() && query.containsKey("cmd")) {
            xml(out, command(query));
        } else {
            serveFile(out, path, query, range, head);
        }
        out.flush();
        close(s);
    }

    private void serveFile(OutputStream out, String path, Map<String, String> query, String range, boolean head) throws IOException {
        String cmd = query.get("cmd");
        if ("4005".equals(cmd) && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        File f = fileFor(path);
        if (f == null) {
            send(out, "404 Not Found", "text/plain", "Not found".getBytes(StandardCharsets.UTF_8), head);
            return;
        }
        if ("4005".equals(cmd)) {
            byte[] size = run("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
                    "stream=width,height", "-of", "csv=p=0", f.getPath());
            String[] wh = size == null ? new String[0] : new String(size, StandardCharsets.US_ASCII).trim().split(",");
            xml(out, wh.length == 2 ? "<Cmd>4005</Cmd><Status>0</Status><String>Width:" + wh[0] + ", Height:" + wh[1]
                    + "</String>" : "<Cmd>4005</Cmd><Status>-1</Status>");
        } else if ("4001".equals(cmd)) {
            byte[] thumb = isPhoto(f.getName()) ? readAll(f, 0, f.length())
                    : run("ffmpeg", "-v", "error", "-i", f.getPath(), "-frames:v", "1", "-f", "image2pipe", "-vcodec", "mjpeg", "-");
            send(out, "200 OK", "image/jpeg", thumb == null ? JPEG : thumb, head);
        } else {
            long len = f.length(), from = 0, to = len - 1;
            String status = "200 OK";
            if (range != null && range.startsWith("bytes=")) {
                String[] r = range.substring(6).split("-", -1);
                from = r[0].isEmpty() ? 0 : Long.parseLong(r[0].trim());
                if (r.length > 1 && !r[1].trim().isEmpty()) to = Math.min(len - 1, Long.parseLong(r[1].trim()));
                if (from >= len) {
                    header(out, "416 Range Not Satisfiable", "text/plain", 0, "Content-Range: bytes */" + len + "\r\n");
                    return;
                }
                status = "206 Partial Content";
                log.add("GET " + path + " Range: " + range); // the Range it served, for tests
            }
            String extra = "Accept-Ranges: bytes\r\n"
                    + (status.startsWith("206") ? "Content-Range: bytes " + from + "-" + to + "/" + len + "\r\n" : "");
            header(out, status, isPhoto(f.getName()) ? "image/jpeg" : "video/mp4", to - from + 1, extra);
            if (!head) {
                try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
                    raf.seek(from);
                    byte[] buf = new byte[64 * 1024];
                    long left = to - from + 1;
                    while (left > 0) {
                        int n = raf.read(buf, 0, (int) Math.min(buf.length, left));
                        if (n < 0) break;
                        out.write(buf, 0, n);
                        left -= n;
                        LockSupport.parkNanos(chunkDelayMs * 1000000L);
                    }
                }
            }
        }
    }

    /** Answers one command; returns the XML body without the root element. */
    public synchronized String command(Map<String, String> query) {
        int cmd;
        try {
            cmd = Integer.parseInt(query.get("cmd"));
        } catch (NumberFormatException e) {
            return "<Cmd>0</Cmd><Status>-256</Status>";
        }
        String par = query.get("par"), str = query.get("str");
        log.add(cmd + (par != null ? " par=" + par : "") + (str != null ? " str=" + str : ""));
        if (refuseNext) {
            refuseNext = false;
            return "<Cmd>" + cmd + "</Cmd><Status>-1</Status>";
        }
        int status = 0;
        String extra = "";
        switch (cmd) {
            case 2016: // connect probe; the app keeps Value as cameraCount, which it sets to 1 after
                       // a successful 2001 par=1 (DeviceConnector.startRecording), so it follows recording
                extra = value(recording ? 1 : 0);
                break;
            case 6023:
                extra = value(dualCamera ? 1 : 0);
                break;
            case 6021:
                extra = value(recording ? 1 : 0);
                break;
            case 6022:
            case 3024:
                extra = value(sdPresent ? 1 : 0);
                break;
            case 6024:
                extra = "<String>" + esc(par == null ? "" : par) + "</String>";
                break;
            case 3012:
                extra = "<String>STANDIN_FW_1.0</String>";
                break;
            case 3029:
                return "<Cmd>3029</Cmd><Status>0</Status><SSID>" + esc(ssid) + "</SSID><PASSPHRASE>" + esc(passphrase) + "</PASSPHRASE>";
            case 3003:
                if (str == null || str.isEmpty()) status = -1; else ssid = str;
                break;
            case 3004:
                if (str == null || str.length() < 8) status = -1; else passphrase = str;
                break;
            case 3005:
                date = str == null ? "" : str;
                break;
            case 3006:
                time = str == null ? "" : str;
                break;
            case 3001:
                if (par == null || !par.matches("[0-2]")) status = -1; else mode = Integer.parseInt(par);
                break;
            case 2001:
                if (!sdPresent || !("0".equals(par) || "1".equals(par))) {
                    status = -1;
                } else {
                    final boolean on = "1".equals(par);
                    recording = on;
                    new Thread(() -> push(on ? 1 : 2)).start();
                }
                break;
            case 2015:
                liveView = "1".equals(par);
                break;
            case 1001:
            case 2017:
                if (!sdPresent || !savePhoto()) status = -1;
                break;
            case 8888:
                heartbeats++;
                break;
            case 3014:
                return statusList();
            case 3031:
                return menuList();
            case 3030:
                return movieSizes();
            case 3015:
                return fileList();
            case 3017:
                return "<Cmd>3017</Cmd><Status>0</Status><Value>" + freeSpace() + "</Value>";
            case 4003:
                String rel = str == null ? "" : str.replace('\\', '/');
                rel = rel.substring(Math.max(0, rel.indexOf('/')));
                if (fileFor(rel) == null) status = -1; else removed.add(rel);
                break;
            case 3010:
                for (File f : files()) removed.add(relPath(f));
                break;
            case 3011:
                resetSettings();
                break;
            case 3018:
                break;
            case 3028:
                if (par == null || !par.matches("\\d+") || Integer.parseInt(par) >= menu.get(3028).length) {
                    status = -1;
                } else {
                    camera = Integer.parseInt(par);
                    values.put(3028, par);
                }
                break;
            default:
                if (menu.containsKey(cmd) && par != null) {
                    if (par.matches("\\d+") && Integer.parseInt(par) < menu.get(cmd).length) {
                        values.put(cmd, par);
                    } else {
                        status = -1;
                    }
                }
                // any other command: accepted (Status 0)
        }
        return "<Cmd>" + cmd + "</Cmd><Status>" + status + "</Status>" + extra;
    }

    /** Writes the frame it sees as a new photo, where 3015 lists it. */
    private boolean savePhoto() {
        // Unlike a real camera, whose photo shows what its lens sees, every photo here holds the
        // same 16x12 grey JPEG bytes, so two photos differ only in their names. The counter is
        // raised before it is used, so the first photo of an instance ends in _1.JPG unless a test
        // presets photos.
        File f = new File(mediaDir, String.format(Locale.ROOT, "Photo/%1$tY%1$tm%1$td_%1$tH%1$tM%1$tS_%2$d.JPG", new Date(), ++photos));
        try {
            f.getParentFile().mkdirs();
            java.nio.file.Files.write(f.toPath(), JPEG);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static String value(int v) {
        return "<Value>" + v + "</Value>";
    }

    private String statusList() {
        StringBuilder sb = new StringBuilder();
        for (Integer cmd : menu.keySet()) {
            sb.append("<Cmd>").append(cmd).append("</Cmd><Status>").append(values.get(cmd)).append("</Status>\n");
        }
        return sb.toString();
    }

    private String menuList() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<Integer, String[]> e : menu.entrySet()) {
            if (e.getKey() == 2002) continue; // movie sizes come from 3030
            sb.append("<Item><Name>").append(esc(names.get(e.getKey()))).append("</Name><Cmd>").append(e.getKey()).append("</Cmd>");
            String[] ids = e.getValue();
            for (int i = 0; i < ids.length; i++) {
                sb.append("<Index>").append(i).append("</Index><Id>").append(esc(ids[i])).append("</Id>");
            }
            sb.append("</Item>\n");
        }
        return sb.toString();
    }

    private String movieSizes() {
        StringBuilder sb = new StringBuilder();
        String[] ids = menu.get(2002);
        for (int i = 0; i < ids.length; i++) {
            sb.append("<Item><Index>").append(i).append("</Index><Name>").append(ids[i]).append("</Name></Item>\n");
        }
        return sb.toString();
    }

    private String fileList() {
        StringBuilder sb = new StringBuilder();
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.ENGLISH);
        if (sdPresent) {
            for (File f : files()) {
                String rel = relPath(f);
                sb.append("<File><NAME>").append(esc(f.getName())).append("</NAME><FPATH>A:")
                        .append(esc(rel.replace('/', '\\'))).append("</FPATH><SIZE>").append(f.length())
                        .append("</SIZE><TIME>").append(fmt.format(new Date(f.lastModified())))
                        .append("</TIME><ATTR>").append(isEvent(rel) ? 1 : 0).append("</ATTR></File>\n");
            }
        }
        return sb.toString();
    }

    private long freeSpace() {
        long used = 0;
        for (File f : files()) used += f.length();
        return Math.max(0, capacity - used);
    }

    /** The listed files: the media folder and its sub-folders, minus those deleted. */
    public List<File> files() {
        List<File> list = new ArrayList<>();
        collect(mediaDir, list, 0);
        list.removeIf(f -> removed.contains(relPath(f)));
        return list;
    }

    private void collect(File dir, List<File> list, int depth) {
        File[] children = dir.listFiles();
        if (children == null) return;
        java.util.Arrays.sort(children);
        for (File c : children) {
            if (c.isDirectory() && depth < 2) collect(c, list, depth + 1);
            else if (c.isFile() && !c.getName().startsWith(".")) list.add(c);
        }
    }

    /** "/Movie/x.MP4" for mediaDir/Movie/x.MP4. */
    private String relPath(File f) {
        return f.getAbsolutePath().substring(mediaDir.getAbsolutePath().length()).replace(File.separatorChar, '/');
    }

    private File fileFor(String path) {
        for (File f : files()) {
            if (relPath(f).equals(path)) return f;
        }
        return null;
    }

    private static boolean isEvent(String rel) {
        String top = rel.substring(1).split("/")[0].toUpperCase(Locale.ROOT);
        return rel.indexOf('/', 1) > 0 && top.equals("EVENT");
    }

    private static boolean isPhoto(String name) {
        String n = name.toUpperCase(Locale.ROOT);
        return n.endsWith("JPG") || n.endsWith("JPEG");
    }

    // ---- live stream ------------------------------------------------------------------------

    private void handleStream(Socket s) throws IOException {
        InputStream in = s.getInputStream();
        for (String h = readLine(in); h != null && !h.isEmpty(); h = readLine(in)) {
            // request and headers are not needed
        }
        OutputStream out = s.getOutputStream();
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=frame\r\n"
                + "Cache-Control: no-cache\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
        try {
            while (running) {
                out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + JPEG.length + "\r\n\r\n")
                        .getBytes(StandardCharsets.US_ASCII));
                out.write(JPEG);
                out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                Thread.sleep(200);
            }
        } catch (InterruptedException | IOException e) {
            // the player went away
        }
        close(s);
    }

    // ---- helpers ----------------------------------------------------------------------------

    private static void xml(OutputStream out, String body) throws IOException {
        byte[] b = ("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<Function>\n" + body + "\n</Function>\n")
                .getBytes(StandardCharsets.UTF_8);
        send(out, "200 OK", "text/xml; charset=UTF-8", b, false);
    }

    private static void send(OutputStream out, String status, String type, byte[] body, boolean head) throws IOException {
        header(out, status, type, body.length, "");
        if (!head) out.write(body);
    }

    private static void header(OutputStream out, String status, String type, long length, String extra) throws IOException {
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + length
                + "\r\n" + extra + "Connection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') {
            if (c != '\r') sb.append((char) c);
        }
        return c < 0 && sb.length() == 0 ? null : sb.toString();
    }

    /** Splits on '&' and the first '='; values are percent-decoded, raw '\' and ':' kept. */
    public static Map<String, String> parseQuery(String query) {
        Map<String, String> map = new HashMap<>();
        for (String p : query.split("&")) {
            if (p.isEmpty()) continue;
            int eq = p.indexOf('=');
            map.put(eq < 0 ? p : p.substring(0, eq), eq < 0 ? "" : decode(p.substring(eq + 1)));
        }
        return map;
    }

    private static String decode(String s) {
        byte[] out = new byte[s.length() * 3];
        int n = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length() && isHex(s.charAt(i + 1)) && isHex(s.charAt(i + 2))) {
                out[n++] = (byte) Integer.parseInt(s.substring(i + 1, i + 3), 16);
                i += 2;
            } else {
                for (byte b : String.valueOf(c).getBytes(StandardCharsets.UTF_8)) out[n++] = b;
            }
        }
        return new String(out, 0, n, StandardCharsets.UTF_8);
    }

    private static boolean isHex(char c) {
        return Character.digit(c, 16) >= 0;
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static byte[] readAll(File f, long from, long len) throws IOException {
        byte[] b = new byte[(int) len];
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            raf.seek(from);
            raf.readFully(b);
        }
        return b;
    }

    /** What an ffmpeg tool writes to its output, or null when it fails or writes nothing. */
    private static byte[] run(String... command) {
        try {
            Process p = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            byte[] out = p.getInputStream().readAllBytes();
            return p.waitFor() == 0 && out.length > 0 ? out : null;
        } catch (IOException | InterruptedException e) {
            return null;
        }
    }

    private static void close(java.io.Closeable c) {
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: CameraStandIn <media folder> [httpPort=80] [pushPort=3333] [streamPort=8192]");
            System.exit(2);
        }
        CameraStandIn cam = new CameraStandIn(new File(args[0]),
                args.length > 1 ? Integer.parseInt(args[1]) : 80,
                args.length > 2 ? Integer.parseInt(args[2]) : 3333,
                args.length > 3 ? Integer.parseInt(args[3]) : 8192);
        cam.start();
        System.out.println("camera stand-in on 127.0.0.1: http " + cam.httpPort + ", push " + cam.pushPort
                + ", stream " + cam.streamPort + "; type a number to push a 3020 notice");
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = stdin.readLine(); line != null; line = stdin.readLine()) {
            try {
                cam.push(Integer.parseInt(line.trim()));
            } catch (NumberFormatException ignored) {
                // not a code
            }
        }
        // stdin closed: keep serving until the process is stopped
        while (true) {
            try {
                Thread.sleep(60000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
