/*
 * Appends an HTML title attribute showing an element's id, its tags and an anchor as a hover hint.
 * The hint is only written when an id or tags exist and the permission helper reports the current
 * user as not only a reader. The constructor captures the data, and appendIdAndTagsHelpAsTitle
 * checks the condition before writing the text.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.fragment;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;

import de.cytetix.projectdoc.atlassian.confluence.tools.common.PermissionCheckHelper;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class TitleHelper
{
  private final PermissionCheckHelper permissionChecker;

  private final ConversionContext context;

  private final String id;
  private final List<String> tags;

  public TitleHelper(PermissionCheckHelper permissionChecker,
      ConversionContext context, String id, List<String> tags)
  {
    this.permissionChecker = permissionChecker;
    this.context = context;
    this.id = id;
    this.tags = tags;
  }

  public void appendIdAndTagsHelpAsTitle(final StringBuilder buffer,
      String htmlAnchor)
  {
    if (hasIdOrTitleAndUserHasEditPermissions())
    {
      buffer.append(" title=\"");
      appendIdAndTagsHelp(buffer, htmlAnchor);
      buffer.append('"');
    }
  }

  public boolean hasIdOrTitleAndUserHasEditPermissions()
  {
    // A blank id together with an empty tag list produces no title, whatever the user's
    // permissions.
    return (StringUtils.isNotBlank(id) || !tags.isEmpty())
        && permissionChecker.isNoReader(context);
  }

  private void appendIdAndTagsHelp(final StringBuilder buffer,
      String normalizedHtmlAnchor)
  {
    if (StringUtils.isNotBlank(id))
    {
      buffer.append("id: ").append(EncodingUtils.encodeHtmlAttributeValue(id));
    }
    if (!tags.isEmpty())
    {
      // If the id is blank, the text starts with " / tags:".
      buffer.append(" / tags:");
      for (final String tag : tags)
      {
        buffer.append(' ').append(EncodingUtils.encodeHtmlAttributeValue(tag))
            .append(',');
      }
      // Removes the comma after the last tag, e.g. tags [a, b] give " / tags: a, b".
      buffer.setLength(buffer.length() - 1);
    }

    if (StringUtils.isNotBlank(normalizedHtmlAnchor))
    {
      // The anchor is appended without the attribute encoding applied to id and tags.
      buffer.append(" / anchor: ").append(normalizedHtmlAnchor);
    }
  }
}
