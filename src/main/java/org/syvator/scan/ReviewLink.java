/*
 * Joins the origin returned by PrivateServer.origin with a case fragment; a null case gives the
 * root, and any other case must be 24 lowercase hex characters.
 */
package org.syvator.scan;

/** Builds links that open a case in the web review workspace. */
final class ReviewLink {
  static String workspace(String server, String case_ID, boolean allowHTTP) {
    var origin = PrivateServer.origin(server, allowHTTP);
    if (case_ID == null) return origin + "/";
    if (!case_ID.matches("[0-9a-f]{24}")) throw new IllegalArgumentException("Invalid case");
    return origin + "/#case=" + case_ID;
  }
}
