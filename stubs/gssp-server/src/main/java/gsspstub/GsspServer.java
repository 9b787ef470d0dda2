/*
 * GsspServer: a small stand-in for the GSSP server that the learning-group app talks to, for running
 * and testing the app here. It answers each request the way the app's own code sends and parses it:
 *
 *  - TCP (default 127.0.0.1:9520): one connection per request. The socket is wrapped in an
 *    ObjectOutputStream (created and flushed first) and an ObjectInputStream; one DataObject is read,
 *    one reply is written (a DataObject, or for $90 a WorkListArray), and the connection is closed.
 *    Every request is checked for id and password; a wrong one gets $02 whatever the code.
 *  - HTTP (default 127.0.0.1:80): GET /gssp_file/text.png and /gssp_file/voice.png (placeholder
 *    icons next to the data file), /gssp_file/<mediaName> (an uploaded photo or voice),
 *    /gssp_file/full/<mediaName> (a photo at full size), and the push sign-in stand-in
 *    POST /accounts/ClientLogin.
 *
 * All state is kept in memory, loaded at start from a UTF-8 text file (gssp-data.txt; its format is
 * described at that file's top) and never written back. Every answer is computed from that state.
 * Pushes are not sent anywhere: each is printed as "push <user> <registrationId>: <text>" and kept
 * in a list that tests read with pushes().
 */
package gsspstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import elt.nhcue.gssp.dataobject.DataObject;
import elt.nhcue.gssp.dataobject.MyWorkList;
import elt.nhcue.gssp.dataobject.WorkListArray;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

public class GsspServer {

    static final class User {
        final String id, password, role;
        String team, auth, registration;
        final Map<String, String> teamRoles = new HashMap<>(); // activity -> team role name
        User(String id, String password, String role) { this.id = id; this.password = password; this.role = role; }
    }

    static final class Note {
        int id, mediaType;
        String author, activity, board, text, mediaName, createdAt;
        byte[] bytes;
        boolean frozen;
    }

    /** A chat message; audience 1 all users, 2 the team in target, 3 the user in target. */
    record Message(int id, String from, int audience, String target, String text) {}

    static final class Work {
        final int num; final String team, user, mission; boolean done;
        Work(int num, String team, String user, String mission, boolean done) {
            this.num = num; this.team = team; this.user = user; this.mission = mission; this.done = done;
        }
    }

    private static final int PAGE = 10;

    private final Path dir;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, List<String>> activities = new LinkedHashMap<>(); // name -> boards
    private final Map<String, List<String>> teams = new LinkedHashMap<>();      // name -> missions
    private final List<String> roleNames = new ArrayList<>();                   // first = team leader
    private final List<Note> notes = new ArrayList<>();
    private final List<Message> messages = new ArrayList<>();
    private final List<Work> works = new ArrayList<>();
    private final List<String> pushes = new ArrayList<>();
    private int nextNote = 1, nextMessage = 1, nextWork = 1;

    private ServerSocket tcp;
    private HttpServer http;
    private ExecutorService workers;

    // ------------------------------------------------------------------ loading

