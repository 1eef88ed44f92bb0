/*
 * STAND-IN: the vendor's backend (HTTP API and WebSocket), which cannot be had here.
 * A plain server for this machine that serves the JSON and media files of a data folder, refuses every
 * licence check, keeps a command queue that a user fills, and records what the player sends.
 */
package com.fm.stubs.backend;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

/**
 * Start: {@code BackendStandIn PORT DATA_DIR [OUT_DIR]}. HTTP on PORT, WebSocket on PORT+1.
 * <ul>
 * <li>GET /interface/yellow/player/init: DATA_DIR/init.json with ${base} replaced by this server's address;</li>
 * <li>any path holding "api/yellow/player" (the licence check): always {"success":0,"errcode":"bad_key"};</li>
 * <li>/playercheck: "ok";</li>
 * <li>/stand/NAME: DATA_DIR/NAME.json, or DATA_DIR/NAME/VALUE.json for the keyed names below;</li>
 * <li>/stand/action_queue: the commands of OUT_DIR/commands.json (a JSON array a user fills), each served until
 * the player reports a status other than new for it (on action_status or over the WebSocket);</li>
 * <li>/stand/action_status, player_status, log_put, syslog_put: recorded in OUT_DIR and printed;</li>
 * <li>/files/PATH: DATA_DIR/files/PATH, with Range support;</li>
 * <li>POST /standin/command: adds the body (a command object) to the queue; POST /standin/ws_push: sends the body
 * to every WebSocket client (so does each line typed on standard input).</li>
 * </ul>
 */
public class BackendStandIn extends NanoHTTPD {

    private static final String LICENCE_PATH = "api/yellow/player";
    private static final String[] RECORDED = {"action_status", "player_status", "log_put", "syslog_put"};
    private static final Map<String, String> KEYED = new HashMap<>();

    static {
        KEYED.put("playlist_info", "playlist_id");
        KEYED.put("audio_info", "audio.id");
        KEYED.put("file_link_info", "file.id");
        KEYED.put("last_schedule", "type");
    }

    private final File dataDir;
    private final File outDir;
    private final CommandSocket socket;

