/*
 * Talks to a server's /api endpoints over HttpURLConnection for a single office session. login
 * reads auth/config to choose between office accounts and a local access key. The bearer token or
 * cookie it stores is attached by send to every later request. upload and progress work only after
 * a successful login, and a 401 or 403 reply ends that state. logout clears the credentials even
 * when its request fails.
 */
package org.syvator.scan;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/** Authenticated client for one selected office. */
final class ScanClient {
  /**
   * Opens connections, so that tests can supply their own; the one-argument constructor casts
   * url.openConnection.
   */
  interface Connections {
    HttpURLConnection open(URL url) throws IOException;
  }

  /**
   * Must write exactly the byte count passed to send, because the request uses fixed-length
   * streaming.
   */
  private interface Body {
    void write(OutputStream body) throws IOException;
  }

  /** Sign-in or session error with a message for the user. */
  static final class SignInFailed extends IOException {
    SignInFailed(String message) {
      super(message);
    }
  }

  /**
   * Turns an HTTP status into a user message; ScanBatch.pack also throws it with 413 for its local
   * size limit.
   */
  static final class Rejected extends IOException {
    Rejected(int status) {
      super(
          switch (status) {
            case 401 -> "Sign-in denied or expired. Check your credentials.";
            case 403 -> "Your office role does not allow this action.";
            case 404 -> "This case is unavailable in the selected office.";
            case 409 -> "Server busy. Wait until the active case finishes.";
            case 413 -> "Upload too large. Limit 64 MiB.";
            case 429 -> "Too many sign-in attempts. Wait one minute.";
            default -> "Server rejected the request (" + status + ").";
          });
    }
  }

  private final String origin;
  private final Connections connections;
  /**
   * Only the lex=value part of the Set-Cookie header from the key login.
   */
  private String cookie;
  /**
   * Token from auth/login or auth/switch; while it is set, send sends it instead of the cookie.
   */
  private String bearer;
  /**
   * Gates upload and progress; set only at the end of a successful login.
   */
  private boolean authenticated;

  ScanClient(String server) {
    this(server, url -> (HttpURLConnection) url.openConnection());
  }

  ScanClient(String server, Connections connections) {
    origin = PrivateServer.origin(server, false);
    this.connections = connections;
  }

  void login(String email, String key, String office)
      throws IOException, JSONException {
    // An earlier session is logged out first, so credentials from two logins never mix. logout
    // clears them even when it fails, as it does for an expired session, so its error is dropped.
    try {
      if (cookie != null || bearer != null) logout();
    } catch (IOException | JSONException expired) {
      // The old session is gone either way.
    }
    try {
      var config = send("auth/config", null, 0, null);
      // The config flag selects the mode: office accounts need an email and an office, while key
      // mode needs both to be empty.
      if (config.getBoolean("office")) {
        if (email.isEmpty() || office.isEmpty()) {
          throw new SignInFailed("Enter your invited email, password and office name or ID.");
        }
        // send stores the bearer token from this reply and clears any cookie.
        post(
            "auth/login",
            new JSONObject()
                .put("email", email)
                .put("password", key));
        var memberships =
            send("auth/me", null, 0, null)
                .getJSONArray("offices");
        String membership = null;
        // Matches by ID or by name; a second match of either kind makes the choice ambiguous and
        // stops the login.
        for (int index = 0; index < memberships.length(); index++) {
          var candidate = memberships.getJSONObject(index);
          if (office.equals(candidate.getString("id"))
              || office.equals(candidate.getString("name"))) {
            if (membership != null) {
              throw new SignInFailed("Office name is ambiguous. Use the office ID.");
            }
            membership = candidate.getString("id");
          }
        }
        if (membership == null) {
          throw new SignInFailed("Office not found in your active memberships.");
        }
        // Keeps the pre-switch token, so the check below can require that auth/switch issued a
        // different one.
        String temporary = bearer;
        var confirmed = post("auth/switch", new JSONObject().put("office_id", membership));
        // The switch must issue a new token bound to the selected office.
        if (temporary.equals(bearer)
            || !membership.equals(confirmed.getJSONObject("user").getString("tid"))) {
          throw new SignInFailed("Server did not confirm the selected office. Upload cancelled.");
        }
      } else {
        if (!email.isEmpty() || !office.isEmpty()) {
          throw new SignInFailed("This server uses a local access key, not office accounts.");
        }
        post("login", new JSONObject().put("key", key));
        // In key mode the only session is the cookie that send captures from the login reply.
        if (cookie == null) throw new SignInFailed("Server did not provide a session.");
      }
      authenticated = true;
    } catch (IOException | JSONException error) {
      // Best-effort cleanup; errors from logout are swallowed so the caller sees the first
      // failure.
      try {
        if (cookie != null || bearer != null) logout();
      } catch (IOException | JSONException clearError) {
        // Preserve the original login failure.
      }
      throw error;
    }
  }

  private JSONObject post(String path, JSONObject body) throws IOException, JSONException {
    var binary = body.toString().getBytes(StandardCharsets.UTF_8);
    return send(path, "application/json", binary.length, out -> out.write(binary));
  }

