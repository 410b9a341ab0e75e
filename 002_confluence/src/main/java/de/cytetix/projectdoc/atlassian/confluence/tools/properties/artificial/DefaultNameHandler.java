/*
 * Sets the document's name property from its HTML-encoded display title, optionally narrowed by a
 * regular expression configured in the space admin console. The pattern and group number are
 * looked up first under keys for the document's doctype, then under global keys. The group falls
 * back to 1 when none is configured. If there is no pattern or it does not match, the full encoded
 * title becomes the name.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.properties.artificial;

import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Generates a default name from the display title of the document.
 */
class DefaultNameHandler
{
  /**
   * The global keys are used exactly as written, asterisk included. The doctype-specific keys are
   * built by putting the doctype id in that position.
   */
  private static final String DOCUMENT_NAME_PATTERN =
      "projectdoc.doctype.*.document.name-pattern";

  private static final String DOCUMENT_NAME_PATTERN_GROUP =
      "projectdoc.doctype.*.document.name-pattern.group";

  private final SpaceAdminConsole console;
  private final I18NBean i18n;
  private final ConfluenceDocument confluenceDocument;
  private final ProjectdocDocument document;

  DefaultNameHandler(final SpaceAdminConsole console, final I18NBean i18n,
      final ConfluenceDocument confluenceDocument,
      final ProjectdocDocument document)
  {
    this.console = console;
    this.i18n = i18n;
    this.confluenceDocument = confluenceDocument;
    this.document = document;
  }

  /**
   * A null or blank regExp means the title is used unchanged. A groupId of -1 marks "not yet
   * configured".
   */
  private final class PatternInfo
  {
    private String regExp;
    private int groupId = -1;
    private String doctypeId;

    /**
     * Determines the doctype id.
     * <p>
     * The doctype might not be available at this time of processing.
     * In this case the returned doctype is {@code null}.
     * </p>
     *
     * @return the doctype id of the document.
     */
    final String getDoctypeId()
    {
      // A non-blank doctype id is cached for later calls. A blank lookup result is not cached, so
      // the next call reads the doctype property again.
      if (StringUtils.isNotBlank(doctypeId))
      {
        return doctypeId;
      }

      final String doctypeName =
          i18n.getText("projectdoc.doctype.common.doctype");
      final DocumentProperty doctypeProperty =
          document.getProperty(doctypeName);
      if (doctypeProperty != null)
      {
        final String value = doctypeProperty.getNormalizedOriginalValue();
        if (StringUtils.isNotBlank(value))
        {
          doctypeId = value;
        }
      }

      return doctypeId;
    }

  }

  /**
   * Calculates the default name from the display title and sets it as the
   * name property.
   *
   * @return the default name for the document.
   */
  String adjustNameWithDefault()
  {
    // The pattern is matched against the encoded title, not the raw one, so configured expressions
    // must account for the encoding.
    final String title =
        EncodingUtils.htmlEncode(confluenceDocument.getDisplayTitle());

    final PatternInfo info = calcPatternInfo(i18n, document);
    String normalizedTitle = title;
    if (StringUtils.isNotBlank(info.regExp))
    {
      final Pattern pattern = Pattern.compile(info.regExp);
      final Matcher matcher = pattern.matcher(title);
      // find() accepts a match anywhere in the title and uses only the first one. For example, the
      // pattern "^(\d+) (.*)$" with group 2 turns "12 Intro" into "Intro". A group number beyond
      // the pattern's group count makes matcher.group throw.
      if (matcher.find())
      {
        normalizedTitle = matcher.group(info.groupId);
      }
    }

    final String nameName = i18n.getText("projectdoc.doctype.common.name");
    // The name is stored as a rendered-literal artificial property, so the later rendering pass
    // renders it.
    document.putRenderedLiteralArtificial(nameName, normalizedTitle);

    return normalizedTitle;
  }

  private PatternInfo calcPatternInfo(final I18NBean i18n,
      final ProjectdocDocument document)
  {
    final PatternInfo info = new PatternInfo();

    // Doctype-specific settings are only consulted when a doctype id is available.
    final String doctypeId = info.getDoctypeId();
    if (doctypeId != null)
    {
      final String doctypeSpecificPattern =
          console.getPropertyAsString("projectdoc.doctype." + doctypeId
              + ".document.name-pattern");
      if (StringUtils.isNotBlank(doctypeSpecificPattern))
      {
        info.regExp = doctypeSpecificPattern;
      }

      final int doctypeSpecificGroupId = console.getPropertyAsIntSafe(
          "projectdoc.doctype." + doctypeId + ".document.name-pattern.group",
          -1);
      if (doctypeSpecificGroupId > -1)
      {
        info.groupId = doctypeSpecificGroupId;
      }
    }

    if (StringUtils.isBlank(info.regExp))
    {
      final String globalPattern =
          console.getPropertyAsString(DOCUMENT_NAME_PATTERN);
      if (StringUtils.isNotBlank(globalPattern))
      {
        info.regExp = globalPattern;
      }
    }

    // With no doctype-specific group, the global group is used, defaulting to 1. A negative
    // configured value is also replaced by 1. With no settings at all, group 1 is used.
    if (-1 == info.groupId)
    {
      final int globalGroupId = console.getPropertyAsIntSafe(
          DOCUMENT_NAME_PATTERN_GROUP, 1);
      if (globalGroupId > -1)
      {
        info.groupId = globalGroupId;
      }
      else
      {
        info.groupId = 1;
      }
    }

    return info;
  }
}