    public BackendStandIn(int port, File dataDir, File outDir) {
        super(port);
        this.dataDir = dataDir;
        this.outDir = outDir;
        this.socket = new CommandSocket(port + 1);
        outDir.mkdirs();
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        File data = new File(args[1]);
        File out = new File(args.length > 2 ? args[2] : "standin-out");
        BackendStandIn server = new BackendStandIn(port, data, out);
        server.start();
        server.socket.start();
        System.out.println("backend stand-in: http://localhost:" + port + "/interface/yellow/player/init, ws://localhost:"
                + (port + 1) + "/, data " + data.getAbsolutePath() + ", out " + out.getAbsolutePath());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (!line.trim().isEmpty()) {
                server.socket.broadcast(line.trim());
                System.out.println("ws push: " + line.trim());
            }
        }
        Thread.currentThread().join();
    }

    @Override
    public Response serve(IHTTPSession session) {
        // NanoHTTPD 2.1.1 keeps a request's headers for the next one on the same connection, so a Range
        // or multipart header would stick: the client is told to open a new connection for each request
        Response r = route(session);
        r.addHeader("Connection", "close");
        return r;
    }

    private Response route(IHTTPSession session) {
        if (session.getUri().contains(LICENCE_PATH)) {
            return json(new JSONObject().put("success", 0).put("errcode", "bad_key")
                    .put("errmess", "the licence key is refused"));
        }
        try {
            Map<String, String> files = new HashMap<>();
            Map<String, String> parms = new HashMap<>();
            String contentType = session.getHeaders().get("content-type");
            if (contentType != null && contentType.startsWith("multipart/form-data")) {
                // NanoHTTPD 2.1.1 fails on parts without a file name, so multipart bodies are read here
                parseMultipart(session, contentType, parms, files);
            } else if (session.getMethod() == Method.POST || session.getMethod() == Method.PUT) {
                session.parseBody(files);
            }
            parms.putAll(session.getParms());
            String uri = session.getUri();
            if (uri.equals("/interface/yellow/player/init")) {
                String host = session.getHeaders().get("host");
                String text = read(new File(dataDir, "init.json")).replace("${base}", "http://" + host);
                JSONObject init = new JSONObject(text);
                // the licence check URL is always the refusing one, whatever the data folder says
                init.getJSONObject("data").getJSONObject("item").getJSONObject("player")
                        .put("check", "http://" + host + "/" + LICENCE_PATH + "/check");
                return json(init);
            }
            if (uri.equals("/playercheck")) {
                return new Response(Response.Status.OK, MIME_PLAINTEXT, "ok");
            }
            if (uri.startsWith("/files/")) {
                return file(new File(new File(dataDir, "files"), uri.substring("/files/".length())),
                        session.getHeaders().get("range"));
            }
            if (uri.equals("/standin/command")) {
                synchronized (this) {
                    JSONArray queue = readQueue();
                    queue.put(new JSONObject(body(files, parms)));
                    write(new File(outDir, "commands.json"), queue.toString(2));
                    return json(new JSONObject().put("success", 1).put("queued", queue.length()));
                }
            }
            if (uri.equals("/standin/ws_push")) {
                socket.broadcast(body(files, parms));
                return json(new JSONObject().put("success", 1).put("clients", socket.getConnections().size()));
            }
            if (uri.startsWith("/stand/")) {
                return stand(uri.substring("/stand/".length()), parms, files);
            }
            return notFound(uri);
        } catch (Exception e) {
            e.printStackTrace();
            return new Response(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, String.valueOf(e));
        }
    }

    private Response stand(String name, Map<String, String> parms, Map<String, String> files) throws IOException {
        for (String recorded : RECORDED) {
            if (recorded.equals(name)) {
                record(name, parms, files);
                if (name.equals("action_status") && parms.get("id") != null && !"0".equals(parms.get("status"))) {
                    dropCommand(parms.get("id"));
                }
                return json(new JSONObject().put("success", 1));
            }
        }
        if (name.equals("action_queue")) {
            return json(new JSONObject().put("success", 1).put("actions", readQueue()));
        }
        if (name.equals("announce_schedule")) {
            return json(announces(new JSONObject(read(new File(dataDir, name + ".json"))), parms));
        }
        if (name.equals("audio_search")) {
            return json(search(new JSONObject(read(new File(dataDir, name + ".json"))), parms.get("search")));
        }
        File source = KEYED.containsKey(name)
                ? new File(new File(dataDir, name), parms.get(KEYED.get(name)) + ".json")
                : new File(dataDir, name + ".json");
        if (!source.isFile()) {
            return notFound(name);
        }
        return json(new JSONObject(read(source)));
    }

    /** Repeats the day's ad plan ("time" = second of the day) for each requested day, with Unix times. */
    private static JSONObject announces(JSONObject plan, Map<String, String> parms) throws IOException {
        int days = parms.containsKey("days") ? Integer.parseInt(parms.get("days")) : 1;
        java.time.LocalDate first = parms.containsKey("date")
                ? java.time.LocalDate.parse(parms.get("date").substring(0, 10)) : java.time.LocalDate.now();
        JSONArray rows = plan.getJSONObject("data").getJSONArray("list");
        JSONArray result = new JSONArray();
        for (int day = 0; day < days; day++) {
            java.time.LocalDate date = first.plusDays(day);
            long midnight = date.atStartOfDay(java.time.ZoneId.systemDefault()).toEpochSecond();
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = new JSONObject(rows.getJSONObject(i).toString());
                row.put("id", String.valueOf(Long.parseLong(row.getString("id")) * 100000 + date.toEpochDay() % 100000));
                row.put("time", midnight + row.getLong("time"));
                result.put(row);
            }
        }
        plan.getJSONObject("data").put("list", result);
        return plan;
    }

    /** Keeps the tracks whose name or artist holds the query (case-insensitive). */
    private static JSONObject search(JSONObject all, String query) {
        String needle = query == null ? "" : query.toLowerCase();
        JSONArray found = new JSONArray();
        JSONArray list = all.getJSONObject("data").getJSONArray("list");
        for (int i = 0; i < list.length(); i++) {
            JSONObject track = list.getJSONObject(i);
            if ((track.optString("name") + " " + track.optString("artist")).toLowerCase().contains(needle)) {
                found.put(track);
            }
        }
        all.getJSONObject("data").put("list", found);
        return all;
    }

    /** Reads a multipart/form-data body: text parts go to parms, file parts to temporary files. */
    private static void parseMultipart(IHTTPSession session, String contentType, Map<String, String> parms,
                                       Map<String, String> files) throws IOException {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + "boundary=".length()).replace("\"", "");
        int length = Integer.parseInt(session.getHeaders().get("content-length"));
        byte[] body = new byte[length];
        java.io.DataInputStream in = new java.io.DataInputStream(session.getInputStream());
        in.readFully(body);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            String headers = part.substring(0, headerEnd);
            String content = part.substring(headerEnd + 4, Math.max(headerEnd + 4, part.length() - 2));
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (!name.find()) {
                continue;
            }
            if (headers.contains("filename=")) {
                File temp = File.createTempFile("standin-upload", ".bin");
                Files.write(temp.toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
                files.put(name.group(1), temp.getPath());
            } else {
                parms.put(name.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
    }

    private void record(String name, Map<String, String> parms, Map<String, String> files) throws IOException {
        String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
        JSONObject entry = new JSONObject().put("time", stamp).put("params", new JSONObject(parms));
        for (Map.Entry<String, String> upload : files.entrySet()) {
            if ("postData".equals(upload.getKey())) {
                continue;
            }
            File saved = new File(outDir, "uploads/" + System.currentTimeMillis() + "-" + upload.getKey().replaceAll("[^A-Za-z0-9._-]", "_"));
            saved.getParentFile().mkdirs();
            Files.copy(new File(upload.getValue()).toPath(), saved.toPath(), StandardCopyOption.REPLACE_EXISTING);
            entry.put("file:" + upload.getKey(), saved.getPath());
        }
        append(new File(outDir, name + ".log"), entry.toString() + "\n");
        System.out.println("received " + name + ": " + entry);
    }

    private Response file(File file, String range) throws IOException {
        if (!file.isFile()) {
            return notFound(file.getName());
        }
        long total = file.length();
        long start = 0;
        long end = total - 1;
        if (range != null && range.startsWith("bytes=")) {
            String[] parts = range.substring("bytes=".length()).split("-", -1);
            start = Long.parseLong(parts[0].trim());
            if (parts.length > 1 && !parts[1].trim().isEmpty()) {
                end = Math.min(Long.parseLong(parts[1].trim()), total - 1);
            }
        }
        if (start > end) {
            Response r = new Response(Response.Status.RANGE_NOT_SATISFIABLE, MIME_PLAINTEXT, "");
            r.addHeader("Content-Range", "bytes */" + total);
            return r;
        }
        byte[] bytes = new byte[(int) (end - start + 1)];
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            raf.seek(start);
            raf.readFully(bytes);
        }
        Response r = new Response(range == null ? Response.Status.OK : Response.Status.PARTIAL_CONTENT, mime(file.getName()),
                new java.io.ByteArrayInputStream(bytes));
        r.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + total);
        r.addHeader("Content-Length", String.valueOf(bytes.length));
        r.addHeader("Accept-Ranges", "bytes");
        return r;
    }

    private static String mime(String name) {
        if (name.endsWith(".m3u8")) return "application/vnd.apple.mpegurl";
        if (name.endsWith(".ts")) return "video/mp2t";
        if (name.endsWith(".mp3")) return "audio/mpeg";
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) return "image/jpeg";
        if (name.endsWith(".png")) return "image/png";
        return "application/octet-stream";
    }

    /** A command leaves the queue once the player reports a status other than new for it. */
    private synchronized void dropCommand(String id) throws IOException {
        JSONArray queue = readQueue();
        JSONArray kept = new JSONArray();
        for (int i = 0; i < queue.length(); i++) {
            if (!id.equals(String.valueOf(queue.getJSONObject(i).opt("id")))) {
                kept.put(queue.getJSONObject(i));
            }
        }
        write(new File(outDir, "commands.json"), kept.toString(2));
    }

    private JSONArray readQueue() throws IOException {
        File queue = new File(outDir, "commands.json");
        return queue.isFile() ? new JSONArray(read(queue)) : new JSONArray();
    }

    private static String body(Map<String, String> files, Map<String, String> parms) throws IOException {
        String postData = files.get("postData");
        if (postData != null) {
            return postData;
        }
        String content = files.get("content");
        return content != null ? read(new File(content)) : new JSONObject(parms).toString();
    }

    private static Response json(JSONObject object) {
        return new Response(Response.Status.OK, "application/json", object.toString());
    }

    private static Response notFound(String what) {
        return new Response(Response.Status.NOT_FOUND, "application/json",
                new JSONObject().put("success", 0).put("errcode", "not_found").put("errmess", what).toString());
    }

    private static String read(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return new String(readAll(in), StandardCharsets.UTF_8);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void write(File file, String text) throws IOException {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static synchronized void append(File file, String text) throws IOException {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /** The WebSocket side: confirms each client message by its id and pushes what a user gives. */
    private class CommandSocket extends WebSocketServer {

        CommandSocket(int port) {
            super(new InetSocketAddress(port));
            setReuseAddr(true);
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            System.out.println("ws open: " + handshake.getResourceDescriptor());
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            System.out.println("ws closed: " + code + " " + reason);
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            try {
                append(new File(outDir, "ws-received.log"), message + "\n");
                System.out.println("ws received: " + message);
                JSONObject received = new JSONObject(message);
                if (received.has("id")) {
                    conn.send(new JSONObject().put("id", received.get("id")).put("result", new JSONObject()).toString());
                    JSONObject result = received.optJSONObject("result");
                    if (result != null && result.optInt("status", 0) != 0) {
                        dropCommand(String.valueOf(received.get("id")));
                    }
                }
            } catch (Exception e) {
                System.out.println("ws message not confirmed: " + e);
            }
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            System.out.println("ws error: " + ex);
        }

        @Override
        public void onStart() {
        }
    }
}
