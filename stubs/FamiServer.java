/*
 * Stand-in for the FamiPilot server (the parents' side is not rebuilt): a plain loopback server,
 * JDK only, that lets the child app's code run on this machine.
 *
 * java stubs/FamiServer.java PORT FOLDER CODE...
 *   CODE...              one-time enrollment codes; an unknown or used code is refused
 *   FOLDER/policy.json   the policy handed to devices, edited by the operator while it runs
 *   FOLDER/updates/      served as /updates/NAME (the update manifest and the APK)
 * Type "lock" or "unlock" to queue that command; the next device to sync carries it out.
 */
package lv.welnemex.famipilot.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FamiServer {
    interface DeviceCall {
        String handle(String deviceId, String body) throws IOException;
    }

    private final Path folder;
    private final Set<String> codes = ConcurrentHashMap.newKeySet();
    /** Device token to device id. */
    private final Map<String, String> devices = new ConcurrentHashMap<>();
    /** Queued command id to type, in the order given. */
    private final Map<String, String> commands = Collections.synchronizedMap(new LinkedHashMap<>());
    private final AtomicInteger nextCommand = new AtomicInteger(1);
    /** Events received, as "TYPE message". */
    public final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private HttpServer http;

    public FamiServer(Path folder, Collection<String> enrollmentCodes) {
        this.folder = folder;
        codes.addAll(enrollmentCodes);
    }

    /** Listens on loopback; port 0 picks a free one. Returns the port. */
    public int start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/api/enroll", this::enroll);
        http.createContext("/api/apps", ex -> device(ex, (id, body) -> {
            System.out.println("apps of " + id + ": " + body);
            return "{}";
        }));
        http.createContext("/api/events", ex -> device(ex, (id, body) -> {
            String event = field(body, "type") + " " + field(body, "message");
            events.add(event);
            System.out.println("event from " + id + ": " + event);
            return "{}";
        }));
        http.createContext("/api/policy", ex -> device(ex, (id, body) -> {
            Path policy = folder.resolve("policy.json");
            return Files.exists(policy) ? Files.readString(policy) : "{}";
        }));
        http.createContext("/api/commands/ack", ex -> device(ex, (id, body) -> {
            System.out.println("done by " + id + ": " + commands.remove(field(body, "id")));
            return "{}";
        }));
        http.createContext("/api/commands", ex -> device(ex, (id, body) -> {
            StringBuilder json = new StringBuilder("{\"commands\":[");
            synchronized (commands) {
                commands.forEach((commandId, type) -> json.append(json.charAt(json.length() - 1) == '[' ? "" : ",")
                        .append("{\"id\":\"").append(commandId).append("\",\"type\":\"").append(type).append("\"}"));
            }
            return json.append("]}").toString();
        }));
        http.createContext("/updates/", ex -> {
            Path file = folder.resolve("updates").resolve(Path.of(ex.getRequestURI().getPath()).getFileName());
            if (Files.isRegularFile(file)) {
                send(ex, 200, Files.readAllBytes(file));
            } else {
                send(ex, 404, "{\"error\":\"Файл не найден\"}".getBytes(StandardCharsets.UTF_8));
            }
        });
        http.start();
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Queues LOCK or UNLOCK; each device carries it out on its next sync and acknowledges it. */
    public void queue(String type) {
        String id = "cmd-" + nextCommand.getAndIncrement();
        commands.put(id, type);
        System.out.println("queued " + id + ": " + type);
    }

    private void enroll(HttpExchange ex) throws IOException {
        String code = field(read(ex), "enrollment_token");
        if (code == null || !codes.remove(code)) {
            reply(ex, 403, "{\"error\":\"Код подключения недействителен или уже использован\"}");
            return;
        }
        String deviceId = "dev-" + UUID.randomUUID().toString().substring(0, 8);
        String token = UUID.randomUUID().toString();
        devices.put(token, deviceId);
        System.out.println("enrolled " + deviceId + " with code " + code);
        reply(ex, 200, "{\"device_id\":\"" + deviceId + "\",\"device_token\":\"" + token + "\"}");
    }

    private void device(HttpExchange ex, DeviceCall call) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String deviceId = auth == null ? null : devices.get(auth.replaceFirst("^Bearer ", ""));
        if (deviceId == null) {
            reply(ex, 401, "{\"error\":\"Устройство не подключено\"}");
            return;
        }
        reply(ex, 200, call.handle(deviceId, read(ex)));
    }

    /** A string field of a flat JSON request, enough for the app's requests. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    private static String read(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange ex, int code, String json) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(ex, code, json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        FamiServer server = new FamiServer(Path.of(args[1]), Arrays.asList(args).subList(2, args.length));
        int port = server.start(Integer.parseInt(args[0]));
        System.out.println("FamiPilot stand-in on http://127.0.0.1:" + port + "; type lock or unlock");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            switch (line.trim()) {
                case "lock" -> server.queue("LOCK");
                case "unlock" -> server.queue("UNLOCK");
                default -> System.out.println("commands: lock, unlock");
            }
        }
    }
}
