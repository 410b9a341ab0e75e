/*
 * Adds artificial properties to a projectdoc document from the metadata of its Confluence page or
 * blog post. These cover creation and modification dates and times, creator and last modifier,
 * title, space key, space title and link, page id, wiki type and labels. Each block is guarded by
 * AbstractPropertyProvider.hasNonArtificialProperty, so a value the author set under the same
 * translated name wins and the artificial one is not written. HTML values are encoded here and
 * passed together with their raw text. Dates go through the supplied ConfluenceDateParser, so
 * every date form shares its format.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.properties.artificial;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.api.doctypes.Doctype;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.Utils;
import de.cytetix.projectdoc.atlassian.confluence.macros.excerpt.ArtificialTransclusionHelper;
import de.cytetix.projectdoc.atlassian.confluence.page.PageUtils;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.link.LinkCreator;
import de.cytetix.projectdoc.atlassian.confluence.tools.parser.ConfluenceDateParser;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.LoggingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.MacroUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only the Confluence services needed to resolve the space and the global base URL; no
 * per-document state is kept, since both fields are final and every value is passed into
 * addConfluenceProperties.
 */
final class PropertyProviderConfluence
{
  private static final Logger LOG = LoggerFactory.getLogger(PropertyProviderConfluence.class);

  private final SettingsManager settingsManager;

  private final SpaceManager spaceManager;

  PropertyProviderConfluence(final SettingsManager settingsManager,
      final SpaceManager spaceManager)
  {
    this.spaceManager = spaceManager;
    this.settingsManager = settingsManager;
  }

