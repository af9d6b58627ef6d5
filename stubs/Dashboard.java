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
  static class Phone { String name, dev, hb = "null"; List<String> ports; boolean rotate; }
  static final Map<String, Phone> phones = new LinkedHashMap<>();
  static final SecureRandom R = new SecureRandom();
  static final String[] HB = {"public_ip", "uptime_seconds", "bytes_sent", "bytes_received", "active_ports", "status"};
  static int next = 10001, n = 3;

  public static void main(String[] a) throws Exception {
    if (a.length > 1) n = Integer.parseInt(a[1]);
    HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(a[0])), 0);
    s.createContext("/", Dashboard::handle);
    s.start();
    System.out.println("dashboard stand-in on 127.0.0.1:" + a[0]);
  }

  static String hex(int k) {
    StringBuilder b = new StringBuilder();
    while (b.length() < k) b.append(Integer.toHexString(R.nextInt(16)));
    return b.toString();
  }

  /** Raw JSON value of a flat key, or null. */
  static String v(String s, String k) {
    Matcher m = Pattern.compile("\"" + k + "\"\\s*:\\s*(\"(?:[^\"\\\\]|\\\\.)*\"|[^,}\\s]+)").matcher(s);
    return m.find() ? m.group(1) : "null";
  }

  static String str(String t) { return t.startsWith("\"") ? t.substring(1, t.length() - 1) : t; }

  static List<String> alloc(int c) {
    List<String> l = new ArrayList<>();
    for (int i = 0; i < c; i++)
      l.add("{\"port\":" + next++ + ",\"socks_username\":\"u_" + hex(8) + "\",\"socks_password\":\"" + hex(12) + "\"}");
    return l;
  }

  static synchronized void handle(HttpExchange x) throws java.io.IOException {
    String p = x.getRequestURI().getPath(), q = x.getRequestURI().getQuery(), out;
    String body = new String(x.getRequestBody().readAllBytes(), UTF_8);
    Map<String, String> qs = new HashMap<>();
    if (q != null) for (String kv : q.split("&")) { String[] e = kv.split("=", 2); qs.put(e[0], e.length > 1 ? e[1] : ""); }
    boolean post = x.getRequestMethod().equals("POST"), adm = p.startsWith("/admin/");
    String id = adm ? qs.get("phone") : str(v(body, "phone_id"));
    Phone ph = id == null ? null : phones.get(id);
    int code = 200;
    try {
      if (post && p.equals("/api/phones/register")) {
        ph = new Phone(); ph.name = v(body, "name"); ph.dev = v(body, "deviceId"); ph.ports = alloc(n);
        phones.put(id = "ph_" + hex(16), ph);
        out = "{\"phoneId\":\"" + id + "\",\"ports\":" + ph.ports + "}";
        System.out.println("register " + id + " name=" + ph.name + " deviceId=" + ph.dev + " ports=" + ph.ports);
      } else if (!post && p.equals("/admin/phones")) {
        StringJoiner j = new StringJoiner(",", "[", "]");
        phones.forEach((k, f) -> j.add("{\"phoneId\":\"" + k + "\",\"name\":" + f.name + ",\"deviceId\":" + f.dev
            + ",\"ports\":" + f.ports + ",\"rotate\":" + f.rotate + ",\"heartbeat\":" + f.hb + "}"));
        out = j.toString();
      } else if (!post || !(adm || p.equals("/api/phones/heartbeat"))) { code = 404; out = "{\"ok\":false,\"error\":\"not found\"}"; }
      else if (ph == null) { code = 404; out = "{\"ok\":false,\"error\":\"phone not found\"}"; }
      else {
        boolean r = false;
        switch (p) {
          case "/api/phones/heartbeat" -> {
            StringJoiner j = new StringJoiner(",", "{", ",\"time\":\"" + Instant.now() + "\"}");
            for (String k : HB) j.add("\"" + k + "\":" + v(body, k));
            ph.hb = j.toString(); r = ph.rotate; ph.rotate = false;
            System.out.println("heartbeat " + id + " " + ph.hb + " rotate=" + r);
          }
          case "/admin/ports" -> ph.ports = alloc(Integer.parseInt(qs.getOrDefault("count", "" + n)));
          case "/admin/rotate" -> ph.rotate = r = true;
          case "/admin/delete" -> phones.remove(id);
          default -> throw new IllegalArgumentException();
        }
        out = "{\"ok\":true,\"ports\":" + ph.ports + ",\"rotate\":" + r + "}";
      }
    } catch (RuntimeException e) { code = 400; out = "{\"ok\":false,\"error\":\"bad request\"}"; }
    byte[] b = out.getBytes(UTF_8);
    x.getResponseHeaders().set("Content-Type", "application/json");
    x.sendResponseHeaders(code, b.length);
    x.getResponseBody().write(b);
    x.close();
  }
}
