/*
 * Extends the projectdoc space context provider for the project management subspace blueprint.
 * After the parent fills the context, three entries are added under fixed keys: the complete
 * module key of the documents blueprint, the set of type home template short keys, and the i18n
 * key used to name those alternative homepages.
 */
package de.cytetix.projectdoc.prjmgmt.subspace;

import com.atlassian.confluence.plugins.createcontent.api.contextproviders.BlueprintContext;

import de.cytetix.projectdoc.atlassian.confluence.blueprint.provider.ContextProviderSupportService;
import de.cytetix.projectdoc.atlassian.confluence.blueprint.provider.ProjectDocSpaceContextProvider;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class PartitionContextProvider extends ProjectDocSpaceContextProvider
{
  /**
   * Written as plugin key, a colon, then module key, the usual form of a complete module key in
   * the Atlassian plugin system.
   */
  public static final String DOCUMENT_MODULE_KEY =
      "de.cytetix.atlassian.confluence.cytetix-projectdoc-confluence-space-prjmgmt:"
          + "de.cytetix.projectdoc.prjmgmt.subspace-"
          + "prjmgmt-main-doctypehome-blueprint";

  /**
   * Holds twelve short template keys; it is wrapped as unmodifiable because the same set instance
   * is put into every context.
   */
  private static final Set<String> TYPE_TEMPLATE_SHORT_KEYS;
  static
  {
    final Set<String> set = new HashSet<String>();
    set.add("experience-level-home-template");
    set.add("module-type-home-template");
    set.add("resource-type-home-template");
    set.add("topic-type-home-template");

    set.add("alternative-type-home-template");
    set.add("decision-type-home-template");
    set.add("minutes-type-home-template");

    set.add("open-issue-severity-home-template");
    set.add("open-issue-status-home-template");
    set.add("open-issue-type-home-template");

    set.add("release-note-type-home-template");
    set.add("report-type-home-template");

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
    // The parent runs first, so the three puts below overwrite any entries the parent set under
    // the same keys.
    final BlueprintContext contextWithQualifiedNames =
        super.updateBlueprintContext(blueprintContext);
    contextWithQualifiedNames.put(
        "de.cytetix.projectdoc.documents-module-key",
        DOCUMENT_MODULE_KEY);

    contextWithQualifiedNames.put(
        "de.cytetix.projectdoc.alternative-homepage-template-keys",
        TYPE_TEMPLATE_SHORT_KEYS);
    contextWithQualifiedNames.put(
        "de.cytetix.projectdoc.alternative-homepage-i18n-key",
        "projectdoc.doctype.type-home-template.name");

    return contextWithQualifiedNames;
  }
}
