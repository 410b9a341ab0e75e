/*
 * Renders a table of version comments for a page, optionally including the versions of pages it
 * transcludes. licensedExecute resolves the target entity and builds a ChangeLog in
 * createChangeLog, which turns each version summary into a Change holding one Comment after
 * filtering blank comments and comments that fail a regex. It then hands the log to
 * ChangeLogRenderer for the HTML table. Any failure while building the log is logged, and the rows
 * collected up to that point are still rendered.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.change;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.VersionHistorySummary;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.confluence.xhtml.api.XhtmlContent;

import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.tools.page.PageHelper;
import de.cytetix.projectdoc.atlassian.confluence.util.LicenseMacro;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Renders a list of changes to a page.
 * <p>
 * It also provides different ways to filter change comments.
 *
 */
public class ChangeLogMacro extends LicenseMacro {
  // --- members --------------------------------------------------------------

  private static final Logger LOG =
      LoggerFactory.getLogger(ChangeLogMacro.class);

  /**
   * These are the names of the parameters this macro reads. The "select" parameter is read
   * separately, by ChangeLogRenderer.
   */
  private static final String PARAM_PAGE = "page";

  private static final String PARAM_DATE_FORMAT = "date-format";

  private static final String PARAM_COMMENT_MATCHER = "comment-match";

  private static final String PARAM_FILTER_EMPTY_COMMENT =
      "filter-empty-comment";

  private static final String PARAM_INCLUDE_TRANSCLUDES = "include-transcludes";

  private final BootstrapManager bootstrapManager;

  private final ProjectdocUser user;

  private final PageManager pageManager;

  private final XhtmlContent xhtmlContent;

  // --- constructors ---------------------------------------------------------

  public ChangeLogMacro(final CoreMacroServices core,
      final BootstrapManager bootstrapManager, final ProjectdocUser user,
      final PageManager pageManager, final XhtmlContent xhtmlContent) {
    super(core);
    this.bootstrapManager = bootstrapManager;
    this.user = user;
    this.pageManager = pageManager;
    this.xhtmlContent = xhtmlContent;
  }

  // --- business -------------------------------------------------------------

  @Override
  public Macro.BodyType getBodyType() {
    return Macro.BodyType.NONE;
  }

  @Override
  public Macro.OutputType getOutputType() {
    return Macro.OutputType.BLOCK;
  }

  @Override
  public String licensedExecute(final Map<String, String> parameters,
      final String body, final ConversionContext renderContext)
      throws MacroExecutionException {
    final ContentEntityObject entity = calcEntity(parameters, renderContext);
    // When no entity can be resolved, the macro renders nothing at all, not even an empty table.
    if (entity == null) {
      return "";
    }

    final ChangeLog changeLog = createChangeLog(parameters, entity);
    final I18NBean i18n = user.createI18n();
    // The renderer receives the raw parameter map so it can read the "select" columns on its own.
    final ChangeLogRenderer renderer = new ChangeLogRenderer(parameters, i18n);
    final String content = renderer.render(changeLog);

    return content;
  }

  private ContentEntityObject calcEntity(
      final Map<String, String> parameters,
      final ConversionContext renderContext) {
    final String pageName = getParameter(parameters, PARAM_PAGE, null);
    // A missing page parameter is passed on as null. PageHelper then decides how to resolve the
    // entity from the render context.
    final PageHelper helper = new PageHelper(pageManager);
    final ContentEntityObject entity =
        helper.fetchContentEntityObject(renderContext, pageName);
    return entity;
  }

  private DateFormat createDateFormat(final Map<String, String> parameters) {
    // With the default day-level pattern, all versions by one user on the same day share a
    // ChangeKey and so become a single row. A finer pattern splits them into separate rows.
    final String formatString =
        getParameter(parameters, PARAM_DATE_FORMAT, "yyyy-MM-dd");
    // An invalid pattern makes SimpleDateFormat throw. Because this method is called inside
    // createChangeLog's try block, that exception is caught and logged, and the result is an empty
    // table.
    final DateFormat dateFormat = new SimpleDateFormat(formatString);
    return dateFormat;
  }