  /**
   * Reads from confluenceDocument and writes into document; the i18n bean supplies the localized
   * names under which each property is both checked and stored, so readers must use the same keys.
   */
  void addConfluenceProperties(final I18NBean i18n,
      final ConfluenceDocument confluenceDocument,
      final ProjectdocDocument document, final ConfluenceDateParser parser)
  {
    if (!AbstractPropertyProvider.hasNonArtificialProperty(i18n, document,
        "projectdoc.doctype.common.creationDate"))
    {
      // The creation time and its plain and normalized variants are written only inside this
      // guard, so an explicit creation date also suppresses the artificial creation time entries;
      // a null creation date adds nothing at all.
      final Date creationDate = confluenceDocument.getCreationDate();
      if (creationDate != null)
      {
        // The date picker XML becomes the HTML value of the detail and the formatted string its
        // text value.
        final String creationDatePickerXml = parser.createDatePicker(creationDate);
        final String dateString = parser.formatDate(creationDate);
        AbstractPropertyProvider.addArtificialHtmlDetail(i18n, document,
            "projectdoc.doctype.common.creationDate", creationDatePickerXml, dateString);
        final String creationDateName = AbstractPropertyProvider.translate(i18n,
            "projectdoc.doctype.common.creationDate");
        // Besides the detail entry, the parser stores its own plain date representations under the
        // translated property name.
        parser.putPlainArtificial(document, creationDateName, creationDate);

        final String timeName = i18n.getText("projectdoc.doctype.common.creationTime");
        document.putPlainArtificial(timeName, parser.renderTime(creationDate));
        // Variant names are derived from timeName by Doctype, so the plain and normalized forms
        // stay tied to the localized base name.
        final String timeTextName = Doctype.createDatePlainFormatPropertyName(
            timeName, i18n);
        document.putPlainArtificial(timeTextName, parser
            .renderTextTime(creationDate));
        final String timeNormalizedName = Doctype
            .createDateNormalizedFormatPropertyName(timeName, i18n);
        document.putPlainArtificial(timeNormalizedName, parser
            .renderNormalizedTime(creationDate));
      }
    }

    if (!AbstractPropertyProvider.hasNonArtificialProperty(i18n, document,
        "projectdoc.doctype.common.creator"))
    {
      final ConfluenceUser creatorUser = confluenceDocument.getCreator();
      AbstractPropertyProvider.addArtificialDetail(i18n, document,
          "projectdoc.doctype.common.creator", creatorUser);
    }

    final String title = confluenceDocument.getDisplayTitle();
    // Encoded once and passed together with the raw title; the raw title also feeds
    // spaceKeyWithTitle below.
    final String encodedTitle = EncodingUtils.htmlEncode(title);
    if (!AbstractPropertyProvider.hasNonArtificialProperty(i18n, document,
        "projectdoc.doctype.common.title"))
    {
      AbstractPropertyProvider.addPlainArtificialDetailAlreadyEncoded(i18n,
          document, "projectdoc.doctype.common.title", encodedTitle, title);
    }

    final String spaceKey = confluenceDocument.getSpaceKey();
    // A blank key skips only the spaceKey property; the same value is still passed to
    // createSpaceTitle and spaceManager.getSpace below.
    if (StringUtils.isNotBlank(spaceKey))
    {
      final String encodedSpaceKey = EncodingUtils.htmlEncode(spaceKey);
      if (!AbstractPropertyProvider.hasNonArtificialProperty(i18n, document,
          "projectdoc.doctype.common.spaceKey"))
      {
        AbstractPropertyProvider.addPlainArtificialDetailAlreadyEncoded(i18n,
            document, "projectdoc.doctype.common.spaceKey", encodedSpaceKey, spaceKey);
      }
    }
    else
    {
      if (LOG.isErrorEnabled())
      {
        // The stack trace is logged so the caller that supplied a document without a space key can
        // be found.
        LOG.error(
            "Confluence document {} does not provide a valid space key. The space key is blank: {}. "
                + "Maybe this is a historical document version? "
                + "In this case the use case is required to provide a valid space key value!\n{}",
            PageUtils.toReferenceString(confluenceDocument.getPage()), spaceKey,
            LoggingUtils.getCytetixStackTrace());
      }
    }

    if (!AbstractPropertyProvider.hasNonArtificialProperty(i18n, document,
        "projectdoc.doctype.common.spaceKeyWithTitle"))
    {
      final String spaceKeyWithTitle = ArtificialTransclusionHelper
          .createSpaceTitle(spaceKey, title);
      final String encodedSpaceKeyWithTitle = EncodingUtils
          .htmlEncode(spaceKeyWithTitle);
      AbstractPropertyProvider.addPlainArtificialDetailAlreadyEncoded(i18n,
          document, "projectdoc.doctype.common.spaceKeyWithTitle",
          encodedSpaceKeyWithTitle, spaceKeyWithTitle);
    }

    // Space title and space link are added only when the space can be resolved; otherwise both are
    // left out.
    final Space space = spaceManager.getSpace(spaceKey);
    if (space != null)
    {
      final String spaceTitle = space.getDisplayTitle();
      final String encodedSpaceTitle = EncodingUtils.htmlEncode(spaceTitle);
      if (!AbstractPropertyProvider.hasNonArtificialProperty(i18n, document,
          "projectdoc.doctype.common.space"))
      {
        AbstractPropertyProvider.addPlainArtificialDetailAlreadyEncoded(i18n,
            document, "projectdoc.doctype.common.space", encodedSpaceTitle, spaceTitle);
      }
      if (!AbstractPropertyProvider.hasNonArtificialProperty(i18n, document,
          "projectdoc.doctype.common.spaceLink"))
      {
        final String baseUrl = settingsManager.getGlobalSettings().getBaseUrl();
        final String urlPath = space.getUrlPath();
        final Page homepage = space.getHomePage();
        // Example: a homepage with id 4711 yields the attribute data-projectdoc-id="4711" right
        // after the href; without a homepage the attribute is omitted entirely.
        final String dataAttribute = homepage != null ? " data-projectdoc-id=\""
            + homepage.getId() + '"' : "";
        final String url = LinkCreator.connect(baseUrl, urlPath);
        // The URL is attribute-encoded for href, while the link text reuses the already
        // HTML-encoded space title; the detail's text value is the raw spaceTitle.
        final String htmlLink = "<a href=\""
            + EncodingUtils.encodeHtmlAttributeValue(url) + '"'
            + dataAttribute + " rel=\"nofollow\">" + encodedSpaceTitle + "</a>";
        AbstractPropertyProvider.addArtificialHtmlDetail(i18n, document,
            "projectdoc.doctype.common.spaceLink", htmlLink, spaceTitle);
      }
    }

    final Date lastModificationDate = confluenceDocument
        .getLastModificationDate();
    if (lastModificationDate != null)
    {
      final String lastModificationDateDatePickerXml = parser
          .createDatePicker(lastModificationDate);

      if (!AbstractPropertyProvider.hasNonArtificialProperty(i18n, document,
          "projectdoc.doctype.common.lastModificationDate"))
      {
        final String dateString = parser.formatDate(lastModificationDate);

        AbstractPropertyProvider.addArtificialHtmlDetail(i18n, document,
            "projectdoc.doctype.common.lastModificationDate",
            lastModificationDateDatePickerXml, dateString);
        final String lastModificationDateName = AbstractPropertyProvider
            .translate(i18n, "projectdoc.doctype.common.lastModificationDate");
        parser.putPlainArtificial(document, lastModificationDateName,
            lastModificationDate);
      }

      // Unlike the creation time, the modification time has its own guard, so it is still written
      // when the modification date was given explicitly.
      if (!AbstractPropertyProvider.hasNonArtificialProperty(i18n, document,
          "projectdoc.doctype.common.lastModificationTime"))
      {
        final String timeName = i18n
            .getText("projectdoc.doctype.common.lastModificationTime");
        document.putPlainArtificial(timeName, parser
            .renderTime(lastModificationDate));
        final String timeTextName = Doctype.createDatePlainFormatPropertyName(
            timeName, i18n);
        document.putPlainArtificial(timeTextName, parser
            .renderTextTime(lastModificationDate));
        final String timeNormalizedName = Doctype
            .createDateNormalizedFormatPropertyName(timeName, i18n);
        document.putPlainArtificial(timeNormalizedName, parser
            .renderNormalizedTime(lastModificationDate));
      }
    }

    if (!AbstractPropertyProvider.hasNonArtificialProperty(i18n, document,
        "projectdoc.doctype.common.pageId"))
    {
      // The numeric id is stored as its decimal string, e.g. 65538 becomes "65538".
      final long pageId = confluenceDocument.getId();
      AbstractPropertyProvider.addPlainArtificialDetail(i18n, document,
          "projectdoc.doctype.common.pageId", String.valueOf(pageId));
    }

    if (!AbstractPropertyProvider.hasNonArtificialProperty(i18n, document,
        "projectdoc.doctype.common.lastModifier"))
    {
      final ConfluenceUser lastModifierUser = confluenceDocument
          .getLastModifier();
      AbstractPropertyProvider.addArtificialDetail(i18n, document,
          "projectdoc.doctype.common.lastModifier", lastModifierUser);
    }

    if (!AbstractPropertyProvider.hasNonArtificialProperty(i18n, document,
        "projectdoc.doctype.common.wikiType"))
    {
      final String wikiType = confluenceDocument.getType();
      AbstractPropertyProvider.addPlainArtificialDetail(i18n, document,
          "projectdoc.doctype.common.wikiType", wikiType);
    }

    if (!AbstractPropertyProvider.hasNonArtificialProperty(i18n, document,
        "projectdoc.doctype.common.labels"))
    {
      final Collection<String> confluenceLabels = confluenceDocument
          .getLabels();
      // Sized to the source collection because at most that many labels can pass the filter.
      final Collection<String> labels = new ArrayList<String>(confluenceLabels
          .size());
      for (final String label : confluenceLabels)
      {
        // Example: "draft" and "global:draft" both pass and, if toLabelText maps them to the same
        // text, only the first is kept; "team:draft" has another namespace and is only logged at
        // debug level.
        if (label != null
            && (label.indexOf(':') == -1 || label.startsWith("global:")))
        { // only labels without namespace or in the global namespace
          final String labelText = MacroUtils.toLabelText(label);
          if (!labels.contains(labelText))
          {
            labels.add(labelText);
          }
        }
        else
        {
          LOG
              .debug(
                  "'{}' with namespace is not a valid label on document {}/{}.",
                  label, confluenceDocument.getId(), confluenceDocument
                      .getDisplayTitle());
        }
      }
      // The collected list is written even when it is empty, so a labels property is present
      // whenever no explicit one exists.
      final String label = i18n.getText("projectdoc.doctype.common.labels");
      document.putPlainArtificial(label, Utils.toCommaCollection(labels));
    }
  }
}
