package de.cytetix.projectdoc.confluence.tool.blueprint.partition;

import com.atlassian.confluence.plugins.createcontent.api.contextproviders.BlueprintContext;
import com.atlassian.confluence.plugins.createcontent.api.contextproviders.TemplateRendererHelper;

/**
 * Prepares the context of the section documents of a partition (subspace) for context providers
 * that delegate to it; the provider passes in which templates it serves and how names are
 * adjusted.
 */
public interface PartitionContextProviderSupportService
{
  /**
   * Returns the renderer helper a delegating provider hands to its superclass.
   */
  TemplateRendererHelper getTemplateRendererHelper();

  /**
   * Fills in a section document's name and short description from its template key, if the
   * context holds no name and the matcher selects the template label, then runs the document
   * context update with the given name adjustment.
   */
  BlueprintContext updateBlueprintContext(BlueprintContext blueprintContext,
      BlueprintTemplateMatcher matcher, NameAdjuster nameAdjuster);
}
