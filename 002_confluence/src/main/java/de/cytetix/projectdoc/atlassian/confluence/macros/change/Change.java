/*
 * Holds one row of the change log: the key (modifier and formatted date), the comments merged into
 * that row, and the web-app context path used to build links. ChangeLogMacro creates one Change
 * per version with a single Comment. ChangeLog merges the comments of Changes with equal keys into
 * the first one it saw. ChangeLogRenderer then calls renderHtml once per selected column for each
 * row, and every call appends to the same shared buffer.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.change;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

class Change {
  /**
   * These ids are the column names accepted by the "select" parameter. ChangeLogRenderer shows
   * date, user and comment when no selection is given.
   */
  static final String SELECT_USER = "user";
  static final String SELECT_DATE = "date";
  static final String SELECT_VERSION = "version";
  static final String SELECT_PAGE = "page";
  static final String SELECT_COMMENT = "comment";
  static final String SELECT_COMMENT_WITH_VERSION = "comment+version";

  private final ChangeKey key;
  /**
   * Every Change of one macro run shares the same fetch result. It is consulted only to decide
   * whether a version link shows the page ID as well.
   */
  private final VersionHistorySummaryResult versions;
  /**
   * The context path is prefixed to every link. User links append "/display/~" and the user name.
   * Version links append either the version's URL path or a viewpage action.
   */
  private final String url;

  /**
   * getComments exposes this list directly. ChangeLog passes it to another Change's addComments,
   * so a merged row holds its comments in the order the versions were visited.
   */
  private final List<Comment> comments = new ArrayList<Comment>();

  Change(final ChangeKey key, final VersionHistorySummaryResult versions,
      final String url) {
    this.key = key;
    this.versions = versions;
    this.url = url;
  }

  public ChangeKey getKey() {
    return key;
  }

  public List<Comment> getComments() {
    return comments;
  }

  void addComment(final Comment comment) {
    comments.add(comment);
  }

  /**
   * The argument must not be this Change's own list, because the loop appends to it while
   * iterating over it.
   */
  public void addComments(final List<Comment> comments) {
    for (final Comment comment : comments) {
      addComment(comment);
    }
  }

  /**
   * The "version" column links the version of each comment. Other select ids, including "page",
   * are written as the encoded id itself, so a row never fails on an unrecognized column.
   */
  public void renderHtml(final I18NBean i18n, StringBuilder buffer,
      final int counter, final String id) {
    switch (id) {
      case SELECT_USER:
        // The row counter becomes part of the link's CSS class, so each row's user link gets its
        // own "userlink-N" class.
        renderUserLink(buffer, counter, key.getUser());
        break;
      case SELECT_DATE:
        buffer.append(EncodingUtils.htmlEncode(key.getFormattedDate()));
        break;
      case SELECT_COMMENT:
        renderComment(buffer);
        break;
      case SELECT_COMMENT_WITH_VERSION:
        renderCommentWithVersion(i18n, buffer);
        break;
      case SELECT_VERSION:
        for (final Comment comment : comments) {
          renderLinkToVersion(buffer, comment,
              i18n.getText("projectdoc.changelog.version"));
        }
        break;
      default:
        buffer.append(EncodingUtils.htmlEncode(id));
        break;
    }
  }

  private void renderUserLink(final StringBuilder buffer, final int counter,
      final ConfluenceUser user) {
    final String userFullName = user.getFullName();
    final String userId = user.getName();
    // A blank full name falls back to the login name. For example, full name "" with name "jdoe"
    // displays "jdoe".
    final String userName =
        StringUtils.isBlank(userFullName) ? userId : userFullName;

    // Values placed in attributes are attribute-encoded, and the visible name is HTML-encoded.
    // This keeps user-controlled names from breaking the markup.
    buffer.append("<a target=\"_top\" data-user-hover-bound=\"true\"")
        .append(" title=\"\" href=\"")
        .append(EncodingUtils.encodeHtmlAttributeValue(url)).append("/display/~")
        .append(EncodingUtils.encodeHtmlAttributeValue(userId)).append('"')
        .append(" class=\"url fn confluence-userlink userlink-")
        .append(counter).append('"').append(" data-username=\"")
        .append(EncodingUtils.encodeHtmlAttributeValue(userId)).append("\">")
        .append(
            EncodingUtils.htmlEncode(userName))
        .append("</a>");
  }

  private void renderComment(StringBuilder buffer) {
    // More than one comment becomes an ordered list, and exactly one comment is written as plain
    // text. With no comments nothing is written, so the cell stays empty.
    if (comments.size() > 1) {
      buffer.append("<ol class=\"projectdoc changelog-comment\">");
      for (final Comment comment : comments) {
        buffer.append("<li>")
            .append(EncodingUtils.htmlEncode(comment.getComment()))
            .append("</li>\n");
      }
      buffer.append("</ol>");
    } else if (comments.size() == 1) {
      buffer.append(
          EncodingUtils.htmlEncode(comments.get(0).getComment()));
    }
  }

  private void renderCommentWithVersion(final I18NBean i18n,
      StringBuilder buffer) {
    // The localized title is fetched once here and reused for every version link in the cell.
    final String versionTitle =
        i18n.getText("projectdoc.changelog.version");

    if (comments.size() > 1) {
      buffer.append("<ol class=\"projectdoc changelog-comment version\">");
      for (final Comment comment : comments) {
        buffer.append("<li>");
        renderLinkToVersion(buffer, comment, versionTitle);
        buffer.append(EncodingUtils.htmlEncode(comment.getComment()))
            .append("</li>\n");
      }
      buffer.append("</ol>");
    } else if (comments.size() == 1) {
      final Comment comment = comments.get(0);
      renderLinkToVersion(buffer, comment, versionTitle);
      buffer.append(EncodingUtils.htmlEncode(comment.getComment()));
    }
  }

  private void renderLinkToVersion(StringBuilder buffer, final Comment comment,
      final String versionTitle) {
    buffer.append("<a class=\"projectdoc version-link\" title=\"")
        .append(EncodingUtils.encodeHtmlAttributeValue(versionTitle))
        .append("\" href=\"")
        .append(EncodingUtils.encodeHtmlAttributeValue(url));
    // This uses the version-specific URL path when calcUrlToVersion found one. Otherwise it links
    // the current page by ID, which opens the page rather than that version.
    if (comment.hasVersionUrl()) {
      buffer.append(
          EncodingUtils.encodeHtmlAttributeValue(comment.getUrlToVersion()));
    } else {
      buffer.append("/pages/viewpage.action?pageId=")
          .append(comment.getPageId());
    }
    // The link text is "(version)" for the macro's own page. For a transcluded page it becomes
    // "(pageId/version)", for example "(12345/3)" for version 3 of page 12345.
    buffer.append("\">(");
    // the page ID is shown only for versions of transcluded pages
    if (!versions.isDirectSummary(comment.getPageId())) {
      buffer.append(comment.getPageId()).append("/");
    }
    buffer.append(comment.getVersion());
    buffer.append(")</a> ");
  }
}
