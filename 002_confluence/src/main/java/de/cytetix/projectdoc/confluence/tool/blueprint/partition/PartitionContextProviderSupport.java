/*
 * Runs the section context update of AbstractProjectDocSectionContextProvider as a service, with
 * the template-label match and the name adjustment supplied on each call. No provider is kept
 * between calls: each update builds a new inner provider from the stored renderer helper and
 * support service plus the given matcher and adjuster, runs its update once and drops it. The
 * inner class answers the superclass hooks matchesTemplateLabel and calcAdjustedName by delegating
 * to that matcher and adjuster.
 */
package de.cytetix.projectdoc.confluence.tool.blueprint.partition;

import com.atlassian.confluence.plugins.createcontent.TemplateRendererHelper;
import com.atlassian.confluence.plugins.createcontent.api.contextproviders.BlueprintContext;

import de.cytetix.projectdoc.atlassian.confluence.ProjectDocContext;
import de.cytetix.projectdoc.atlassian.confluence.blueprint.provider.ContextProviderSupportService;
import de.cytetix.projectdoc.atlassian.confluence.page.partition.AbstractProjectDocSectionContextProvider;

/**
 * Default implementation for {@link PartitionContextProviderSupportService}: the work of
 * {@link AbstractProjectDocSectionContextProvider}, with template-label match and name adjustment
 * passed in.
 */
public class PartitionContextProviderSupport
    implements PartitionContextProviderSupportService
{
  // --- members ----------------------------------------------------------------------------------

  private final TemplateRendererHelper templateRenderer;

  /**
   * Kept only so that each per-call provider can be built with it.
   */
  private final ContextProviderSupportService support;

  // --- construction -----------------------------------------------------------------------------

  public PartitionContextProviderSupport(final TemplateRendererHelper templateRenderer,
      final ContextProviderSupportService support)
  {
    this.templateRenderer = templateRenderer;
    this.support = support;
  }

  // --- business ---------------------------------------------------------------------------------

  @Override
  public TemplateRendererHelper getTemplateRendererHelper()
  {
    return templateRenderer;
  }

  @Override
  public BlueprintContext updateBlueprintContext(final BlueprintContext blueprintContext,
      final BlueprintTemplateMatcher matcher, final NameAdjuster nameAdjuster)
  {
    // A fresh provider per call, because matcher and adjuster are final fields of the provider;
    // two calls with different matchers therefore never share one.
    return new SectionContextProvider(templateRenderer, support, matcher, nameAdjuster)
        .updateBlueprintContext(blueprintContext);
  }

  // --- inner classes ----------------------------------------------------------------------------

  /**
   * The section context provider for one call, answering its hooks with matcher and adjuster.
   */
  private static final class SectionContextProvider
      extends AbstractProjectDocSectionContextProvider
  {
    private final BlueprintTemplateMatcher matcher;

    private final NameAdjuster nameAdjuster;

    private SectionContextProvider(final TemplateRendererHelper templateRenderer,
        final ContextProviderSupportService support, final BlueprintTemplateMatcher matcher,
        final NameAdjuster nameAdjuster)
    {
      super(templateRenderer, support);
      this.matcher = matcher;
      this.nameAdjuster = nameAdjuster;
    }

    @Override
    public BlueprintContext updateBlueprintContext(final BlueprintContext blueprintContext)
    {
      // Only calls the superclass; the override exists so the outer class reaches the update
      // through this subclass.
      return super.updateBlueprintContext(blueprintContext);
    }

    @Override
    protected boolean matchesTemplateLabel(final String templateLabel)
    {
      // The constructor does not check for null, so a null matcher fails only when this hook is
      // called.
      return matcher.matches(templateLabel);
    }

    @Override
    protected String calcAdjustedName(final ProjectDocContext blueprintContext,
        final String replacedName)
    {
      // With a NoopNameAdjuster, the name after placeholder replacement is returned unchanged.
      return nameAdjuster.adjust(blueprintContext, replacedName);
    }
  }
}
