/*
 * Stand-in for the office's private review server, which can't be had here: a small working
 * replacement on the JDK's HTTPS server, bound to localhost. It answers the /api requests that
 * ScanClient sends, with accounts, offices and the local key from its own properties file, keeps
 * uploaded deeds in a folder and reads one deed a progress request, checking that it is a PDF.
 * Its self-signed certificate is made with keytool when the key store is missing; the app's JVM
 * trusts it through javax.net.ssl.trustStore. Start: java stubs/server/ReviewServer.java
 * stubs/server/review.properties
 */
package org.syvator.scan.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** Review server stand-in. */
public final class ReviewServer {
  static final String PASSWORD = "review";
  private static final long LIMIT = 64L * 1024 * 1024;
  private static final int ATTEMPTS = 5;

  /** A signed-in user or key holder; office is the selected office ID, or null before a switch. */
  private static final class Session {
    final String email;
    final String office;

    Session(String email, String office) {
      this.email = email;
      this.office = office;
    }
  }

  /** An uploaded case: its deeds and how many of them have been read. */
  private static final class Case {
    final Session owner;
    final List<Path> deeds;
    int done;
    String status = "reading";

    Case(Session owner, List<Path> deeds) {
      this.owner = owner;
      this.deeds = deeds;
    }
  }

  private final Properties config;
  private final Path storage;
  private final HttpsServer server;
  private final SecureRandom random = new SecureRandom();
  private final Map<String, Session> bearers = new ConcurrentHashMap<>();
  private final Map<String, Session> cookies = new ConcurrentHashMap<>();
  private final Map<String, Integer> failures = new ConcurrentHashMap<>();
  private final Map<String, Case> cases = new HashMap<>();

  /** Starts the server on localhost at the config's port (0 picks a free one). */
  public ReviewServer(Properties config) throws Exception {
    this.config = config;
    storage = Files.createTempDirectory("review-");
    File keys = new File(config.getProperty("keystore", "target/review.p12"));
    if (!keys.exists()) certificate(keys);
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(keys)) {
      store.load(in, PASSWORD.toCharArray());
    }
    KeyManagerFactory managers = KeyManagerFactory.getInstance("SunX509");
    managers.init(store, PASSWORD.toCharArray());
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(managers.getKeyManagers(), null, null);
    server =
        HttpsServer.create(
            new InetSocketAddress(
                InetAddress.getLoopbackAddress(),
                Integer.parseInt(config.getProperty("port", "0"))),
            0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/api/", this::handle);
    server.start();
  }

  public static void main(String[] args) throws Exception {
    Properties config = new Properties();
    try (InputStream in = new FileInputStream(args[0])) {
      config.load(in);
    }
    System.out.println("Review server at " + new ReviewServer(config).origin());
  }

