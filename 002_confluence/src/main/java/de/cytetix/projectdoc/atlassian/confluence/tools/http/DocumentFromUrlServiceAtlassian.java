/*
 * Fetches remote resources with HTTP GET and either turns them into parsed jsoup documents or
 * streams them to a caller's handler. Each call first builds a URI from the URL and the outbound
 * whitelist. It then tries matching application links in turn and falls back to a plain SAL
 * request when no link gets through. Link requests use a DocumentResponseHandler that keeps its
 * result, while the fallback uses the nested DefaultHandler, which returns one. URI syntax errors
 * and response failures surface as DocumentFetchException.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.http;

import com.atlassian.applinks.api.ApplicationLinkRequest;
import com.atlassian.applinks.api.ApplicationLinkRequestFactory;
import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.applinks.api.ReadOnlyApplicationLink;
import com.atlassian.applinks.api.ReadOnlyApplicationLinkService;
import com.atlassian.plugins.whitelist.OutboundWhitelist;
import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.RequestFactory;
import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;
import com.atlassian.sal.api.net.ResponseHandler;
import com.atlassian.sal.api.net.ReturningResponseHandler;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.jsoup.nodes.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocumentFromUrlServiceAtlassian implements DocumentFromUrlService {
  private static final Logger LOG = LoggerFactory
      .getLogger(DocumentFromUrlServiceAtlassian.class);

  private final RequestFactory requestFactory;

  private final ReadOnlyApplicationLinkService applicationLinkService;

  private final OutboundWhitelist outboundWhitelist;

  // ****************************** Initializer *******************************

  public DocumentFromUrlServiceAtlassian(RequestFactory requestFactory,
      ReadOnlyApplicationLinkService applicationLinkService,
      OutboundWhitelist outboundWhitelist) {
    this.requestFactory = requestFactory;
    this.applicationLinkService = applicationLinkService;
    this.outboundWhitelist = outboundWhitelist;
  }

  /**
   * Resolves the charset from the response and the requested encoding, passing UTF-8 as the
   * fallback; DocumentResponseHandler uses it for link responses.
   */
  public static String calcEncoding(Response response, String encoding) {
    return StreamReadingHelper.calcCharset(response, encoding, "UTF-8");
  }

  /**
   * Builds the response for the plain request path. A successful response is parsed into a
   * document, and any parse failure is rethrown as a ResponseException, which fetchResponse turns
   * into a DocumentFetchException. An unsuccessful response yields a result marked unsuccessful,
   * with the status text as its message and no document.
   */
  private static final class DefaultHandler implements
      ReturningResponseHandler<Response, HtmlDocumentResponse> {
    private final URI requestUri;

    private final String url;

    private final String encoding;

    public DefaultHandler(URI requestUri, String url, String encoding) {
      this.requestUri = requestUri;
      this.url = url;
      this.encoding = encoding;
    }

    @Override
    public HtmlDocumentResponse handle(Response response)
        throws ResponseException {
      final HtmlDocumentResponse documentResponse;
      if (response.isSuccessful()) {
        try {
          final Document document = parseDocument(url, encoding, response);
          documentResponse =
              HtmlDocumentResponse.Builder.a().withUri(requestUri)
                  .withDocument(document).withCode(response.getStatusCode())
                  .build();
        } catch (final Exception e) {
          throw new ResponseException(e);
        }
      } else {
        documentResponse =
            HtmlDocumentResponse.Builder.a().withUri(requestUri)
                .withSuccessful(false).withCode(response.getStatusCode())
                .withStatusMessage(response.getStatusText()).build();
      }

      return documentResponse;
    }

    private Document parseDocument(String url, String encoding,
        Response response) throws IOException, URISyntaxException {
      final StreamReadingHelper helper = new StreamReadingHelper(encoding);
      final Document document = helper.openDocument(url, encoding, response);
      return document;
    }
  }

  @Override
  public void stream(String url, String encoding,
      ResponseHandler<Response> handler) throws DocumentFetchException,
      RestrictedUriException {
    try {
      // Only this call can raise RestrictedUriException here, since neither the link loop nor the
      // request execution declares it.
      final URI requestUri = UriUtils.createUri(outboundWhitelist, url);

      // Unlike fetchResponse, a link counts as used as soon as its request executes without error;
      // by then the caller's handler has already seen the response.
      final boolean success = fetchByApplicationLinks(requestUri, url, handler);

      if (success) {
        LOG.debug("Successfully parsed stream for URL '{}'!", url);
        return;
      }

      LOG.debug("No application link allows to fetch remote resource. "
          + "Trying default HTTP service ...");
      final Request request = requestFactory
          .createRequest(Request.MethodType.GET, url);
      try {
        request.execute(handler);
      } catch (ResponseException e) {
        throw new DocumentFetchException(e, url);
      }
    } catch (URISyntaxException e) {
      throw new DocumentFetchException(e, url);
    }
  }

  @Override
  public Document fetch(String url, String encoding)
      throws DocumentFetchException, RestrictedUriException {
    // The document is null when the plain request got an unsuccessful response, whereas on the
    // link path an error page is still parsed and returned.
    final HtmlDocumentResponse response = fetchResponse(url, encoding);
    return response.getDocument();
  }

  @Override
  public HtmlDocumentResponse fetchResponse(String url, String encoding)
      throws DocumentFetchException, RestrictedUriException {
    try {
      final URI requestUri = UriUtils.createUri(outboundWhitelist, url);

      final DocumentResponseHandler<Response> handler =
          new DocumentResponseHandler<Response>(requestUri, encoding);
      // A link may run the request and still leave the handler without a response. In that case,
      // as when no link matches, the code goes on to the plain request.
      final boolean success = fetchByApplicationLinks(requestUri, url, handler);
      if (success) {
        final HtmlDocumentResponse response = handler.getResponse();
        if (response != null) {
          LOG.debug("Successfully fetched response for URL '{}': {} {}", url,
              response.getStatusCode(), response.fetchTitle());
          return response;
        }
      }

      LOG.debug("No application link allows to fetch remote resource. "
          + "Trying default HTTP service ...");
      final Request request = requestFactory
          .createRequest(Request.MethodType.GET, url);
      try {
        final ReturningResponseHandler<Response, HtmlDocumentResponse> h =
            new DefaultHandler(requestUri, url, encoding);
        final HtmlDocumentResponse response =
            request.executeAndReturn(h);
        return response;
      } catch (ResponseException e) {
        throw new DocumentFetchException(e, url);
      }
    } catch (URISyntaxException e) {
      throw new DocumentFetchException(e, url);
    }
  }

  /**
   * Returns true after the first link whose RPC URL matches and whose request executes. Credential
   * or response errors on a link are logged at debug level, and the next link is tried. False
   * means no link handled the request, including when no links are configured.
   */
  private boolean fetchByApplicationLinks(URI requestUri, String url,
      final ResponseHandler<Response> handler) {
    for (final ReadOnlyApplicationLink link : applicationLinkService
        .getApplicationLinks()) {
      final URI applicationUri = link.getRpcUrl();
      LOG.debug("Checking application URI: {} ...",
          applicationUri.toASCIIString());

      if (matches(requestUri, applicationUri)) {
        try {
          if (LOG.isDebugEnabled()) {
            LOG.debug("Successful match '{}'!", requestUri.toASCIIString());
          }

          final ApplicationLinkRequest request = createRequest(url, link);
          request.execute(handler);

          return true;
        } catch (CredentialsRequiredException | ResponseException e) {
          if (LOG.isDebugEnabled()) {
            LOG.debug("Failed to access '{}': {}", requestUri.toASCIIString(),
                e.getMessage());
          }
        }
      } else {
        LOG.debug("Application URI '{}' does not match '{}'.",
            applicationUri.toASCIIString(), requestUri);
      }
    }
    return false;
  }

  private static boolean matches(URI requestUri, URI applicationUri) {
    return requestUri.getHost().equals(applicationUri.getHost())
        && requestUri.getPath().startsWith(applicationUri.getPath());
  }

  /**
   * Tries an impersonating authenticated request factory first. If that needs credentials, it
   * falls back to a non-impersonating factory. A CredentialsRequiredException from the fallback
   * goes to the caller, which then skips the link.
   */
  private ApplicationLinkRequest createRequest(String url,
      ReadOnlyApplicationLink link) throws CredentialsRequiredException {
    try {
      final ApplicationLinkRequestFactory requestFactory =
          link.createAuthenticatedRequestFactory();
      final ApplicationLinkRequest request =
          requestFactory.createRequest(Request.MethodType.GET, url);
      if (LOG.isDebugEnabled()) {
        LOG.debug("Using impersonating request for '{}'!", url);
      }
      return request;
    } catch (CredentialsRequiredException e) {
      if (LOG.isDebugEnabled()) {
        LOG.debug(
            "Trying non-impersonating request since standard failed for '{}': {}",
            url, e.getMessage());
      }
    }

    final ApplicationLinkRequestFactory nonImpersonatingRequestFactory =
        link.createNonImpersonatingAuthenticatedRequestFactory();
    return nonImpersonatingRequestFactory.createRequest(
        Request.MethodType.GET, url);
  }

}
