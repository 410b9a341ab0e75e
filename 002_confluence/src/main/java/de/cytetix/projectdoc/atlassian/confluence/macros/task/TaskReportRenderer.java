/*
 * Builds the storage-format XML for the Confluence tasks report macro from the current macro
 * context and renders it for display through the XHTML content handler. renderXmlSnippet appends
 * one parameter element per setting through small helpers, and every one of them ends in
 * renderParameterValue, which skips empty values. Plain parameters are read from the context and
 * HTML-encoded. User parameters are resolved to user keys through the user accessor. The selected
 * page IDs become a comma-separated list.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.task;

import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.HtmlUtil;

import de.cytetix.projectdoc.atlassian.confluence.document.Utils;
import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.XhtmlContentHandler;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.ProjectdocMacroContext;

import java.util.List;

import javax.xml.stream.XMLStreamException;

import org.apache.commons.lang3.StringUtils;

/**
 * Renders the task-report-macro.
 */
final class TaskReportRenderer
{
  // ********************************* Constants *********************************

  static final String PARAM_LABELS = "labels";

  // ********************************** Fields **********************************

  private final XhtmlContentHandler xhtmlContent;

  /**
   * Source of the macro parameters and of the conversion context used in the final render call.
   */
  private final ProjectdocMacroContext macroContext;

  /**
   * Resolves the names in the assignees and creators parameters to users, whose keys are then
   * written into the fragment.
   */
  private final UserAccessor userManager;

  // ******************************** Constructors ********************************

  TaskReportRenderer(final XhtmlContentHandler xhtmlContent,
      final ProjectdocMacroContext macroContext,
      final UserAccessor userManager)
  {
    this.xhtmlContent = xhtmlContent;
    this.macroContext = macroContext;
    this.userManager = userManager;
  }

  // ********************************* Methods **********************************

  String renderXmlSnippet(final List<Long> selectedPageIds)
      throws XMLStreamException, XhtmlException
  {
    final StringBuilder fragmentBuffer = new StringBuilder(256);

    fragmentBuffer.append("<ac:structured-macro ac:name=\"tasks-report-macro\">");

    // Parameters passed on to the Confluence tasks report macro.
    renderPages(fragmentBuffer, "documents", selectedPageIds);
    // Each helper appends an element only when it has a value, so parameters without a value are
    // left out of the macro rather than written empty.
    renderParameter(fragmentBuffer, PARAM_LABELS);
    renderUserParameter(fragmentBuffer, "assignees");
    renderUserParameter(fragmentBuffer, "creators");
    renderParameter(fragmentBuffer, "createddateFrom");
    // The third argument is the fallback given to the context lookup, so when no status is
    // configured, only incomplete tasks are listed.
    renderParameter(fragmentBuffer, "status", "incomplete");
    renderParameter(fragmentBuffer, "pageSize", "20");
    renderParameter(fragmentBuffer, "columns",
        "description,duedate,assignee,location");
    renderParameter(fragmentBuffer, "sortBy",
        "description,duedate,assignee,location");
    renderParameter(fragmentBuffer, "reverseSort", "false");

    fragmentBuffer.append("\n  </ac:structured-macro>");

    final String fragment = fragmentBuffer.toString();

    // The finished storage fragment is converted in the current conversion context, and failures
    // surface as the declared XML or XHTML exceptions.
    final String content = xhtmlContent.render(fragment,
        macroContext.getConversionContext());

    return content;
  }

  private void renderPages(final StringBuilder fragmentBuffer,
      final String parameterName, final List<Long> selectedPageIds)
  {
    final StringBuilder pageBuffer = new StringBuilder(512);

    if (!selectedPageIds.isEmpty())
    {
      for (final Long pageId : selectedPageIds)
      {
        // Commas go only between IDs: for IDs 12, 34 and 56 the buffer becomes "12,34,56".
        if (pageBuffer.length() > 0)
        {
          pageBuffer.append(',');
        }
        pageBuffer.append(pageId);
      }
    }

    // An empty ID list leaves the buffer empty, so no pages parameter is written; when there are
    // IDs, the value is written under the name pages.
    if (pageBuffer.length() > 0)
    {
      renderParameterValue(fragmentBuffer, "pages", pageBuffer.toString());
    }
  }

  private void renderUserParameter(final StringBuilder fragmentBuffer,
      final String parameterName)
  {
    final String userNames = macroContext.getParameter(parameterName);
    if (StringUtils.isBlank(userNames))
    {
      return;
    }

    // Counts the names that resolved to a user; names with no match are skipped, and if none
    // match, the parameter is omitted entirely.
    int counter = 0;
    final StringBuilder userBuffer = new StringBuilder(512);

    for (final String userName : Utils.splitByComma(userNames))
    {
      final ConfluenceUser user = userManager.getUserByName(userName);
      if (user != null)
      {
        counter++;
        final String userKey = user.getKey().getStringValue();
        // The value is a run of user reference elements rather than text, so it goes into the
        // fragment without the HTML encoding that renderParameter applies.
        userBuffer.append("<ri:user ri:userkey=\"").append(userKey)
            .append("\"/>\n");
      }
    }

    if (counter > 0)
    {
      renderParameterValue(fragmentBuffer, parameterName,
          userBuffer.toString());
    }

  }

  private void renderParameter(final StringBuilder fragmentBuffer,
      final String name)
  {
    renderParameter(fragmentBuffer, name, null);
  }

  private void renderParameter(final StringBuilder fragmentBuffer,
      final String name, final String defaultValue)
  {
    final String value = macroContext.getParameter(name, defaultValue);
    if (StringUtils.isNotEmpty(value))
    {
      // Encoding turns characters such as < or & into entities, so a user-supplied value stays
      // text content of the parameter element instead of becoming markup.
      renderParameterValue(fragmentBuffer, name, HtmlUtil.htmlEncode(value));
    }
  }

  private void renderParameterValue(final StringBuilder fragmentBuffer,
      final String name, final String value)
  {
    if (StringUtils.isNotEmpty(value))
    {
      fragmentBuffer.append("\n  <ac:parameter ac:name=\"").append(name)
          .append("\">").append(value).append("</ac:parameter>");
    }
  }
}
