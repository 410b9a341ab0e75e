/*
 * Fills in a projectdoc document name and short description in a blueprint context before the
 * superclass processing, then shields callers from runtime failures of that processing. The
 * defaults apply only to templates whose label the subclass accepts through matchesTemplateLabel,
 * and only when no name is set yet. The context's template key is then resolved through the same
 * i18n lookups that AbstractCreatePagesEventListener uses for generated child pages, but in the
 * locale fetched from user. Errors from the superclass update are logged, and the context filled
 * so far is returned instead.
 */
package de.cytetix.projectdoc.atlassian.confluence.page.partition;

import com.atlassian.confluence.plugins.createcontent.TemplateRendererHelper;
import com.atlassian.confluence.plugins.createcontent.api.contextproviders.BlueprintContext;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.blueprint.provider.ContextProviderSupportService;
import de.cytetix.projectdoc.atlassian.confluence.blueprint.provider.ProjectDocSubdocumentContextProvider;

import java.util.Locale;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract: subclasses decide through matchesTemplateLabel which templates get the name defaults.
 */
public abstract class AbstractProjectDocSectionContextProvider
    extends ProjectDocSubdocumentContextProvider
{
  // ********************************* Fields *********************************

  // --- members --------------------------------------------------------------

  private static final Logger LOG = LoggerFactory
      .getLogger(AbstractProjectDocSectionContextProvider.class);

  // ****************************** Constructors ******************************

  /**
   * Default constructor.
   * 
   * @param contextProviderSupportService
   *          common support service for all context providers
   */
  @Deprecated
  protected AbstractProjectDocSectionContextProvider(
      final ContextProviderSupportService contextProviderSupportService)
  {
    super(contextProviderSupportService);
  }

  /**
   * Default constructor.
   *
   * @param templateRenderer
   *          the templateRenderer helper.
   *
   * @param contextProviderSupportService
   *          common support service for all context providers
   */
  protected AbstractProjectDocSectionContextProvider(
      final TemplateRendererHelper templateRenderer,
      final ContextProviderSupportService contextProviderSupportService)
  {
    super(templateRenderer, contextProviderSupportService);
  }

  // ********************************* Methods ********************************

  // __ Blueprint ____ . ____ . ____ . ____ . ____ . ____ . ____ . ____ . ____ .

  @Override
  protected BlueprintContext updateBlueprintContext(
      final BlueprintContext blueprintContext)
  {
    // A name already present in the context is kept, and no lookup is made.
    if (null == blueprintContext.get("projectdoc.doctype.common.name"))
    {
      final String templateLabel = blueprintContext.getTemplateLabel();
      if (matchesTemplateLabel(templateLabel))
      {
        // The listener uses the site default locale; this lookup uses the locale fetched from
        // user.
        final Locale locale = user.fetchLocale();
        final I18NBean i18n = user.createI18n(locale);

        // The raw contentTemplateKey value is the short key. Unlike the listener, no plugin prefix
        // before a colon is stripped here.
        final String shortKey = calcShortKey(blueprintContext);

        final String name =
            AbstractCreatePagesEventListener.calcDocumentName(i18n, shortKey);
        blueprintContext.put("projectdoc.doctype.common.name", name);

        final String shortDescription =
            AbstractCreatePagesEventListener.calcDocumentShortDescription(i18n,
                shortKey);
        blueprintContext.put("projectdoc.doctype.common.shortDescription",
            shortDescription);
      }
    }

    // Runs after the name defaults are put into the context, so the superclass update receives
    // them.
    try
    {
      final BlueprintContext context =
          super.updateBlueprintContext(blueprintContext);
      return context;
    }
    catch (final RuntimeException e)
    {
      // Any runtime failure is logged with the template key. The context is returned with whatever
      // was put into it so far, rather than the exception propagating.
      LOG.error(
          "Cannot calculate blueprint context for subspace section '"
              + blueprintContext.get("contentTemplateKey") + "': "
              + e.getMessage(),
          e);
      return blueprintContext;
    }
  }

  protected String calcShortKey(final BlueprintContext blueprintContext)
  {
    // A missing key yields "" rather than "null". Subclasses may override this to derive the short
    // key differently.
    return Objects.toString(blueprintContext.get("contentTemplateKey"), "");
  }

  // Checks whether the template label selects a template whose name and short
  // description are to be derived from the template key.
  protected abstract boolean matchesTemplateLabel(String templateLabel);
}
