// Plain stand-in for the dashboard server, which commands phones. Run: java stubs/Dashboard.java PORT [PORTS_PER_PHONE]
import com.sun.net.httpserver.*;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.*;
import java.util.regex.*;
import static java.nio.charset.StandardCharsets.UTF_8;

/** Keeps phones in memory; every answer comes from what it received and holds. */
public class Dashboard {
  static class Phone { String name, deviceId, heartbeat = "null"; List<String> ports; boolean rotate; }
  static final Map<String, Phone> phones = new LinkedHashMap<>();
  static final SecureRandom RANDOM = new SecureRandom();
  static final String[] HEARTBEAT_KEYS = {"public_ip", "uptime_seconds", "bytes_sent", "bytes_received", "active_ports", "status"};
  static int next = 10001, portsPerPhone = 3;

  public static void main(String[] args) throws Exception {
    if (args.length > 1) portsPerPhone = Integer.parseInt(args[1]);
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
    server.createContext("/", Dashboard::handle);
    server.start();
    System.out.println("dashboard stand-in on 127.0.0.1:" + args[0]);
  }

  static String hex(int digits) {
    StringBuilder hex = new StringBuilder();
    while (hex.length() < digits) hex.append(Integer.toHexString(RANDOM.nextInt(16)));
    return hex.toString();
  }

  /** Raw JSON value of a flat key, or null. */
  static String jsonValue(String json, String key) {
    Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*(\"(?:[^\"\\\\]|\\\\.)*\"|[^,}\\s]+)").matcher(json);
    return m.find() ? m.group(1) : "null";
  }

  static String unquote(String value) { return value.startsWith("\"") ? value.substring(1, value.length() - 1) : value; }

  static List<String> allocPorts(int count) {
    List<String> ports = new ArrayList<>();
    for (int i = 0; i < count; i++)
      ports.add("{\"port\":" + next++ + ",\"socks_username\":\"u_" + hex(8) + "\",\"socks_password\":\"" + hex(12) + "\"}");
    return ports;
  }

  static synchronized void handle(HttpExchange exchange) throws java.io.IOException {
    String path = exchange.getRequestURI().getPath(), query = exchange.getRequestURI().getQuery(), out;
    String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
    Map<String, String> params = new HashMap<>();
    if (query != null) for (String kv : query.split("&")) { String[] pair = kv.split("=", 2); params.put(pair[0], pair.length > 1 ? pair[1] : ""); }
    boolean post = exchange.getRequestMethod().equals("POST"), admin = path.startsWith("/admin/");
    String id = admin ? params.get("phone") : unquote(jsonValue(body, "phone_id"));
    Phone phone = id == null ? null : phones.get(id);
    int code = 200;
    try {
      if (post && path.equals("/api/phones/register")) {
        phone = new Phone(); phone.name = jsonValue(body, "name"); phone.deviceId = jsonValue(body, "deviceId"); phone.ports = allocPorts(portsPerPhone);
        phones.put(id = "ph_" + hex(16), phone);
        out = "{\"phoneId\":\"" + id + "\",\"ports\":" + phone.ports + "}";
        System.out.println("register " + id + " name=" + phone.name + " deviceId=" + phone.deviceId + " ports=" + phone.ports);
      } else if (!post && path.equals("/admin/phones")) {
        StringJoiner j = new StringJoiner(",", "[", "]");
        phones.forEach((phoneId, listed) -> j.add("{\"phoneId\":\"" + phoneId + "\",\"name\":" + listed.name + ",\"deviceId\":" + listed.deviceId
            + ",\"ports\":" + listed.ports + ",\"rotate\":" + listed.rotate + ",\"heartbeat\":" + listed.heartbeat + "}"));
        out = j.toString();
      } else if (!post || !(admin || path.equals("/api/phones/heartbeat"))) { code = 404; out = "{\"ok\":false,\"error\":\"not found\"}"; }
      else if (phone == null) { code = 404; out = "{\"ok\":false,\"error\":\"phone not found\"}"; }
      else {
        boolean rotate = false;
        switch (path) {
          case "/api/phones/heartbeat" -> {
            StringJoiner j = new StringJoiner(",", "{", ",\"time\":\"" + Instant.now() + "\"}");
            for (String key : HEARTBEAT_KEYS) j.add("\"" + key + "\":" + jsonValue(body, key));
            phone.heartbeat = j.toString(); rotate = phone.rotate; phone.rotate = false;
            System.out.println("heartbeat " + id + " " + phone.heartbeat + " rotate=" + rotate);
          }
          case "/admin/ports" -> phone.ports = allocPorts(Integer.parseInt(params.getOrDefault("count", "" + portsPerPhone)));
          case "/admin/rotate" -> phone.rotate = rotate = true;
          case "/admin/delete" -> phones.remove(id);
          default -> throw new IllegalArgumentException();
        }
        out = "{\"ok\":true,\"ports\":" + phone.ports + ",\"rotate\":" + rotate + "}";
      }
    } catch (RuntimeException e) { code = 400; out = "{\"ok\":false,\"error\":\"bad request\"}"; }
    byte[] bytes = out.getBytes(UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(code, bytes.length);
    exchange.getResponseBody().write(bytes);
    exchange.close();
  }
}
