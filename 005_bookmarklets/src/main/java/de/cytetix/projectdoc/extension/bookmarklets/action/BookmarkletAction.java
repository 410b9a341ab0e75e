/*
 * Web action that reads a bookmarklet's details from request parameters and exposes them through
 * getters for the view to render, together with a login link that brings the user back to the same
 * page. The container injects the request through setServletRequest, and execute then reads that
 * request to build the login URL and copy each parameter, so the setter must run before execute.
 */
package de.cytetix.projectdoc.extension.bookmarklets.action;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.opensymphony.webwork.interceptor.ServletRequestAware;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

public class BookmarkletAction extends ConfluenceActionSupport implements
    ServletRequestAware
{
  private HttpServletRequest request;

  private String loginUrl;

  private String doctype;

  private String name;

  private String shortDescription;

  private String description;

  private String source;

  private String imageUrl;

  private String twitter;

  public HttpServletRequest getRequest()
  {
    return request;
  }

  @Override
  public void setServletRequest(final HttpServletRequest httpServletRequest)
  {
    this.request = httpServletRequest;
  }

  public String getDoctype()
  {
    return doctype;
  }

  public String getLoginUrl()
  {
    return loginUrl;
  }

  public String getName()
  {
    return name;
  }

  public String getShortDescription()
  {
    return shortDescription;
  }

  public String getDescription()
  {
    return description;
  }

  public String getSource()
  {
    return source;
  }

  public String getImageUrl()
  {
    return imageUrl;
  }

  public String getTwitter()
  {
    return twitter;
  }

  @Override
  public String execute() throws Exception
  {
    loginUrl = computeLoginURL();

    // A missing or blank doctype falls back to "resource"; every other field read through the
    // one-argument parseParameter falls back to an empty string.
    doctype = parseParameter("doctype", "resource");
    name = parseParameter("name");
    shortDescription = parseParameter("shortDescription");
    // With no short description, the description parameter fills that slot instead and description
    // is never assigned, so getDescription returns null in that case.
    if (StringUtils.isBlank(shortDescription))
    {
      shortDescription = parseParameter("description");
    }
    else
    {
      description = parseParameter("description");
    }
    source = parseParameter("source");
    imageUrl = parseParameter("imageUrl");
    twitter = parseParameter("twitter");

    return SUCCESS;
  }

  private String parseParameter(final String name)
  {
    return parseParameter(name, "");
  }

  private String parseParameter(final String name, final String defaultValue)
  {
    final String rawParameter = request.getParameter(name);
    // Whitespace-only values count as absent, so "   " also yields the default.
    if (StringUtils.isNotBlank(rawParameter))
    {
      return rawParameter;
    }

    return defaultValue;
  }

  private String computeLoginURL() throws UnsupportedEncodingException
  {
    final String contextPath = request.getContextPath();
    // Example: context "/wiki", URI "/wiki/x.action" and query "a=b" give
    // "/wiki/login.action?os_destination=%2Fx.action%3Fa%3Db"; stripping the context path keeps
    // the destination relative to it.
    String currentURLWithoutContextPath =
        request.getRequestURI().substring(contextPath.length());
    if (request.getQueryString() != null)
    {
      currentURLWithoutContextPath =
          currentURLWithoutContextPath + "?" + request.getQueryString();
    }
    return contextPath + "/login.action?os_destination="
        + URLEncoder.encode(currentURLWithoutContextPath, "UTF-8");
  }
}
