/*
 * Makes a Confluence blueprint context provider that hands all context preparation to a shared
 * document support service. Subclasses only need to call the protected constructor with that
 * service. The class declares no abstract methods, so the delegation comes ready-made.
 */
package de.cytetix.projectdoc.strategy;

import com.atlassian.confluence.plugins.createcontent.api.contextproviders.AbstractBlueprintContextProvider;
import com.atlassian.confluence.plugins.createcontent.api.contextproviders.BlueprintContext;

import de.cytetix.projectdoc.confluence.tool.blueprint.document.DocumentContextProviderSupportService;

/**
 * Basic implementation. Other may look slightly different, due to different
 * customization needs based on blueprint type.
 */
public abstract class AbstractProjectDocContextProviderExt
        extends AbstractBlueprintContextProvider
{
  private final DocumentContextProviderSupportService support;

  protected AbstractProjectDocContextProviderExt(
      final DocumentContextProviderSupportService support)
  {
    // The superclass's template renderer helper is read from the same service, so one argument
    // feeds both the superclass and the delegation below. A null service fails here with a
    // NullPointerException.
    super(support.getTemplateRendererHelper());

    this.support = support;
  }

  // ****************************************************************************
  // Methods
  // ****************************************************************************

  /**
   * {@inheritDoc}
   */
  @Override
  protected BlueprintContext updateBlueprintContext(
      final BlueprintContext blueprintContext)
  {
    // Whatever the service returns becomes the context the blueprint is rendered with. No entries
    // are added or removed in this class.
    return support.updateBlueprintContext(blueprintContext);
  }
}
