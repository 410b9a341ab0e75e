/*
 * Base blueprint context provider that hands all context preparation to a shared
 * DocumentContextProviderSupportService. Subclasses only supply that service, and the base class
 * both takes its template renderer helper from it and forwards every context update to it.
 */
package de.cytetix.projectdoc.vmodellxt;

import com.atlassian.confluence.plugins.createcontent.api.contextproviders.AbstractBlueprintContextProvider;
import com.atlassian.confluence.plugins.createcontent.api.contextproviders.BlueprintContext;

import de.cytetix.projectdoc.confluence.tool.blueprint.document.DocumentContextProviderSupportService;

/**
 * A content that is common across all different types of blueprints used by
 * <em>ProjectDoc</em>.
 */
public abstract class AbstractProjectDocContextProviderExt
    extends AbstractBlueprintContextProvider
{
  // ********************************* Fields **********************************

  private final DocumentContextProviderSupportService support;

  // ****************************** Initializer ********************************

  protected AbstractProjectDocContextProviderExt(
      final DocumentContextProviderSupportService support)
  {
    // The helper is read from the parameter rather than the field because Java requires super() to
    // run before the field can be assigned.
    super(support.getTemplateRendererHelper());
    this.support = support;
  }

  // ********************************* Methods *********************************

  @Override
  protected BlueprintContext updateBlueprintContext(
      final BlueprintContext blueprintContext)
  {
    // The result is whatever the service returns, so entries it adds or replaces reach the
    // blueprint without further change here.
    return support.updateBlueprintContext(blueprintContext);
  }
}
