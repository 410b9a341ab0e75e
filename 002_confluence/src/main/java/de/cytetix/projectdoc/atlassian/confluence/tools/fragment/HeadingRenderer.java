/*
 * Appends the HTML for one section heading, plus optional section controls, to a StringBuilder
 * supplied by the caller. renderHeading opens an element chosen from the heading config and the
 * print mode, then adds the id, class, step-level, style and title attributes. It then writes an
 * optional index anchor, the numbering text, the title (optionally linked) and the matching
 * closing tag. After the heading, and only outside the Word, PDF and Scroll Office print modes, it
 * adds edit and collapse controls when space features and the user's roles allow them. The shared
 * buffer is the only thing the renderer changes, so several headings can be written in sequence to
 * one builder.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.fragment;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.Headings;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.PrintQuirkMode;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.PermissionCheckHelper;
import de.cytetix.projectdoc.atlassian.confluence.tools.html.HtmlIdContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.ProjectdocMacroContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.query.result.RemappedProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HeadingRenderer
{
  private static final Logger LOG = LoggerFactory
      .getLogger(HeadingRenderer.class);

  // ********************************* Fields *********************************

  private final I18NBean i18n;
  private final PermissionCheckHelper permissionChecker;
  private final ProjectdocMacroContext macroContext;

  private final ConversionContext context;
  /**
   * Shared output that every method appends to and nothing resets, so the caller owns its contents
   * and their order.
   */
  private final StringBuilder buffer;

  // ****************************** Constructors ******************************

  public HeadingRenderer(final I18NBean i18n,
      final PermissionCheckHelper permissionChecker,
      final ConversionContext context, final StringBuilder buffer)
  {
    this.i18n = i18n;
    this.permissionChecker = permissionChecker;
    // The macro context is taken from the permission checker, so feature lookups and role checks
    // read the same context.
    this.macroContext = permissionChecker.getMacroContext();
    this.context = context;
    this.buffer = buffer;
  }

  // ********************************** Tools *********************************

  public void renderHeading(final int level, final String title,
      final String normalizedHtmlId, final Headings.HeadingConfig headingConfig,
      final boolean insertShortNames, final boolean isReferenceDocument)
  {
    // Delegates with an empty tag list, so the title helper sees no tags.
    renderHeading(level, title, normalizedHtmlId, headingConfig,
        new ArrayList<String>(0), insertShortNames, isReferenceDocument);
  }

  public void renderHeading(final int level, final String title,
      final String normalizedHtmlId, final Headings.HeadingConfig headingConfig,
      final List<String> tags, final boolean insertShortNames,
      final boolean isReferenceDocument)
  {
    final TitleHelper titleHelper =
        new TitleHelper(permissionChecker, context, title, tags);

    // The three print-mode flags are computed once and reused for the opening tag, the closing tag
    // and the controls, so the element closed is always the one opened.
    final boolean isInWordMode = PrintQuirkMode.isPrinterAndInMode(macroContext, "word");
    final boolean isInPdfMode = PrintQuirkMode.isPrinterAndInMode(macroContext, "pdf");
    final boolean isInScrollOfficeMode = PrintQuirkMode.isPrinterAndInMode(macroContext, "scroll-office");

    // An HTML heading uses h plus the level, so level 2 gives h2. Otherwise the print modes get a
    // bold paragraph and the screen gets a div. The tag stays open here so the attributes can
    // follow.
    if (headingConfig.isRenderAsHtmlHeading()) {
      buffer.append("<h").append(level);
    } else {
      if(isInWordMode || isInPdfMode || isInScrollOfficeMode) {
        buffer.append("<p><b");
      } else {
        buffer.append("<div");
      }
    }

    HtmlIdContext.renderIdAttribute(buffer, normalizedHtmlId);

    buffer.append(' ');
    handleHeadingCss(titleHelper, buffer, headingConfig, level);
    // Elements that are not h tags carry the level in a data attribute, because their tag name
    // does not encode it.
    if (!headingConfig.isRenderAsHtmlHeading()) {
      buffer.append(" data-projectdoc-steps-step-level=\"").append(level).append('"');
    }

    handleHeadingStyle(context, buffer, headingConfig);

    titleHelper.appendIdAndTagsHelpAsTitle(buffer, normalizedHtmlId);

    // Closes the opening tag, so every attribute must already be written by this point.
    buffer.append('>');

    // The empty span gives the heading an anchor id derived from the title and the
    // reference-document flag.
    if (insertShortNames)
    {
      final String id =
          RemappedProjectdocDocument.createIndexId(title, isReferenceDocument);
      buffer.append("<span id=\"")
            .append(EncodingUtils.encodeHtmlAttributeValue(id))
            .append("\" display=\"none\"></span>\n");
    }

    // The string form of the config holds the numbering prefix; a blank result means no numbering
    // is written.
    final String numbering = headingConfig.toString();
    if (StringUtils.isNotBlank(numbering))
    {
      buffer.append(numbering);
    }

    // The link flag is read once so the anchor is opened and closed consistently around the
    // encoded title.
    final boolean linkRequested = headingConfig.isLinkRequested();
    if (linkRequested)
    {
      final String url = headingConfig.getUrl();
      buffer.append("<a href=\"")
          .append(EncodingUtils.encodeHtmlAttributeValue(url))
          .append("\">");
    }

    buffer.append(EncodingUtils.htmlEncode(title));

    if (linkRequested)
    {
      buffer.append("</a>");
    }

    // None of the closing strings has its final angle bracket, because the bracket is appended
    // below for all three branches.
    if (headingConfig.isRenderAsHtmlHeading())
    {
      buffer.append("</h").append(level);
    }
    else
    {
      if(isInWordMode || isInPdfMode || isInScrollOfficeMode) {
        buffer.append("</b></p");
      } else {
        buffer.append("</div");
      }
    }

    buffer.append(">");

    // Section controls are left out in all three print modes.
    if(!(isInWordMode || isInPdfMode || isInScrollOfficeMode)) {

      // Navigation needs the feature, a matching role when groups are configured, and a user who
      // is not a reader. Collapse needs only the feature and the role check.
      final boolean activatedNavigation =
          macroContext.isFeatureActivated("use-section-navigation")
              && permissionChecker
                  .notSpecifiedOrhasAnyRoleSafe(macroContext.getFeature(
                      "section-navigation-groups"))
              && permissionChecker.isNoReader(context);
      final boolean activatedCollapse =
          macroContext.isFeatureActivated("use-section-collapse")
              && permissionChecker.notSpecifiedOrhasAnyRoleSafe(macroContext.getFeature(
                  "section-collapse-groups"));

      // The wrapper div is written only when at least one control follows, so no empty container
      // appears.
      if (activatedNavigation || activatedCollapse)
      {
          buffer.append("<div class=\"projectdoc-section-controls\">");
      if (activatedNavigation)
      {
          addNavigationEditControl(title, headingConfig);
      }
      if (activatedCollapse)
      {
          addSectionCollapseControl();
      }
      buffer.append("</div>");
      }
    }

    // The guard avoids building the formatted message when debug logging is off.
    if (LOG.isDebugEnabled())
    {
      LOG.debug(String.format("Rendered section at level %s with title: %s",
          level, title));
    }

  }

  /**
   * Builds a link to the page editor that targets this section. The target is the macro's id
   * parameter when it is not blank, else the title. For example, base URL /confluence, page 42, no
   * id and title Intro give /confluence/pages/editpage.action?pageId=42&target=Intro.
   */
  private void addNavigationEditControl(final String title,
      final Headings.HeadingConfig headingConfig)
  {
    final String helpText = i18n.getText(
        "de.cytetix.atlassian.confluence.cytetix-projectdoc-confluence.projectdoc-section.control.label");

    final Long pageId = macroContext.getEntityId();
    final String sectionId = macroContext.getParameter("id");
    final String editUrl = headingConfig.getBaseUrl()
        + "/pages/editpage.action?pageId=" + pageId + "&target="
        + EncodingUtils.encodeUrlFragment(StringUtils.isNotBlank(sectionId)
            ? sectionId : title);
    buffer
        .append("<a class=\"projectdoc-nav-edit ")
        .append("projectdoc-specific").append("\" href=\"").append(EncodingUtils.encodeHtmlAttributeValue(editUrl))
        .append("\" title=\"").append(EncodingUtils.encodeHtmlAttributeValue(helpText))
        .append("\">");
    // The icon span repeats the localized label as text inside the link.
    buffer
        .append(
            "<span class=\"aui-icon aui-icon-small aui-iconfont-new-edit projectdoc-section-nav ")
        .append("projectdoc-specific").append("\">")
        .append(EncodingUtils.htmlEncode(helpText)).append("</span>");
    buffer.append("</a>");
  }

  /**
   * Writes a chevron icon span whose tooltip and text are both the localized collapse label; the
   * markup has no href, and only its CSS classes identify it.
   */
  private void addSectionCollapseControl()
  {
    final String helpText = i18n.getText(
        "de.cytetix.atlassian.confluence.cytetix-projectdoc-confluence.projectdoc-section.collapse.label");

    buffer
        .append(
            "<span class=\"aui-icon aui-icon-small aui-iconfont-chevron-down projectdoc-section-collapse-control ")
        .append("projectdoc-specific").append("\" title=\"")
        .append(EncodingUtils.encodeHtmlAttributeValue(helpText)).append("\">").append(EncodingUtils.htmlEncode(helpText))
        .append("</span>");
  }

  /**
   * Collects class names in a local builder and writes one encoded class attribute, or none if the
   * list stays empty. Step rendering replaces the per-level selector from the config. For example,
   * a heading with an id, steps on, level 2 and numbering left at its default gives
   * projectdoc-has-id-or-tags projectdoc-steps step step-level-2 step-number.
   */
  private void handleHeadingCss(final TitleHelper titleHelper,
      final StringBuilder buffer, final Headings.HeadingConfig headingConfig,
      final int level)
  {
    final StringBuilder cssSelectors = new StringBuilder(32);
    if (titleHelper.hasIdOrTitleAndUserHasEditPermissions())
    {
      cssSelectors.append("projectdoc-has-id-or-tags");
    }

    if (headingConfig.isRenderingSteps())
    {
      // Adds a separator only when a class is already present, so the list never starts with a
      // space.
      if (cssSelectors.length() > 0)
      {
        cssSelectors.append(' ');
      }
      cssSelectors.append("projectdoc-steps step step-level-").append(level);

      // The macro's numbering parameter defaults to true when it is absent.
      final boolean numbering =
          macroContext.getParameterAsBoolean("numbering", true);
      if(numbering) {
        cssSelectors.append(" step-number");
      } else {
          cssSelectors.append(" step-nonumber");
      }

    }
    else
    {
      final String cssSelectorByLevel =
          headingConfig.getHeadingCssSelectors(level);
      if (StringUtils.isNotBlank(cssSelectorByLevel))
      {
        if (cssSelectors.length() > 0)
        {
          cssSelectors.append(' ');
        }
        cssSelectors.append(cssSelectorByLevel);
      }
    }

    if (cssSelectors.length() > 0)
    {
      buffer.append(" class=\"")
            .append(
                EncodingUtils.encodeHtmlAttributeValue(cssSelectors.toString()))
            .append('"');
    }
  }

  /**
   * Writes the config's style as an encoded attribute and skips it when the style is blank.
   */
  private void handleHeadingStyle(ConversionContext context, StringBuilder buffer,
      Headings.HeadingConfig headingConfig)
  {
    // only add the style information to the top level sections. Inserted sections
    // get the style information from the transcluder.
    final Object transcludedObject = context
        .getProperty("de.cytetix.projectdoc.transcluded");
    if (transcludedObject == null)
    {
      final String style = headingConfig.getStyle();
      if (StringUtils.isNotBlank(style))
      {
        final String encodedStyle = EncodingUtils.encodeHtmlAttributeValue(style);
        buffer.append(" style=\"").append(encodedStyle).append('"');
      }
    }
  }

}
