/*
 * Reduces the server address typed into the form to the origin of the office's private review
 * server. Callers append "/", "/#case=…" or "/api/…" to what origin returns and catch its
 * IllegalArgumentException to ask for a private HTTPS origin.
 */
package org.syvator.scan;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

/** The address of an office's own review server. */
final class PrivateServer {
  private PrivateServer() {}

  /**
   * Returns "https://host" or "https://host:port" with the scheme and host in lower case. Blank or
   * unparsable addresses, other schemes (http only with allowHTTP), a missing host, user info, a
   * path other than "/", a query or a fragment are refused.
   */
  static String origin(String server, boolean allowHTTP) {
    URI uri;
    try {
      uri = new URI(server.trim());
    } catch (URISyntaxException invalid) {
      throw new IllegalArgumentException("Invalid server address", invalid);
    }
    String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
    String path = uri.getRawPath();
    if (!(scheme.equals("https") || (allowHTTP && scheme.equals("http")))
        || uri.getHost() == null
        || uri.getRawUserInfo() != null
        || !(path == null || path.isEmpty() || path.equals("/"))
        || uri.getRawQuery() != null
        || uri.getRawFragment() != null) {
      throw new IllegalArgumentException("Invalid server address");
    }
    return scheme
        + "://"
        + uri.getHost().toLowerCase(Locale.ROOT)
        + (uri.getPort() == -1 ? "" : ":" + uri.getPort());
  }
}
