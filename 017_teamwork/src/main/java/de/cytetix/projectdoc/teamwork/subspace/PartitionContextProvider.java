/*
 * Extends the ProjectDoc space context provider for partition blueprints. After the base class
 * fills the context, it also names the doctype home blueprint to use, the set of alternative
 * homepage templates, and the i18n key for their label. Everything it adds is static and
 * immutable, so one instance can serve every request.
 */
package de.cytetix.projectdoc.teamwork.subspace;

import com.atlassian.confluence.plugins.createcontent.api.contextproviders.BlueprintContext;

import de.cytetix.projectdoc.atlassian.confluence.blueprint.provider.ContextProviderSupportService;
import de.cytetix.projectdoc.atlassian.confluence.blueprint.provider.ProjectDocSpaceContextProvider;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * A context provider for partitions, adding the doctype home blueprint and the
 * alternative homepage templates to the context.
 */
public class PartitionContextProvider extends ProjectDocSpaceContextProvider
{

  /**
   * Full module key: the plugin key, a colon, then the blueprint's module key within that plugin.
   */
  public static final String DOCUMENT_MODULE_KEY =
      "de.cytetix.atlassian.confluence.cytetix-projectdoc-confluence-space-teamwork"
          + ":de.cytetix.projectdoc.teamwork.subspace-teamwork-main-doctypehome-blueprint";

  private static final Set<String> TYPE_TEMPLATE_SHORT_KEYS;

  static
  {
    final Set<String> set = new HashSet<String>();
    set.add("experience-level-home-template");
    set.add("module-type-home-template");
    set.add("resource-type-home-template");
    set.add("topic-type-home-template");
    set.add("checklist-type-home-template");
    set.add("pattern-domain-home-template");
    set.add("pattern-type-home-template");
    set.add("project-rule-type-home-template");
    set.add("team-process-type-home-template");
    set.add("tool-type-home-template");
    // Wrapped as unmodifiable because the same set object goes into every context, so a change by
    // one consumer would otherwise affect later blueprint creations.
    TYPE_TEMPLATE_SHORT_KEYS = Collections.unmodifiableSet(set);
  }

  public PartitionContextProvider(final ContextProviderSupportService support)
  {
    super(support);

  }

  @Override
  protected BlueprintContext updateBlueprintContext(
      final BlueprintContext blueprintContext)
  {
    // The base provider runs first and the three entries are put afterwards, so they are present
    // whatever the base class added.
    final BlueprintContext context =
        super.updateBlueprintContext(blueprintContext);
    context.put("de.cytetix.projectdoc.documents-module-key",
        DOCUMENT_MODULE_KEY);
    context.put("de.cytetix.projectdoc.alternative-homepage-template-keys",
        TYPE_TEMPLATE_SHORT_KEYS);
    context
        .put("de.cytetix.projectdoc.alternative-homepage-i18n-key",
            "projectdoc.doctype.type-home-template.name");
    return context;
  }
}
