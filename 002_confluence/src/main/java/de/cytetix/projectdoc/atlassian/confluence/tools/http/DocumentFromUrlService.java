package de.cytetix.projectdoc.atlassian.confluence.tools.http;

import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseHandler;

import org.jsoup.nodes.Document;

/**
 * Loads remote HTML documents, subject to the outbound whitelist.
 */
public interface DocumentFromUrlService {
  // ****************************** Methods ***********************************

  /**
   * Fetches a raw document from a given URL and an optional input stream
   * encoding. If the encoding is not specified, it will be identified by the
   * useful defaults.
   * 
   * @param url
   *          the url of the documents resource.
   * @param encoding
   *          the optional encoding of the document.
   * @return the parsed HTML document.
   * @throws DocumentFetchException
   *           if fetching the document fails.
   * @throws RestrictedUriException
   *           if the configured outbound whitelist excludes the URI.
   */
  Document fetch(String url, String encoding) throws DocumentFetchException,
      RestrictedUriException;

  /**
   * Fetches a raw document from a given URL and an optional input stream
   * encoding. If the encoding is not specified, it will be identified by the
   * useful defaults.
   * 
   * @param url
   *          the url of the documents resource.
   * @param encoding
   *          the optional encoding of the document.
   * @return the response containing the parsed HTML document.
   * @throws DocumentFetchException
   *           if fetching the document fails.
   * @throws RestrictedUriException
   *           if the configured outbound whitelist excludes the URI.
   */
  HtmlDocumentResponse fetchResponse(String url, String encoding)
      throws DocumentFetchException, RestrictedUriException;

  /**
   * Passes the raw response to the caller's handler instead of parsing it.
   */
  void stream(String url, String encoding, ResponseHandler<Response> handler)
      throws DocumentFetchException, RestrictedUriException;

}
