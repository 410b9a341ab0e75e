/*
 * Declares the lookup that turns a remote page URL into named metadata values, with one form
 * taking the keys as varargs and the other as a set.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.html.parser;

import de.cytetix.projectdoc.atlassian.confluence.tools.http.DocumentFetchException;
import de.cytetix.projectdoc.atlassian.confluence.tools.http.RestrictedUriException;

import java.util.Set;

public interface HtmlRemoteMetadataService {
  // ********************************* Methods ********************************

  HtmlMetadata fetchMetadata(String url, String... key)
      throws DocumentFetchException, RestrictedUriException;

  HtmlMetadata fetchMetadata(String url, Set<String> key)
      throws DocumentFetchException, RestrictedUriException;
}