    public GsspServer(Path dataFile) throws IOException {
        Path abs = dataFile.toAbsolutePath();
        dir = abs.getParent();
        List<String> lines = Files.readAllLines(abs, StandardCharsets.UTF_8);
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            try {
                load(line);
            } catch (RuntimeException e) {
                throw new IOException(abs + ":" + (i + 1) + ": cannot read \"" + line + "\" (" + e + ")");
            }
        }
    }

    private void load(String line) throws IOException {
        String kind = line.split("\\s+", 2)[0];
        switch (kind) {
            case "user" -> {
                String[] f = fields(line, 4);
                users.put(f[1], new User(f[1], f[2], f[3]));
            }
            case "activity" -> {
                String[] f = line.split("\\s+");
                activities.put(f[1], new ArrayList<>(List.of(f).subList(2, f.length)));
            }
            case "rolename" -> roleNames.add(fields(line, 2)[1]);
            case "team" -> {
                String[] f = line.split("\\s+");
                teams.putIfAbsent(f[1], new ArrayList<>());
                for (int i = 2; i < f.length; i++) user(f[i]).team = f[1];
            }
            case "teamrole" -> {
                String[] f = fields(line, 4);
                user(f[2]).teamRoles.put(f[1], f[3]);
            }
            default -> throw new IllegalArgumentException("unknown record " + kind);
        }
    }

    private static String[] fields(String line, int n) {
        String[] f = line.split("\\s+", n);
        if (f.length != n) throw new IllegalArgumentException("needs " + n + " fields");
        return f;
    }

    private User user(String id) {
        User u = users.get(id);
        if (u == null) throw new IllegalArgumentException("unknown user " + id);
        return u;
    }

    // ------------------------------------------------------------------ running

    public void start(int tcpPort, int httpPort) throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        tcp = new ServerSocket();
        tcp.setReuseAddress(true);
        tcp.bind(new InetSocketAddress(loopback, tcpPort));
        workers = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "gssp-worker");
            t.setDaemon(true);
            return t;
        });
        try {
            http = HttpServer.create();
            http.bind(new InetSocketAddress(loopback, httpPort), 50);
            http.createContext("/", this::serveHttp);
            http.setExecutor(workers);
            http.start();
        } catch (IOException e) {
            stop();
            throw e;
        }
        ServerSocket listening = tcp;
        Thread acceptor = new Thread(() -> {
            while (!listening.isClosed()) {
                try {
                    Socket s = listening.accept();
                    workers.execute(() -> serveTcp(s));
                } catch (IOException e) {
                    if (!listening.isClosed()) System.err.println("GSSP stand-in: accept failed: " + e);
                }
            }
        }, "gssp-accept");
        acceptor.start();
    }

    public void stop() {
        try {
            if (tcp != null) tcp.close();
        } catch (IOException ignored) {
            // closing anyway
        }
        if (http != null) http.stop(0);
        if (workers != null) workers.shutdownNow();
        tcp = null;
        http = null;
        workers = null;
    }

    private void serveTcp(Socket socket) {
        try (socket) {
            socket.setSoTimeout(30_000);
            ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
            out.flush();
            ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
            Object request = in.readObject();
            Object reply = request instanceof DataObject d ? answer(d) : reply("$00", "not a DataObject");
            out.writeObject(reply);
            out.flush();
        } catch (IOException | ClassNotFoundException e) {
            System.err.println("GSSP stand-in: connection failed: " + e);
        }
    }

    // ------------------------------------------------------------------ test access

    public synchronized List<String> pushes() { return new ArrayList<>(pushes); }

    public synchronized String registrationOf(String user) {
        User u = users.get(user);
        return u == null ? null : u.registration;
    }

    public synchronized String authOf(String user) {
        User u = users.get(user);
        return u == null ? null : u.auth;
    }

    // ------------------------------------------------------------------ the GSSP requests

    private static DataObject reply(String code, String content) {
        DataObject d = new DataObject(null, null, code);
        d.setContentData(content);
        return d;
    }

    synchronized Object answer(DataObject q) {
        String code = q.getCodeNum() == null ? "" : q.getCodeNum();
        String c = q.getContentData() == null ? "" : q.getContentData();
        User me = users.get(q.getUserName());
        if (me == null || !me.password.equals(q.getUserPW())) {
            // $90 is read as a WorkListArray; elsewhere "N" makes $58's failure check see a failure.
            return code.equals("$90") ? new WorkListArray("$02", 0) : reply("$02", "N");
        }
        String[] p = c.split(":", -1);
        switch (code) {
            case "$01": return reply("$03", me.role);
            case "$04": return reply("$05", String.join(":", activities.keySet()));
            case "$06": {
                List<String> boards = activities.get(c);
                return boards == null ? reply("$08", "") : reply("$07", String.join(":", boards));
            }
            case "$20": case "$21": case "$22": return post(me, code, c, q.getFileData());
            case "$30": return noteList(null, Integer.MAX_VALUE, "$31", "$31");
            case "$33": return noteList(null, number(c), "$33", "$34");
            case "$114": return noteList(c, Integer.MAX_VALUE, "$31", "$31");
            case "$115": return p.length == 2 ? noteList(p[1], number(p[0]), "$33", "$34") : reply("$34", "");
            case "$39": case "$36": {
                Note n = note(number(c));
                return n == null ? reply("$38", "")
                        : reply("$37", String.join(":", n.author, n.text, n.createdAt, n.frozen ? "1" : "0", n.mediaName));
            }
            case "$58": {
                String[] two = c.split(":", 2);
                Note n = two.length == 2 ? note(number(two[0])) : null;
                if (n == null || n.frozen || !plain(two[1])) return reply("$59", "N");
                n.text = two[1];
                return reply("$59", "Y");
            }
            case "$50": {
                if (q.getAuth() != null && !q.getAuth().isEmpty()) me.auth = q.getAuth();
                String reg = q.getRegistrationId();
                if (reg == null || reg.isEmpty()) return reply("$51", "false");
                me.registration = reg;
                return reply("$51", "true");
            }
            case "$52": {
                int after = number(c);
                if (after < 0) return reply("$54", "");
                return reply("$53", messages.stream().filter(m -> m.id() > after && canRead(me, m))
                        .map(m -> m.id() + ":" + m.from() + ":" + m.text() + "|").collect(Collectors.joining()));
            }
            case "$55": return chat(me, p);
            case "$76": {
                String others = users.keySet().stream().filter(id -> !id.equals(me.id)).collect(Collectors.joining(":"));
                return others.isEmpty() ? reply("$78", "") : reply("$77", others);
            }
            case "$60": {
                if (p.length != 2 || !activities.containsKey(p[0]) || !p[1].matches("[123]")) return reply("$60", "N");
                int sent = 0;
                for (User u : users.values()) if (u.role.equals("student") && push(u, "e" + p[1])) sent++;
                return reply("$60", String.valueOf(sent));
            }
            case "$61": {
                String students = users.values().stream().filter(u -> u.role.equals("student"))
                        .map(u -> u.id).collect(Collectors.joining(":"));
                return students.isEmpty() ? reply("$63", "") : reply("$62", students);
            }
            case "$64": return reply("$65", String.join(":", teams.keySet()));
            case "$67": {
                List<User> chosen = students(p, 1);
                if (!teams.containsKey(p[0]) || chosen == null) return reply("$69", "");
                chosen.forEach(u -> u.team = p[0]);
                return reply("$68", "");
            }
            case "$70": {
                List<User> chosen = existing(p, 0);
                if (chosen == null) return reply("$72", "");
                chosen.forEach(u -> u.team = null);
                return reply("$71", "");
            }
            case "$73": {
                if (c.isEmpty() || !plain(c) || teams.containsKey(c)) return reply("$75", "");
                teams.put(c, new ArrayList<>());
                return reply("$74", "");
            }
            case "$79": return roleNames.isEmpty() ? reply("$81", "") : reply("$80", String.join(":", roleNames));
            case "$82": {
                List<User> chosen = students(p, 2);
                if (chosen == null || !roleNames.contains(p[0]) || !activities.containsKey(p[1])) return reply("$85", "");
                chosen.forEach(u -> u.teamRoles.put(p[1], p[0]));
                return reply("$84", "");
            }
            case "$83": {
                List<User> chosen = students(p, 1);
                if (chosen == null || !activities.containsKey(p[0])) return reply("$85", "");
                chosen.forEach(u -> u.teamRoles.remove(p[0]));
                return reply("$84", "");
            }
            case "$109": return reply("$110", me.teamRoles.getOrDefault(c, ""));
            case "$90": {
                if (me.team == null) return new WorkListArray("$92", 0);
                List<Work> rows = works.stream().filter(w -> w.team.equals(me.team))
                        .sorted(Comparator.comparing((Work w) -> w.user).thenComparingInt(w -> w.num)).toList();
                WorkListArray a = new WorkListArray("$91", rows.size());
                for (int i = 0; i < rows.size(); i++) {
                    Work w = rows.get(i);
                    a.workList[i] = new MyWorkList(w.num, w.user, w.mission, String.valueOf(w.done));
                }
                return a;
            }
            case "$93": case "$111": {
                Work w = teamWork(me, p);
                if (w == null) return reply("$95", "");
                w.done = code.equals("$93");
                return reply("$94", "");
            }
            case "$96": {
                if (me.team == null || c.isEmpty() || !plain(c) || teams.get(me.team).contains(c)) return reply("$98", "");
                teams.get(me.team).add(c);
                return reply("$97", "");
            }
            case "$103": return me.team == null ? reply("$106", "") : reply("$105", String.join(":", teams.get(me.team)));
            case "$106": return me.team == null ? reply("$108", "") : reply("$107", String.join(":", members(me.team)));
            case "$99": {
                List<User> chosen = existing(p, 1);
                if (me.team == null || chosen == null || !teams.get(me.team).contains(p[0])
                        || chosen.stream().anyMatch(u -> !me.team.equals(u.team))) return reply("$102", "");
                for (User u : chosen) works.add(new Work(nextWork++, me.team, u.id, p[0], false));
                return reply("$101", "");
            }
            case "$100": {
                Work w = teamWork(me, p);
                if (w == null) return reply("$102", "");
                works.remove(w);
                return reply("$101", "");
            }
            case "$112": {
                int sent = 0;
                if (me.team != null && !roleNames.isEmpty()) {
                    for (String id : members(me.team)) {
                        User u = users.get(id);
                        if (u.teamRoles.containsValue(roleNames.get(0)) && push(u, "r")) sent++;
                    }
                }
                return reply("$113", String.valueOf(sent));
            }
            default: return reply("$00", "unknown request " + code);
        }
    }

    /** $20 text, $21 photo, $22 voice: content activity:board:text. */
    private DataObject post(User me, String code, String c, byte[] file) {
        String[] p = c.split(":", 3);
        boolean media = !code.equals("$20");
        if (p.length != 3 || !activities.containsKey(p[0]) || !activities.get(p[0]).contains(p[1])
                || p[2].isEmpty() || !plain(p[2]) || (media && file == null)) return reply("$24", "");
        Note n = new Note();
        n.id = nextNote++;
        n.author = me.id;
        n.activity = p[0];
        n.board = p[1];
        n.text = p[2];
        n.mediaType = code.equals("$20") ? 0 : code.equals("$21") ? 1 : 2;
        n.mediaName = media ? newMediaName(n.mediaType == 1 ? ".jpg" : ".amr") : "";
        n.bytes = media ? file.clone() : new byte[0];
        n.createdAt = new SimpleDateFormat("yyyyMMdd-HHmm").format(new Date());
        notes.add(n);
        return reply("$23", String.valueOf(n.id));
    }

    /** A 17-character name: 13-digit milliseconds and the extension, unique among the notes. */
    private String newMediaName(String ext) {
        long t = System.currentTimeMillis();
        while (mediaNote(t + ext) != null) t++;
        return t + ext;
    }

    /** Up to PAGE notes with id below {@code below} (of one author, if given), newest first. */
    private DataObject noteList(String author, int below, String okCode, String noneCode) {
        List<Note> page = notes.stream().filter(n -> n.id < below && (author == null || n.author.equals(author)))
                .sorted(Comparator.comparingInt((Note n) -> n.id).reversed()).limit(PAGE).toList();
        if (page.isEmpty()) return reply(noneCode, "");
        return reply(okCode, page.stream().map(n -> n.id + "|" + n.text + "|" + n.mediaType + "|" + n.mediaName + ":")
                .collect(Collectors.joining()));
    }

    /** $55: uid:text:1 (all), uid:text:2 (sender's team), uid:text:3:user (one user). */
    private DataObject chat(User me, String[] p) {
        if (p.length < 3 || !p[0].equals(me.id) || p[1].isEmpty() || !plain(p[1])) return reply("$57", "");
        Message m;
        if (p[2].equals("1") && p.length == 3) m = new Message(nextMessage, me.id, 1, "", p[1]);
        else if (p[2].equals("2") && p.length == 3 && me.team != null) m = new Message(nextMessage, me.id, 2, me.team, p[1]);
        else if (p[2].equals("3") && p.length == 4 && users.containsKey(p[3])) m = new Message(nextMessage, me.id, 3, p[3], p[1]);
        else return reply("$57", "");
        nextMessage++;
        messages.add(m);
        for (User u : users.values()) if (u != me && canRead(u, m)) push(u, String.valueOf(m.id()));
        return reply("$56", String.valueOf(m.id()));
    }

    private static boolean canRead(User u, Message m) {
        return m.from().equals(u.id) || m.audience() == 1
                || (m.audience() == 2 && m.target().equals(u.team))
                || (m.audience() == 3 && m.target().equals(u.id));
    }

    /** Prints and keeps a push to a user who has a registration; false if the user has none. */
    private boolean push(User u, String text) {
        if (u.registration == null || u.registration.isEmpty()) return false;
        String line = "push " + u.id + " " + u.registration + ": " + text;
        System.out.println(line);
        pushes.add(line);
        return true;
    }

    private List<String> members(String team) {
        return users.values().stream().filter(u -> team.equals(u.team)).map(u -> u.id).toList();
    }

    /** Users named in p[from..], or null if there are none or one is unknown. */
    private List<User> existing(String[] p, int from) {
        List<User> list = new ArrayList<>();
        for (int i = from; i < p.length; i++) {
            User u = users.get(p[i]);
            if (u == null) return null;
            list.add(u);
        }
        return list.isEmpty() ? null : list;
    }

    /** Like existing, but every one must be a student. */
    private List<User> students(String[] p, int from) {
        List<User> list = existing(p, from);
        return list == null || list.stream().anyMatch(u -> !u.role.equals("student")) ? null : list;
    }

    /** The row named by userId:workNum in the asker's team, or null. */
    private Work teamWork(User me, String[] p) {
        if (me.team == null || p.length != 2) return null;
        int num = number(p[1]);
        return works.stream().filter(w -> w.num == num && w.user.equals(p[0]) && w.team.equals(me.team))
                .findFirst().orElse(null);
    }

    private Note note(int id) {
        return notes.stream().filter(n -> n.id == id).findFirst().orElse(null);
    }

    private Note mediaNote(String name) {
        return notes.stream().filter(n -> n.mediaType != 0 && n.mediaName.equals(name)).findFirst().orElse(null);
    }

    private static boolean plain(String s) { return s.indexOf(':') < 0 && s.indexOf('|') < 0; }

    private static int number(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    // ------------------------------------------------------------------ HTTP

    private void serveHttp(HttpExchange x) throws IOException {
        try (x) {
            String path = x.getRequestURI().getPath();
            String method = x.getRequestMethod();
            if (path.equals("/accounts/ClientLogin")) {
                if (!method.equals("POST")) {
                    send(x, 405, "text/plain", "POST only\n".getBytes(StandardCharsets.UTF_8));
                } else {
                    clientLogin(x);
                }
                return;
            }
            byte[] body = null;
            String type = "application/octet-stream";
            if (path.startsWith("/gssp_file/") && (method.equals("GET") || method.equals("HEAD"))) {
                String name = path.substring("/gssp_file/".length());
                if (name.equals("text.png") || name.equals("voice.png")) {
                    Path icon = dir.resolve(name);
                    if (Files.isRegularFile(icon)) body = Files.readAllBytes(icon);
                    type = "image/png";
                } else {
                    boolean full = name.startsWith("full/");
                    Note n;
                    synchronized (this) {
                        n = mediaNote(full ? name.substring(5) : name);
                        if (n != null && (!full || n.mediaType == 1)) body = n.bytes.clone();
                    }
                    if (n != null) type = n.mediaType == 1 ? "image/jpeg" : "audio/amr";
                }
            }
            if (body == null) send(x, 404, "text/plain", "not found\n".getBytes(StandardCharsets.UTF_8));
            else send(x, 200, type, body);
        }
    }

    /** The push sign-in stand-in: any non-empty Email and Passwd get a token computed from them. */
    private void clientLogin(HttpExchange x) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String email = form.getOrDefault("Email", ""), passwd = form.getOrDefault("Passwd", "");
        // This stub refuses only an empty Email or Passwd; the real ClientLogin service also gives
        // 403 with Error=BadAuthentication when the password does not match the account.
        if (email.isEmpty() || passwd.isEmpty()) {
            send(x, 403, "text/plain", "Error=BadAuthentication\n".getBytes(StandardCharsets.UTF_8));
            return;
        }
        // Each token is the SHA-256 hex of the field name, Email and Passwd, so the same pair
        // always gets the same SID, LSID and Auth, and no other fields of the form, such as
        // service, change them. The real ClientLogin service issues its own opaque tokens for the
        // account and the named service.
        String answer = "SID=" + hex("SID", email, passwd).substring(0, 32) + "\n"
                + "LSID=" + hex("LSID", email, passwd).substring(0, 32) + "\n"
                + "Auth=" + hex("Auth", email, passwd) + "\n";
        send(x, 200, "text/plain", answer.getBytes(StandardCharsets.UTF_8));
    }

    private static String hex(String... parts) {
        try {
            byte[] h = MessageDigest.getInstance("SHA-256")
                    .digest(String.join("\n", parts).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : h) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange x, int status, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        boolean head = x.getRequestMethod().equals("HEAD");
        x.sendResponseHeaders(status, head ? -1 : body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) {
            try (OutputStream out = x.getResponseBody()) {
                out.write(body);
            }
        }
    }

    // ------------------------------------------------------------------ main

    public static void main(String[] args) throws IOException {
        int tcpPort = args.length > 0 ? Integer.parseInt(args[0]) : 9520;
        int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 80;
        Path data = Path.of(args.length > 2 ? args[2] : "stubs/gssp-server/gssp-data.txt");
        new GsspServer(data).start(tcpPort, httpPort);
        System.out.println("GSSP stand-in listening on 127.0.0.1:" + tcpPort + ", files on port " + httpPort);
    }
}
