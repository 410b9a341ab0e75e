/*
 * Blueprint context provider for the partition home page. It lets the inherited space provider
 * build the context first, then adds three entries. These name the documents module key, the
 * type-home templates that may serve as alternative home pages, and the i18n key labelling them.
 * The key set is built once at class load and shared read-only by every call.
 */
package de.cytetix.projectdoc.strategy.subspace;

import com.atlassian.confluence.plugins.createcontent.api.contextproviders.BlueprintContext;

import de.cytetix.projectdoc.atlassian.confluence.blueprint.provider.ContextProviderSupportService;
import de.cytetix.projectdoc.atlassian.confluence.blueprint.provider.ProjectDocSpaceContextProvider;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Basic implementation. Other may look slightly different, due to different
 * customization needs based on blueprint type.
 */
public class PartitionContextProvider
    extends ProjectDocSpaceContextProvider
{
  // ****************************************************************************
  // Constants
  // ****************************************************************************

  public static final String DOCUMENT_MODULE_KEY =
      "de.cytetix.atlassian.confluence.cytetix-doctype-addon-strategy:de.cytetix.projectdoc.strategy.subspace-strategy-main-doctypehome-blueprint";

  /**
   * Read-only view of the template short keys. Any attempt to change the set after it has been
   * placed into a context throws UnsupportedOperationException, so one call cannot alter what
   * later calls see.
   */
  private static final Set<String> TYPE_TEMPLATE_SHORT_KEYS;

  static
  {
    // This is a HashSet, so these eight keys are not iterated in the order they are added. Adding
    // a duplicate key would leave the set unchanged.
    final Set<String> set = new HashSet<String>();
    set.add("experience-level-home-template");
    set.add("module-type-home-template");
    set.add("resource-type-home-template");
    set.add("topic-type-home-template");
    set.add("mission-statement-type-home-template");
    set.add("strategy-type-home-template");
    set.add("swot-type-home-template");
    set.add("vision-statement-type-home-template");
    TYPE_TEMPLATE_SHORT_KEYS = Collections.unmodifiableSet(set);
  }

  // ****************************************************************************
  // Construction
  // ****************************************************************************

  public PartitionContextProvider(
      final ContextProviderSupportService support)
  {
    super(support);
  }

  // ****************************************************************************
  // Functionality
  // ****************************************************************************

  @Override
  protected BlueprintContext updateBlueprintContext(
      final BlueprintContext blueprintContext)
  {
    // The entries below are added to the superclass's returned context, not to the argument, so
    // they land on whatever object the parent hands back.
    final BlueprintContext updatedBlueprintContext =
        super.updateBlueprintContext(blueprintContext);

    // Stores the complete module key, with the plugin part and the module part joined by a colon,
    // as a single string.
    updatedBlueprintContext
        .put("de.cytetix.projectdoc.documents-module-key",
            DOCUMENT_MODULE_KEY);

    // The shared unmodifiable set itself is placed in the context, not a copy.
    updatedBlueprintContext.put(
        "de.cytetix.projectdoc.alternative-homepage-template-keys",
        TYPE_TEMPLATE_SHORT_KEYS);
    // A single i18n key labels all alternative templates together, rather than one key per
    // template.
    updatedBlueprintContext.put(
        "de.cytetix.projectdoc.alternative-homepage-i18n-key",
        "projectdoc.doctype.type-home-template.name");

    return updatedBlueprintContext;
  }
}