  /**
   * Posts "{}", whose two bytes match the declared length; the finally block clears the session
   * even when the request fails.
   */
  void logout() throws IOException, JSONException {
    try {
      send(
          "logout",
          "application/json",
          2,
          out -> out.write(new byte[] {'{', '}'}));
    } finally {
      cookie = null;
      bearer = null;
      authenticated = false;
    }
  }

  /** Sends the PDF files in one multipart request. */
  JSONObject upload(String name, List<File> pdfs) throws IOException, JSONException {
    requireSession();
    var boundary = "lex-" + UUID.randomUUID();
    // All part headers are built in advance so that the total length is known for fixed-length
    // streaming.
    var headers = new ArrayList<byte[]>();
    var first =
        "--"
            + boundary
            + "\r\nContent-Disposition: form-data; name=\"name\"\r\n\r\n"
            + name;
    long length = 0;
    for (var pdf : pdfs) {
      // The "name" form field goes only in front of the first file part; later parts start with
      // the boundary line, and the files are named Deed-1.pdf, Deed-2.pdf and so on.
      var part =
          (first
                  + "\r\n--"
                  + boundary
                  + "\r\nContent-Disposition: form-data; name=\"deeds\"; filename=\"Deed-"
                  + (headers.size() + 1)
                  + ".pdf\"\r\nContent-Type: application/pdf\r\n\r\n")
              .getBytes(StandardCharsets.UTF_8);
      headers.add(part);
      // File sizes are read here, so the PDFs must not change before they are copied into the
      // body.
      length += part.length + pdf.length();
      first = "";
    }
    var trailer = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.US_ASCII);
    length += trailer.length;
    return send(
        "files",
        "multipart/form-data; boundary=" + boundary,
        length,
        out -> {
          for (int index = 0; index < pdfs.size(); index++) {
            out.write(headers.get(index));
            Files.copy(pdfs.get(index).toPath(), out);
          }
          out.write(trailer);
        });
  }

  /** Returns the server's progress for a case. */
  JSONObject progress(String case_ID, int after) throws IOException, JSONException {
    requireSession();
    // The ID is checked before it becomes part of the request path.
    if (!case_ID.matches("[0-9a-f]{24}")) throw new IOException("Invalid case");
    return send("files/" + case_ID + "?progress=true&after=" + after, null, 0, null);
  }

  private void requireSession() throws SignInFailed {
    if (!authenticated) {
      throw new SignInFailed("Sign in and select an office before uploading.");
    }
  }

  private JSONObject send(String path, String type, long bytes, Body body)
      throws IOException, JSONException {
    var url = new URL(origin + "/api/" + path);
    var connection = connections.open(url);
    try {
      // Redirects are not followed, so credentials are sent only to the configured origin.
      connection.setInstanceFollowRedirects(false);
      connection.setUseCaches(false);
      connection.setConnectTimeout(10_000);
      connection.setReadTimeout(30_000);
      connection.setRequestProperty("X-Lex", "1");
      connection.setRequestProperty("X-Lex-Client", "mobile");
      // The bearer token takes precedence over the cookie; with neither, the request goes
      // unauthenticated.
      if (bearer != null) {
        connection.setRequestProperty("Authorization", "Bearer " + bearer);
      } else if (cookie != null) {
        connection.setRequestProperty("Cookie", cookie);
      }
      if (body != null) {
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", type);
        connection.setFixedLengthStreamingMode(bytes);
        try (var out = new BufferedOutputStream(connection.getOutputStream())) {
          body.write(out);
        }
      }
      int status = connection.getResponseCode();
      // Only 200 counts as success; 401 and 403 also drop the authenticated flag, so uploads need
      // a new login.
      if (status != HttpURLConnection.HTTP_OK) {
        if (status == HttpURLConnection.HTTP_UNAUTHORIZED
            || status == HttpURLConnection.HTTP_FORBIDDEN) authenticated = false;
        throw new Rejected(status);
      }
      var fresh = connection.getHeaderField("Set-Cookie");
      // Captured only from the key login; "lex=abc; Path=/; HttpOnly" is stored as "lex=abc".
      if (path.equals("login") && fresh != null && fresh.startsWith("lex=")) {
        cookie = fresh.split(";", 2)[0];
      }
      // These replies are not parsed; the caller gets an empty object.
      if (path.equals("logout") || path.equals("login")) return new JSONObject();
      try (var input = connection.getInputStream();
          var reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
        var response = new StringBuilder();
        var buffer = new char[2048];
        for (int read; (read = reader.read(buffer)) != -1; ) {
          // The reply is capped at 32768 characters.
          if (response.length() + read > 32_768) throw new IOException("Oversized response");
          response.append(buffer, 0, read);
        }
        var payload = new JSONObject(response.toString());
        if (path.equals("auth/login") || path.equals("auth/switch")) {
          var token = payload.optString("access_token");
          // Both auth/login and auth/switch must return a Bearer token of 20 to 512 URL-safe
          // characters; otherwise the sign-in fails.
          if ("Bearer".equals(payload.optString("token_type"))
              && token.matches("[A-Za-z0-9_-]{20,512}")) {
            bearer = token;
            cookie = null;
          } else {
            throw new SignInFailed("Server did not provide a mobile session. Update the server.");
          }
        }
        return payload;
      }
    } finally {
      // Disconnects on every path, including failures.
      connection.disconnect();
    }
  }
}
