/*
 * Servlet filter that installs a per-request cache around selected Confluence requests and removes
 * it afterwards. doFilter checks the path with accept; matched requests go through filter, which
 * installs the cache through the injected RequestCacheProvider, marks page-move requests on the
 * returned RequestThreadLocal, runs the rest of the chain and cleans up in a finally block. All
 * other requests, including non-HTTP ones, pass straight down the chain.
 */
package de.cytetix.projectdoc.atlassian.confluence.servlet;

import de.cytetix.projectdoc.atlassian.confluence.cache.RequestThreadLocal;
import de.cytetix.projectdoc.atlassian.confluence.tools.cache.RequestCacheProvider;
import de.cytetix.projectdoc.atlassian.confluence.util.LoggingUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Enables the request cache.
 */
public class HandleCacheServletFilter implements Filter
{
  private static final Logger LOG = LoggerFactory.getLogger(HandleCacheServletFilter.class);

  private final RequestCacheProvider requestCacheService;

  // ***************************** Initialization *****************************

  public HandleCacheServletFilter(RequestCacheProvider requestCacheService)
  {
    this.requestCacheService = requestCacheService;
  }

  // ********************************** Methods ***********************************

  public void init(final FilterConfig config) throws ServletException
  {
    // no set up required
  }

  /**
   * Request strings are passed through LoggingUtils.sanitize before they reach the log.
   */
  @SuppressFBWarnings(value = "SECCRLFLOG", justification = "Sanitized!")
  public void doFilter(final ServletRequest request,
      final ServletResponse response, final FilterChain chain)
      throws IOException, ServletException
  {
    if (request instanceof HttpServletRequest)
    {
      final HttpServletRequest httpRequest = (HttpServletRequest) request;
      if (accept(httpRequest))
      {
        if (LOG.isDebugEnabled())
        {
          LOG.debug("Create cache: {}", LoggingUtils.sanitize(createRequestString(httpRequest)));
        }
        filter(httpRequest, response, chain);
        // Returning here keeps the chain from running a second time below.
        return;
      }

      if (LOG.isTraceEnabled())
      {
        LOG.trace("No cache for request: {}", LoggingUtils.sanitize(createRequestString(httpRequest)));
      }
    }

    chain.doFilter(request, response);
  }

  private static String createRequestString(final HttpServletRequest httpRequest)
  {
    final String queryString = httpRequest.getQueryString();
    final String message =
        "request URI: " + httpRequest.getRequestURI()
            + (queryString != null ? "?" + queryString : "");
    return message;
  }

  /**
   * Matches page views, page actions and create-content paths by servlet path alone; for the
   * plugin servlet and REST paths it inspects pathInfo, e.g. "/plugins/servlet" with
   * "/projectdoc/image" is accepted, while the same servlet path without path info is not.
   */
  private boolean accept(final HttpServletRequest httpRequest)
  {
    final String servletPath = httpRequest.getServletPath();
    if ("/display".equals(servletPath) || servletPath.startsWith("/pages/")
        || servletPath.startsWith("/plugins/createcontent/"))
    {
      return true;
    }

    if ("/plugins/servlet".equals(servletPath))
    {
      final String pathInfo = httpRequest.getPathInfo();
      return pathInfo != null && (pathInfo.contains("/projectdoc")
          || pathInfo.contains("/placeholder/macro-heading"));
    }

    if ("/rest".equals(servletPath))
    {
      final String pathInfo = httpRequest.getPathInfo();
      return pathInfo != null && (pathInfo.contains("/projectdoc")
          || pathInfo.contains("/create-dialog/")
          || pathInfo.contains("/api/content/blueprint/"));
    }

    return false;
  }

  private boolean isPageMoveEvent(final HttpServletRequest httpRequest)
  {
    final String servletPath = httpRequest.getServletPath();
    // Uses contains, so any servlet path holding "/movepage.action" counts as a page move.
    return servletPath.contains("/movepage.action");
  }

  private void filter(final HttpServletRequest request,
      final ServletResponse response, final FilterChain chain)
      throws IOException, ServletException
  {
    if (LOG.isDebugEnabled())
    {
      LOG.debug(RequestThreadLocal.createThreadInformation());
    }

    final RequestThreadLocal threadLocal =
        requestCacheService.installRequestCache();

    final boolean isPageMove = isPageMoveEvent(request);
    if (isPageMove)
    {
      // Set before the chain runs so code reached during the page move can see the flag.
      threadLocal.setOccupiedByHierarchyEvent();
    }
    // The finally block removes the mark and the cache even when the chain throws.
    try
    {
      chain.doFilter(request, response);
    }
    finally
    {
      if (isPageMove)
      {
        threadLocal.unsetOccupiedByHierarchyEvent();
      }

      // While an async event holds the thread, the cache is left installed rather than cleaned up
      // here.
      if (!threadLocal.isOccupiedByAsyncEvent())
      {
        requestCacheService.cleanupRequestCache(threadLocal);
      }
      else if (LOG.isDebugEnabled())
      {
        LOG.debug(
            "Thread clean-up deferred since thread is occupied by async event.");
      }
    }
  }

  public void destroy()
  {
  }
}