  private ChangeLog createChangeLog(final Map<String, String> parameters,
      final ContentEntityObject entity) {
    final ChangeLog changeLog = new ChangeLog();

    // Everything thrown in this block is caught, including an invalid regex or date pattern and
    // lookup failures. Rows already added before the failure stay in the log.
    try {
      final VersionHistorySummariesFetcher fetcher =
          new VersionHistorySummariesFetcher(pageManager, xhtmlContent);
      // Transcluded pages are included only when this parameter is explicitly set to true.
      final boolean includeTranscludes = getParameterAsBoolean(parameters,
          PARAM_INCLUDE_TRANSCLUDES, "false");
      final VersionHistorySummaryResult versions =
          fetcher.fetch(entity, includeTranscludes);

      if (versions.isEmpty()) {
        // Do nothing
      } else {
        final long entityId = entity.getId();

        final DateFormat dateFormat = createDateFormat(parameters);
        // Blank comments are skipped unless this parameter is set to false.
        final boolean filterEmptyComment =
            getParameterAsBoolean(parameters, PARAM_FILTER_EMPTY_COMMENT,
                "true");
        // An invalid regex throws here, and the broad catch below turns that into a logged
        // warning.
        final Pattern filterPattern = createPattern(parameters);

        final String contextUrl = bootstrapManager.getWebAppContextPath();

        for (final VersionHistorySummary version : versions) {
          String commentString = version.getVersionComment();
          if (filterEmptyComment && StringUtils.isBlank(commentString)) {
            continue;
          }

          // The whole comment must match the pattern. For example, the pattern "\[release\] (.*)"
          // with the comment "[release] new search" keeps the row and displays "new search". With
          // "fix [release] x" the row is dropped. A blank first group keeps the original text.
          if (filterPattern != null) {
            final Matcher matcher = filterPattern.matcher(commentString);
            if (!matcher.matches()) {
              continue;
            }
            // the first group, if present, replaces the comment text
            if (matcher.groupCount() > 0) {
              final String group = matcher.group(1);
              if (StringUtils.isNotBlank(group)) {
                commentString = group;
              }
            }
          }

          final Date date = version.getLastModificationDate();
          final ConfluenceUser user = version.getLastModifier();
          // The formatted string, not the Date, becomes part of the row key. The date-format
          // parameter therefore decides how versions are grouped into rows.
          final String formattedDate = dateFormat.format(date);
          final ChangeKey key = new ChangeKey(user, date, formattedDate);
          // Each version gets its own Change. ChangeLog.addChange then folds it into an existing
          // row when the key is already present.
          final Change change = new Change(key, versions, contextUrl);

          final long vPageId;
          final ContentEntityObject vPage;

          // When transclusions are present, the summary's own ID is used as the page ID and looked
          // up. Otherwise the macro's entity and its ID are used. If getPage returns null,
          // calcUrlToVersion finds no Page and the link falls back to the viewpage URL.
          if (versions.hasTransclusions()) {
            vPageId = version.getId();
            vPage = pageManager.getPage(vPageId);
          } else {
            vPageId = entityId;
            vPage = entity;
          }

          final int vId = version.getVersion();
          String urlToVersion;
          urlToVersion = calcUrlToVersion(vPage, vId);

          // The URL may be null here. Change then renders the link with the page ID instead.
          final Comment comment =
              new Comment(vPageId, vId, urlToVersion, commentString);
          change.addComment(comment);
          changeLog.addChange(change);
        }
      }
    } catch (final Throwable t) {
      // Only the exception message is logged, not the stack trace. The partially filled log is
      // still returned below and rendered.
      if (LOG.isWarnEnabled()) {
        LOG.warn("Cannot calculate version history for content entity '"
            + entity.getId() + "':" + t.getMessage());
      }
    }

    return changeLog;
  }

  /**
   * Only Page instances get a version-specific URL path. Other content types, or a version that
   * cannot be found, give null, and Change then builds the viewpage link instead.
   */
  private String calcUrlToVersion(final ContentEntityObject entity, final int vId) {
    String urlToVersion = null;
    if (entity instanceof Page) {
      final AbstractPage previousVersion =
          pageManager.getPageByVersion((Page) entity, vId);
      if (previousVersion != null) {
        urlToVersion = previousVersion.getUrlPath();
      }
    }
    return urlToVersion;
  }

  private Pattern createPattern(final Map<String, String> parameters) {
    final String patternString =
        getParameter(parameters, PARAM_COMMENT_MATCHER, null);
    // Without the parameter no regex filter applies, and only the empty-comment filter can drop
    // rows.
    if (patternString != null) {
      final Pattern pattern = Pattern.compile(patternString);
      return pattern;
    } else {
      return null;
    }
  }
}