  /** The origin to type into the app's server address field. */
  public String origin() {
    return "https://localhost:" + server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  /** A self-signed certificate for localhost, which also serves as the app's trust store. */
  private static void certificate(File keys) throws IOException, InterruptedException {
    keys.getAbsoluteFile().getParentFile().mkdirs();
    Process keytool =
        new ProcessBuilder(
                "keytool", "-genkeypair", "-alias", "review", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", keys.getPath(), "-storepass", PASSWORD)
            .inheritIO()
            .start();
    if (keytool.waitFor() != 0) throw new IOException("keytool failed");
  }

  private void handle(HttpExchange exchange) throws IOException {
    try {
      String path = exchange.getRequestURI().getPath().substring("/api/".length());
      boolean post = exchange.getRequestMethod().equals("POST");
      if (path.equals("auth/config")) {
        reply(exchange, 200, "{\"office\":" + office() + "}");
      } else if (post && path.equals("auth/login") && office()) {
        login(exchange, fields(exchange));
      } else if (path.equals("auth/me") && bearer(exchange) != null) {
        me(exchange, bearer(exchange));
      } else if (post && path.equals("auth/switch") && bearer(exchange) != null) {
        switchOffice(exchange, fields(exchange));
      } else if (post && path.equals("login") && !office()) {
        keyLogin(exchange, fields(exchange));
      } else if (post && path.equals("logout")) {
        exchange.getRequestBody().readAllBytes();
        bearers.remove(token(exchange));
        cookies.remove(cookie(exchange));
        reply(exchange, 200, "{}");
      } else if (post && path.equals("files")) {
        upload(exchange);
      } else if (path.startsWith("files/")) {
        progress(exchange, path.substring("files/".length()));
      } else {
        reply(exchange, bearer(exchange) == null && session(exchange) == null ? 401 : 404, "{}");
      }
    } catch (RuntimeException failed) {
      reply(exchange, 400, "{}");
    } finally {
      exchange.close();
    }
  }

  private boolean office() {
    return Boolean.parseBoolean(config.getProperty("office"));
  }

  private void login(HttpExchange exchange, Map<String, String> body) throws IOException {
    String email = body.getOrDefault("email", "");
    if (failures.getOrDefault(email, 0) >= ATTEMPTS) {
      reply(exchange, 429, "{}");
    } else if (body.getOrDefault("password", "").equals(config.getProperty("account." + email))) {
      failures.remove(email);
      reply(exchange, 200, token(new Session(email, null), null));
    } else {
      failures.merge(email, 1, Integer::sum);
      reply(exchange, 401, "{}");
    }
  }

  private void me(HttpExchange exchange, Session user) throws IOException {
    List<String> offices = new ArrayList<>();
    for (String id : memberships(user.email)) {
      offices.add(
          "{\"id\":" + quote(id) + ",\"name\":" + quote(config.getProperty("office." + id, id)) + "}");
    }
    reply(exchange, 200, "{\"offices\":[" + String.join(",", offices) + "]}");
  }

  private void switchOffice(HttpExchange exchange, Map<String, String> body) throws IOException {
    Session user = bearer(exchange);
    String office = body.getOrDefault("office_id", "");
    if (!memberships(user.email).contains(office)) {
      reply(exchange, 403, "{}");
      return;
    }
    bearers.remove(token(exchange));
    reply(exchange, 200, token(new Session(user.email, office), office));
  }

  private void keyLogin(HttpExchange exchange, Map<String, String> body) throws IOException {
    String key = config.getProperty("key", "");
    if (key.isEmpty() || !key.equals(body.get("key"))) {
      reply(exchange, 401, "{}");
      return;
    }
    String value = secret();
    cookies.put(value, new Session(null, null));
    exchange.getResponseHeaders().add("Set-Cookie", "lex=" + value + "; Path=/; HttpOnly");
    reply(exchange, 200, "{}");
  }

  private void upload(HttpExchange exchange) throws IOException {
    Session owner = session(exchange);
    String length = exchange.getRequestHeaders().getFirst("Content-Length");
    if (owner == null) {
      reply(exchange, 401, "{}");
      return;
    }
    if (length == null || Long.parseLong(length) > LIMIT) {
      reply(exchange, 413, "{}");
      return;
    }
    byte[] body = exchange.getRequestBody().readAllBytes();
    Matcher boundary =
        Pattern.compile("boundary=(.+)").matcher(exchange.getRequestHeaders().getFirst("Content-Type"));
    if (!boundary.find()) throw new IllegalArgumentException("Not multipart");
    List<byte[]> deeds = new ArrayList<>();
    String name = null;
    for (byte[] part : parts(body, ("--" + boundary.group(1)).getBytes(StandardCharsets.US_ASCII))) {
      int split = indexOf(part, "\r\n\r\n".getBytes(StandardCharsets.US_ASCII), 0);
      String headers = new String(part, 0, split, StandardCharsets.UTF_8);
      byte[] content = Arrays.copyOfRange(part, split + 4, part.length);
      if (headers.contains("name=\"name\"")) name = new String(content, StandardCharsets.UTF_8);
      else if (headers.contains("name=\"deeds\"")) deeds.add(content);
    }
    if (name == null || name.isBlank() || deeds.isEmpty()) throw new IllegalArgumentException();
    synchronized (cases) {
      for (Case other : cases.values()) {
        if (other.owner == owner && other.status.equals("reading")) {
          reply(exchange, 409, "{}");
          return;
        }
      }
      byte[] bytes = new byte[12];
      random.nextBytes(bytes);
      StringBuilder id = new StringBuilder();
      for (byte value : bytes) id.append(String.format("%02x", value));
      Path folder = Files.createDirectories(storage.resolve(id.toString()));
      List<Path> stored = new ArrayList<>();
      for (byte[] deed : deeds) {
        stored.add(Files.write(folder.resolve("Deed-" + (stored.size() + 1) + ".pdf"), deed));
      }
      Case created = new Case(owner, stored);
      cases.put(id.toString(), created);
      reply(exchange, 200, state(id.toString(), created));
    }
  }

  /** Each request reads one more deed, as the real server's progress would move on. */
  private void progress(HttpExchange exchange, String id) throws IOException {
    Session owner = session(exchange);
    if (owner == null) {
      reply(exchange, 401, "{}");
      return;
    }
    synchronized (cases) {
      Case found = cases.get(id);
      if (found == null || found.owner != owner) {
        reply(exchange, 404, "{}");
        return;
      }
      if (found.status.equals("reading")) {
        found.status = pdf(Files.readAllBytes(found.deeds.get(found.done))) ? "reading" : "error";
        if (found.status.equals("reading") && ++found.done == found.deeds.size()) {
          found.status = "done";
        }
      }
      reply(exchange, 200, state(id, found));
    }
  }

  /** A PDF starts with its header and ends with %%EOF after a cross-reference offset. */
  private static boolean pdf(byte[] file) {
    String text = new String(file, StandardCharsets.ISO_8859_1);
    return text.startsWith("%PDF-")
        && text.contains("/Type /Page")
        && text.stripTrailing().endsWith("%%EOF")
        && text.contains("startxref");
  }

  private static String state(String id, Case found) {
    return "{\"id\":\"" + id + "\",\"status\":\"" + found.status + "\",\"done\":" + found.done
        + ",\"count\":" + found.deeds.size() + ",\"rev\":" + found.done + "}";
  }

  private List<String> memberships(String email) {
    String list = config.getProperty("member." + email, "");
    return list.isBlank() ? List.of() : Arrays.asList(list.split("\\s*,\\s*"));
  }

  private String token(Session session, String office) {
    String token = secret();
    bearers.put(token, session);
    return "{\"token_type\":\"Bearer\",\"access_token\":\"" + token + "\""
        + (office == null ? "" : ",\"user\":{\"tid\":" + quote(office) + "}") + "}";
  }

  private String secret() {
    byte[] bytes = new byte[24];
    random.nextBytes(bytes);
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
  }

  private static String token(HttpExchange exchange) {
    String header = exchange.getRequestHeaders().getFirst("Authorization");
    return header != null && header.startsWith("Bearer ") ? header.substring(7) : "";
  }

  private static String cookie(HttpExchange exchange) {
    String header = exchange.getRequestHeaders().getFirst("Cookie");
    return header != null && header.startsWith("lex=") ? header.substring(4) : "";
  }

  private Session bearer(HttpExchange exchange) {
    return bearers.get(token(exchange));
  }

  /** The session that may upload: a key holder's cookie, or a bearer bound to an office. */
  private Session session(HttpExchange exchange) {
    Session user = bearer(exchange);
    return user != null && user.office != null ? user : cookies.get(cookie(exchange));
  }

  /** The string fields of a flat JSON object. */
  private static Map<String, String> fields(HttpExchange exchange) throws IOException {
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    Map<String, String> fields = new HashMap<>();
    Matcher field = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(body);
    while (field.find()) {
      fields.put(field.group(1), field.group(2).replaceAll("\\\\(.)", "$1"));
    }
    return fields;
  }

  private static String quote(String value) {
    return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
  }

  /** The parts between the boundaries of a multipart body, each without its leading CRLF. */
  private static List<byte[]> parts(byte[] body, byte[] boundary) {
    List<byte[]> parts = new ArrayList<>();
    int start = indexOf(body, boundary, 0);
    while (start >= 0) {
      int from = start + boundary.length;
      if (from + 2 > body.length || (body[from] == '-' && body[from + 1] == '-')) break;
      int next = indexOf(body, boundary, from);
      if (next < 0) break;
      parts.add(Arrays.copyOfRange(body, from + 2, next - 2));
      start = next;
    }
    return parts;
  }

  private static int indexOf(byte[] data, byte[] pattern, int from) {
    outer:
    for (int i = from; i <= data.length - pattern.length; i++) {
      for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
      return i;
    }
    return -1;
  }

  private static void reply(HttpExchange exchange, int status, String json) throws IOException {
    byte[] body = json.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }
}
