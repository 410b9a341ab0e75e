/*
 * Derives artificial version properties for a projectdoc document from the version history
 * summaries that the page manager returns for the wrapped Confluence content. The first summary in
 * that list supplies the version number and, if present, its comment. The whole list is then
 * walked to build a comma-separated list of modifier and day tokens, which is stored as
 * "VersionHistory". Any failure is logged and leaves the document with whatever details were added
 * before it.
 */
package de.cytetix.projectdoc.atlassian.confluence.document.properties;

import com.atlassian.confluence.core.VersionHistorySummary;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.artificial.AbstractPropertyProvider;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Calculates the version history for a page.
 */
public class VersionHistoryHelper {
  // ********************************* Fields *********************************

  // --- members --------------------------------------------------------------

  private static final Logger LOG = LoggerFactory.getLogger(VersionHistoryHelper.class);

  /**
   * Calculates the summary of a page's version history.
   */
  private final PageManager pageManager;

  /**
   * The confluence document.
   */
  private final ConfluenceDocument confluenceDocument;

  /**
   * Handed to every artificial detail call, together with the document and the message key.
   */
  private final I18NBean i18n;

  // ****************************** Initializer *******************************

  /**
   * Default constructor for a helper.
   * 
   * @param pageManager Calculates the summary of a page's version history.
   * @param confluenceDocument The confluence document.
   */
  public VersionHistoryHelper(final PageManager pageManager,
      final ConfluenceDocument confluenceDocument, final I18NBean i18n) {
    this.pageManager = pageManager;
    this.confluenceDocument = confluenceDocument;
    this.i18n = i18n;
  }

  // ********************************* Methods ********************************

  // --- business -------------------------------------------------------------

  /**
   * Adds the version history of the page.
   * 
   * @param document The Projectdoc document.
   */
  public void addVersionHistory(final ProjectdocDocument document) {
    try {
      final List<VersionHistorySummary> versions = pageManager
          .getVersionHistorySummaries(confluenceDocument.getContentEntityObject());
      // Without a history no version property is added at all, which also keeps the trimming step
      // below from running on an empty buffer.
      if (versions == null || versions.isEmpty()) {
        return;
      }

      // The code treats the first summary as the current version; the order of the list comes from
      // the page manager.
      final VersionHistorySummary latest = versions.get(0);
      AbstractPropertyProvider.addPlainArtificialDetail(i18n, document,
          "projectdoc.doctype.common.version.number", String.valueOf(latest.getVersion()));
      // Ensures the withComment pair is written once: from the first summary if it has a comment,
      // otherwise from the first summary in list order that has one.
      boolean hasVersionComment = false;
      if (latest.isVersionCommentAvailable()) {
        AbstractPropertyProvider.addPlainArtificialDetail(i18n, document,
            "projectdoc.doctype.common.version.comment", latest.getRenderedVersionComment());
        hasVersionComment = true;

        // The withComment pair always names a version that carries a comment, unlike the plain
        // number and comment details.
        AbstractPropertyProvider.addPlainArtificialDetail(i18n, document,
            "projectdoc.doctype.common.version.number.withComment",
            String.valueOf(latest.getVersion()));
        AbstractPropertyProvider.addPlainArtificialDetail(i18n, document,
            "projectdoc.doctype.common.version.comment.withComment",
            latest.getRenderedVersionComment());
      }

      final DateFormat stdDateFormat = new SimpleDateFormat("yyyy-MM-dd");
      // Tokens join the user name and the modification day, so several versions by the same user
      // on the same day collapse into one entry. HashSet.add returns false for a repeat, and the
      // buffer keeps first-seen order.
      final Set<String> addedTokens = new HashSet<String>();
      final StringBuilder buffer = new StringBuilder(1024);
      for (final VersionHistorySummary version : versions) {
        final Date date = version.getLastModificationDate();
        final ConfluenceUser user = version.getLastModifier();

        // Missing data still yields a token, for example "UNKNOWN:n/a" when both the date and the
        // modifier are absent.
        final String formattedDate = date != null ? stdDateFormat.format(date) : "n/a";
        final String userName = user != null ? user.getName() : "UNKNOWN";
        final String token = userName + ':' + formattedDate;
        if (addedTokens.add(token)) {
          buffer.append(token).append(", ");
        }

        // Only reached with a comment when the first summary had none; the earliest such summary
        // in the list wins, and the flag stops later ones from overwriting it.
        if (!hasVersionComment && version.isVersionCommentAvailable()) {
          AbstractPropertyProvider.addPlainArtificialDetail(i18n, document,
              "projectdoc.doctype.common.version.number.withComment",
              String.valueOf(version.getVersion()));
          AbstractPropertyProvider.addPlainArtificialDetail(i18n, document,
              "projectdoc.doctype.common.version.comment.withComment",
              version.getRenderedVersionComment());
          hasVersionComment = true;
        }
      }

      // Drops the trailing ", ". The list is non-empty here, so at least one token and its
      // separator were appended; for tokens A and B the buffer "A, B, " becomes "A, B".
      buffer.setLength(buffer.length() - 2);

      final String versionHistory = buffer.toString();
      document.putPlainArtificial("VersionHistory", versionHistory);
    } catch (final Throwable t) {
      if (LOG.isWarnEnabled()) {
        LOG.warn("Cannot calculate version history for page '"
            + document.getConfluenceDocumentId() + "':" + t.getMessage(), t);
      }
    }
  }

}
