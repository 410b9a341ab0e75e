/* Stand-in for Confluence's AbstractPage (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.SpaceContentEntityObject;

import org.apache.commons.lang3.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * A page or blog post of a space.
 */
public abstract class AbstractPage extends SpaceContentEntityObject
{
  // ********************************* Methods ********************************

  /**
   * Returns {@code /display/<space key>/<title>} (the title URL-encoded) for
   * the latest version, {@code /pages/viewpage.action?pageId=<id>} for a
   * historical one.
   */
  @Override
  public String getUrlPath()
  {
    if (!isLatestVersion())
    {
      return "/pages/viewpage.action?pageId=" + getId();
    }
    try
    {
      return "/display/" + getSpaceKey() + '/'
          + URLEncoder.encode(StringUtils.defaultString(getTitle()), "UTF-8");
    }
    catch (final UnsupportedEncodingException e)
    {
      throw new IllegalStateException(e);
    }
  }
}
