/*
 * Tests ScanClient against a running ReviewServer in office mode and in local-key mode. It checks
 * each sign-in refusal message, upload and progress, and the busy answer. A scripted HttpServer
 * serves fixed replies per API path, to test that an office switch must issue a new token and that
 * a 401 ends the session.
 */
package org.syvator.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.Test;
import org.syvator.scan.server.ReviewServer;

public class ScanClientTest {
  private static ReviewServer server(String... settings) throws Exception {
    Properties config = new Properties();
    // Settings come in key, value pairs, so an odd count would fail on settings[i + 1].
    for (int i = 0; i < settings.length; i += 2) config.setProperty(settings[i], settings[i + 1]);
    return new ReviewServer(config);
  }

  private static List<File> pdfs() throws Exception {
    File one = File.createTempFile("deed", ".pdf"), two = File.createTempFile("deed", ".pdf");
    for (File pdf : List.of(one, two)) {
      // Two minimal PDF bodies are enough for the server to accept a two-file upload.
      Files.writeString(pdf.toPath(), "%PDF-1.4\n1 0 obj\n<< /Type /Page >>\nstartxref\n9\n%%EOF\n");
    }
    return List.of(one, two);
  }

  private static String failure(ThrowingRunnable call) {
    // Any exception is accepted; only its message is returned for comparison.
    return assertThrows(Exception.class, call::run).getMessage();
  }

  private interface ThrowingRunnable {
    void run() throws Exception;
  }

  @Test
  public void officeModeSignsInToTheChosenOfficeAndUploads() throws Exception {
    // One account belongs to three offices, and two of them share a display name. A name then
    // matches only when it is unique, and the ID always selects the office.
    ReviewServer server = server("office", "true", "account.a@office.test", "pw",
        "member.a@office.test", "of-1, of-2, of-3", "office.of-1", "Adyar", "office.of-2", "Guindy",
        "office.of-3", "Guindy");
    try {
      ScanClient client = new ScanClient(server.origin());
      assertEquals("Sign-in denied or expired. Check your credentials.",
          failure(() -> client.login("a@office.test", "wrong", "Adyar")));
      assertEquals("Office name is ambiguous. Use the office ID.",
          failure(() -> client.login("a@office.test", "pw", "Guindy")));
      assertEquals("Office not found in your active memberships.",
          failure(() -> client.login("a@office.test", "pw", "of-9")));
      assertEquals("Enter your invited email, password and office name or ID.",
          failure(() -> client.login("", "pw", "Adyar")));

      client.login("a@office.test", "pw", "of-2");
      JSONObject accepted = client.upload("Sale deed", pdfs());
      assertTrue(accepted.getString("id").matches("[0-9a-f]{24}"));
      // count is the number of uploaded files, two here; progress is then asked for the case at
      // indexes 0 and 1.
      assertEquals(2, accepted.getInt("count"));
      assertEquals(1, client.progress(accepted.getString("id"), 0).getInt("done"));
      assertEquals("done", client.progress(accepted.getString("id"), 1).getString("status"));
      client.logout();
      // After logout the client refuses to upload without contacting the server.
      assertEquals("Sign in and select an office before uploading.",
          failure(() -> client.upload("Sale deed", pdfs())));
    } finally {
      server.stop();
    }
  }

  @Test
  public void keyModeSignsInWithTheLocalKeyAlone() throws Exception {
    ReviewServer server = server("office", "false", "key", "local-key");
    try {
      ScanClient client = new ScanClient(server.origin());
      // In key mode, supplying an email is refused; the key alone signs in.
      assertEquals("This server uses a local access key, not office accounts.",
          failure(() -> client.login("a@office.test", "local-key", "")));
      assertEquals("Sign-in denied or expired. Check your credentials.",
          failure(() -> client.login("", "wrong", "")));
      client.login("", "local-key", "");
      String id = client.upload("Gift deed", pdfs()).getString("id");
      // A second upload while the first case is still running gets the busy message.
      assertEquals("Server busy. Wait until the active case finishes.",
          failure(() -> client.upload("Gift deed", pdfs())));
      assertEquals(1, client.progress(id, 0).getInt("done"));
    } finally {
      server.stop();
    }
  }

  /** A scripted server: each path answers its body, or the status that the body names. */
  private static ScanClient scripted(Map<String, String> replies) throws Exception {
    HttpServer fake = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    fake.createContext("/api/", exchange -> {
      // substring(5) strips "/api/", so "/api/auth/login" looks up "auth/login"; any path without
      // a reply answers "{}".
      String reply = replies.getOrDefault(exchange.getRequestURI().getPath().substring(5), "{}");
      byte[] body = reply.getBytes(StandardCharsets.UTF_8);
      // A reply made only of digits becomes the HTTP status, for example "401", with the digits as
      // the body; anything else is sent with 200.
      exchange.sendResponseHeaders(reply.matches("\\d+") ? Integer.parseInt(reply) : 200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    fake.start();
    int port = fake.getAddress().getPort();
    // The client keeps the HTTPS origin, but the connection factory sends each request to the fake
    // server's http port, keeping the request's path and query.
    return new ScanClient("https://review.office.example",
        url -> (HttpURLConnection) new URL("http://localhost:" + port + url.getFile()).openConnection());
  }

  @Test
  public void switchMustIssueANewTokenAndA401EndsTheSession() throws Exception {
    // The token JSON is left open so each reply can add fields and then close it.
    String token = "{\"token_type\":\"Bearer\",\"access_token\":\"aaaaaaaaaaaaaaaaaaaaaaaa\"";
    Map<String, String> replies = new java.util.HashMap<>(Map.of(
        "auth/config", "{\"office\":true}",
        "auth/login", token + "}",
        "auth/me", "{\"offices\":[{\"id\":\"of-1\",\"name\":\"Adyar\"}]}",
        "auth/switch", token + ",\"user\":{\"tid\":\"of-1\"}}"));
    ScanClient client = scripted(replies);
    // The switch reply carries the same access token as login, so the client refuses the office.
    assertEquals("Server did not confirm the selected office. Upload cancelled.",
        failure(() -> client.login("a@office.test", "pw", "Adyar")));

    // Switching now issues a different token and login succeeds; uploading files then gets a 401.
    replies.put("auth/switch", token.replace("aaaa", "bbbb") + ",\"user\":{\"tid\":\"of-1\"}}");
    replies.put("files", "401");
    client.login("a@office.test", "pw", "Adyar");
    assertEquals("Sign-in denied or expired. Check your credentials.",
        failure(() -> client.upload("Sale deed", pdfs())));
    // After that 401 the session is gone: progress is refused on the client side.
    assertEquals("Sign in and select an office before uploading.",
        failure(() -> client.progress("0123456789abcdef01234567", 0)));
    replies.put("logout", "401");
    // Login must succeed even though the logout path now answers 401.
    client.login("a@office.test", "pw", "Adyar");
  }
}
