/*
 * Renders one property taken from an ancestor page of the page being converted. licensedExecute
 * works out the property name and the not-set fallback from the macro parameters. Only when the
 * entity is a Page does it hand them to an AncestorPropertyFinder, together with a read-only page
 * helper and a callback. The callback routes the finder's chosen ancestor document back into the
 * inherited createContent, so the finder picks the document and the base class formats it. Blank
 * output, or any entity that is not a page, falls back to the not-set default.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.display;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.tools.page.ProjectdocPageHelper;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Renders a property of an ancestor page of the current page.
 */
public class AncestorPropertyMacro extends AbstractAncestorPropertyMacro {
  // --- constants ------------------------------------------------------------

  public static final String MACRO_NAME =
      "projectdoc-transclusion-ancestor-property-macro";

  /**
   * Parameter key handed to AncestorPropertyFinder in licensedExecute; this macro never reads its
   * value itself.
   */
  public static final String PARAM_ANCESTOR_DOCTYPE = "ancestor-doctype";

  // --- members --------------------------------------------------------------

  private static final Logger LOG =
      LoggerFactory.getLogger(AncestorPropertyMacro.class);

  // --- constructors ---------------------------------------------------------

  public AncestorPropertyMacro(final CoreMacroServices core,
      final ProjectdocUser user, final BootstrapManager bootstrapManager) {
    super(core, user, bootstrapManager);
  }

  // --- business -------------------------------------------------------------

  @Override
  public String licensedExecute(final Map<String, String> parameters,
      final String body, final ConversionContext conversionContext)
      throws MacroExecutionException {
    final I18NBean i18n = user.createI18n();
    final String propertyName = calcPropertyName(i18n, parameters);
    final String defaultNotSet = getDefaultNotSet(parameters);

    final ContentEntityObject entity = conversionContext.getEntity();

    // Only pages are searched; any other entity, including null (instanceof is false for null),
    // goes straight to the default.
    if (entity instanceof Page) {
      final ProjectdocPageHelper projectdocPageHelper =
          ProjectdocPageHelper.readOnlyMode(xhtmlContentNoMetrics,
              contentMarkerSupport);
      final AncestorPropertyFinder ancestorPropertyFinder =
          new AncestorPropertyFinder(user, i18n, creator, projectdocPageHelper,
              bootstrapManager, pageManager, PARAM_ANCESTOR_DOCTYPE);
      final AncestorPropertyFinder.RenderContentFunction renderContentFunction =
          createRenderContentFunction();
      final String content =
          ancestorPropertyFinder.renderContent(parameters, conversionContext,
              propertyName, defaultNotSet, renderContentFunction);

      // Blank content, such as whitespace only, counts as no match, so the caller gets
      // defaultNotSet instead.
      if (StringUtils.isNotBlank(content)) {
        return content;
      }
    }

    // Reached both when the entity is not a Page and when the finder produced blank content; the
    // null check keeps getId from being called on a missing entity.
    if (LOG.isDebugEnabled() && entity != null) {
      LOG.debug("No matching ancestor found for page {}.", entity.getId());
    }

    return defaultNotSet;
  }

  /**
   * Adapts the inherited createContent to the finder's callback interface, passing every argument
   * through unchanged with the ancestor's document as the source.
   */
  private AncestorPropertyFinder.RenderContentFunction createRenderContentFunction() {
    return new AncestorPropertyFinder.RenderContentFunction() {

      @Override
      public String renderContent(final Map<String, String> parameters,
          final ConversionContext conversionContext, final String propertyName,
          final String defaultNotSet, final PropertiesDocument parentDocument) {
        return createContent(parameters, conversionContext, propertyName,
            defaultNotSet, parentDocument);
      }
    };
  }

}
