/*
 * Outcome of a remote request: the URI, status code and message, plus success, failure, not-found
 * and not-permitted checks.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.http;

import java.net.URI;

public interface RemoteResponse {

  // ****************************** Methods ***********************************

  URI getUri();

  int getStatusCode();

  boolean isSuccessful();

  String getStatusMessage();

  boolean isFailed();

  boolean isNotFound();

  boolean isNotPermitted();

}
