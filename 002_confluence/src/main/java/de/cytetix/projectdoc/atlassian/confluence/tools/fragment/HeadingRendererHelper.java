/*
 * Prepares the inputs for one heading and hands them to a new HeadingRenderer that writes into the
 * caller's buffer. It translates the label, derives the HTML id through HtmlIdContext, and builds
 * the optional document link from the web app context path. It then chooses the heading config:
 * with heading numbers enabled the config comes from the controller's headings for the document's
 * doctype, otherwise a plain config is built. Every heading passed on is rendered as an h element
 * and not as a step.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.fragment;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.user.GroupManager;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.Headings;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.DisplaySectionContentHelper;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.PermissionCheckHelper;
import de.cytetix.projectdoc.atlassian.confluence.tools.html.HtmlIdContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.ProjectdocMacroContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.query.result.RemappedProjectdocDocument;

public class HeadingRendererHelper
{
  // ********************************* Fields *********************************

  private final BootstrapManager bootstrapManager;
  /**
   * When true, the document must have a doctype property, or no heading is written at all.
   */
  private final boolean enableHeadingNumbers;
  private final PermissionCheckHelper permissionChecker;
  private final DisplaySectionContentHelper.Controller controller;
  private final I18NBean i18n;

  // ****************************** Constructors ******************************

  public HeadingRendererHelper(final BootstrapManager bootstrapManager,
      final PermissionManager permissionManager,
      final GroupManager groupManager,
      final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocMacroContext macroContext,
      final DisplaySectionContentHelper.Controller controller,
      final I18NBean i18n, final boolean enableHeadingNumbers)
  {
    // Builds the permission checker from the managers and the macro context, then delegates to the
    // other constructor.
    this(bootstrapManager, new PermissionCheckHelper(macroContext,
        permissionManager, groupManager, spaceAdminCenter), controller, i18n,
        enableHeadingNumbers);
  }

  public HeadingRendererHelper(final BootstrapManager bootstrapManager,
      final PermissionCheckHelper permissionChecker,
      final DisplaySectionContentHelper.Controller controller,
      final I18NBean i18n, final boolean enableHeadingNumbers)
  {
    this.bootstrapManager = bootstrapManager;
    this.controller = controller;
    this.i18n = i18n;

    this.enableHeadingNumbers = enableHeadingNumbers;

    this.permissionChecker = permissionChecker;
  }

  // ********************************** Tools *********************************

  public void renderHeading(final ConversionContext context,
      final StringBuilder buffer, final PropertiesDocument doc, final int level,
      final String headingLabel)
  {
    // a level of 48 signals that no heading is to be rendered
    if (level != 48)
    {
      // The translated label serves both as the visible title and as the basis for the HTML id.
      final String translatedHeadingLabel =
          controller.translation.translate(headingLabel);
      final HeadingRenderer renderer = new HeadingRenderer(i18n,
          permissionChecker, context, buffer);

      final HtmlIdContext htmlIdContext = new HtmlIdContext(
          controller.parameters, context, translatedHeadingLabel);
      final HtmlIdContext.PageElementLocation pageElementLocation =
          htmlIdContext.getHtmlId();
      final String encodedHtmlId = pageElementLocation.getHtmlAttributeEncodedHtmlId();

      final String baseUrl = bootstrapManager.getWebAppContextPath();
      // The link target is set only when the controller asks for linked headings, and is null
      // otherwise.
      final String url =
          controller.renderHeadingAsLink ? baseUrl + doc.getUrlPath() : null;

      // The short-reference check is skipped unless short names are inserted, because the renderer
      // uses this flag only for the index anchor.
      final boolean isArtificialDocument = controller.insertShortNames
          ? RemappedProjectdocDocument.isShortReferenceDocument(doc) : false;

      // Both flags are fixed on this path: no step classes, and a real h element.
      final boolean renderingSteps = false;
      final boolean renderAsHtmlHeading = true;
      if (enableHeadingNumbers)
      {
        // The doctype property is looked up under its localized name.
        final String doctypeName = i18n.getText("projectdoc.doctype.common.doctype");
        final DocumentProperty doctypeProperty = doc.getProperty(doctypeName);
        // Without a doctype property nothing is appended, not even an unnumbered heading.
        if (doctypeProperty != null)
        {
          final String doctypeKey =
              doctypeProperty.getNormalizedOriginalValue();
          final Headings.HeadingConfig headingConfig = controller.headings.createHeadingConfig(
              context, doc.getProjectdocDocument(), level, enableHeadingNumbers,
              doctypeKey, baseUrl, url, renderingSteps, renderAsHtmlHeading);
          renderer.renderHeading(level, translatedHeadingLabel, encodedHtmlId,
              headingConfig, controller.insertShortNames, isArtificialDocument);
        }
      }
      else
      {
        // The config is built directly from the URLs and the two flags rather than from the
        // doctype.
        final Headings.HeadingConfig headingConfig =
            new Headings.HeadingConfig(baseUrl, url, renderingSteps, renderAsHtmlHeading);
        renderer.renderHeading(level, translatedHeadingLabel, encodedHtmlId,
            headingConfig, controller.insertShortNames, isArtificialDocument);
      }
    }
  }

}
