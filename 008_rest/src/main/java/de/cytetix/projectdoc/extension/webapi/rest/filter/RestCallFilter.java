/*
 * Lets a client choose a response format by ending the REST URL with a file extension. The filter
 * looks up the text after the last dot of the full request URL in a small table built in init. On
 * a hit, the request is wrapped so that it reports the mapped type as its Accept header and drops
 * the extension from its URL, URI and path info. The response is also wrapped before both go down
 * the chain. Any other request passes on unchanged.
 */
package de.cytetix.projectdoc.extension.webapi.rest.filter;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.apache.commons.lang3.StringUtils;

/**
 * Maps a known file extension of the request URL to the accepted content type
 * and strips the extension from the request passed down the chain.
 */
public class RestCallFilter implements Filter
{
  // ********************************************************************
  // ****                                                            ****
  // **** A t t r i b u t e s                                       ****
  // ****                                                            ****
  // ********************************************************************

  private final Map<String, String> extensionMapping = new HashMap<String, String>();

  // ********************************************************************
  // ****                                                            ****
  // **** Business Methods                                          ****
  // ****                                                            ****
  // ********************************************************************

  @Override
  public void destroy()
  {
    // Empties the table, so after destroy no extension matches and every request passes through
    // unwrapped.
    extensionMapping.clear();
  }

  @Override
  public void doFilter(final ServletRequest request,
      final ServletResponse response, final FilterChain chain)
      throws IOException, ServletException
  {
    // Only HTTP requests carry a URL and headers to rewrite; other request types go straight on.
    if (request instanceof HttpServletRequest
        && response instanceof HttpServletResponse)
    {
      doFilter((HttpServletRequest) request, (HttpServletResponse) response,
          chain);
    }
    else
    {
      chain.doFilter(request, response);
    }
  }

  private void doFilter(final HttpServletRequest request,
      final HttpServletResponse response, final FilterChain chain)
      throws IOException, ServletException
  {
    final String absolutePath = request.getRequestURL().toString();
    // The extension is taken from the whole URL, not only the path, so "/rest/docs/list.csv" gives
    // "csv" and maps to "text/csv".
    final String extension = StringUtils.substringAfterLast(absolutePath, ".");
    final String contentType = fetchMapping(extension);
    // If the URL has no known extension, the request is forwarded as it is, with its own Accept
    // header.
    if(contentType != null)
    {
      final RequestWrapper requestWrapper = new RequestWrapper(request, contentType);
      final ResponseWrapper responseWrapper = new ResponseWrapper(response, contentType);
      // The wrapped request and response replace the originals for the rest of the chain, so later
      // filters and resources see the URL without its extension.
      chain.doFilter(requestWrapper, responseWrapper);
    }
    else
    {
      chain.doFilter(request, response);
    }
  }

  /**
   * The lookup is exact and case-sensitive, so "CSV" or "Csv" finds no content type.
   */
  private String fetchMapping(final String extension)
  {
    return extensionMapping.get(extension);
  }

  @Override
  public void init(final FilterConfig filterConfig) throws ServletException
  {
    // The table is filled only here, so before init runs no request is rewritten.
    extensionMapping.put("csv", "text/csv");
    extensionMapping.put("xls", "application/vnd.ms-excel");
    extensionMapping.put("properties", "text/x-java-properties");

  }

  // ********************************************************************
  // ****                                                            ****
  // **** I n n e r  C l a s s e s                                  ****
  // ****                                                            ****
  // ********************************************************************

  private static final class RequestWrapper extends HttpServletRequestWrapper
  {
    private final String contentType;

    private final String requestUrl;

    private final String requestUri;

    private final String pathInfo;

    /**
     * Each value is cut at its own last dot, so "/rest/docs/list.csv" becomes "/rest/docs/list" in
     * the URL, the URI and the path info alike.
     */
    public RequestWrapper(final HttpServletRequest request,
        final String contentType)
    {
      super(request);
      this.contentType = contentType;

      final StringBuffer originalRequestUrl = request.getRequestURL();
      final String absolutePath = originalRequestUrl.toString();
      final String absolutePathWithoutExtension = StringUtils
          .substringBeforeLast(absolutePath, ".");
      requestUrl = absolutePathWithoutExtension;

      final String originalRequestUri = request.getRequestURI();
      final String requestUriWithoutExtension = StringUtils.substringBeforeLast(
          originalRequestUri, ".");
      requestUri = requestUriWithoutExtension;

      // StringUtils returns null for a null input, so a request without path info keeps a null
      // path info.
      final String originalPathInfo = request.getPathInfo();
      final String pathInfoWithoutExtension = StringUtils.substringBeforeLast(
          originalPathInfo, ".");
      pathInfo = pathInfoWithoutExtension;
    }

    @Override
    public StringBuffer getRequestURL()
    {
      // A new buffer is built on each call, so a caller that appends to the result does not change
      // the stored URL.
      return new StringBuffer(requestUrl);
    }

    @Override
    public String getPathInfo()
    {
      return pathInfo;
    }

    @Override
    public String getRequestURI()
    {
      return requestUri;
    }

    /**
     * Reports the mapped type, not the content type the client sent.
     */
    public String getContentType()
    {
      return contentType;
    }

    @Override
    public String getHeader(final String name)
    {
      // The header name is matched without regard to case, as HTTP header names are.
      if ("Accept".equalsIgnoreCase(name))
      {
        return contentType;
      }
      return super.getHeader(name);
    }

    @Override
    public Enumeration getHeaderNames()
    {
      final List<String> headerNames = Collections.list(super.getHeaderNames());
      // Adds "Accept" to the names so that code that walks the header names also finds the
      // replaced header.
      headerNames.add("Accept");
      return Collections.enumeration(headerNames);
    }

    @Override
    public Enumeration getHeaders(final String name)
    {
      if ("Accept".equalsIgnoreCase(name))
      {
        // Gives the mapped type as the one and only Accept value.
        return Collections.enumeration(Arrays.asList(contentType));
      }
      return super.getHeaders(name);
    }
  }

  private static final class ResponseWrapper extends HttpServletResponseWrapper
  {
    public ResponseWrapper(final HttpServletResponse response,
        final String contentType)
    {
      super(response);
      
      // Only the Excel type adds a Content-Disposition header, which makes clients save the body
      // as a download under a fixed file name.
      if ("application/vnd.ms-excel".equals(contentType))
      {
        addHeader("Content-Disposition", "attachment; filename=\"document.csv\"");
      }      
    }
  }
}
