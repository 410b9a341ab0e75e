/*
 * Blueprint context provider that takes the context its projectdoc superclass builds and adds
 * three entries. These are the complete key of the blueprint module that supplies documents, a
 * fixed set of template short keys allowed as alternative homepages, and the i18n key that names
 * those alternatives. The set is built once in a static block and shared read-only across all
 * instances and calls.
 */
package de.cytetix.projectdoc.services.subspace;

import com.atlassian.confluence.plugins.createcontent.api.contextproviders.BlueprintContext;

import de.cytetix.projectdoc.atlassian.confluence.blueprint.provider.ContextProviderSupportService;
import de.cytetix.projectdoc.atlassian.confluence.blueprint.provider.ProjectDocSpaceContextProvider;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class PartitionContextProvider
    extends ProjectDocSpaceContextProvider
{
  /**
   * Written in the plugin-key:module-key form of an Atlassian complete module key, split over two
   * literals only to keep the lines short.
   */
  public static final String DOCUMENT_MODULE_KEY =
      "de.cytetix.atlassian.confluence.cytetix-doctype-addon-services:"
          + "de.cytetix.projectdoc.services.subspace-services-main-doctypehome-blueprint";

  /**
   * Wrapped as unmodifiable, so code that reads it from the context cannot add or remove keys; any
   * attempt throws UnsupportedOperationException.
   */
  private static final Set<String> TYPE_TEMPLATE_SHORT_KEYS;

  /**
   * Forty short keys in all, four in the first group and thirty-six in the second. Adding a key
   * here makes that template available as an alternative homepage, and a duplicate add is simply
   * ignored by the set.
   */
  static
  {
    final Set<String> set = new HashSet<String>();
    set.add("experience-level-home-template");
    set.add("module-type-home-template");
    set.add("resource-type-home-template");
    set.add("topic-type-home-template");

    set.add("access-information-type-home-template");
    set.add("application-type-home-template");
    set.add("change-impact-home-template");
    set.add("change-priority-home-template");
    set.add("change-severity-home-template");
    set.add("change-status-home-template");
    set.add("change-theme-home-template");
    set.add("change-type-home-template");
    set.add("change-urgency-home-template");
    set.add("configuration-item-status-home-template");
    set.add("configuration-item-type-home-template");
    set.add("dataset-type-home-template");
    set.add("deployment-record-type-home-template");
    set.add("deployment-type-home-template");
    set.add("it-activity-type-home-template");
    set.add("it-asset-type-home-template");
    set.add("it-function-type-home-template");
    set.add("it-procedure-type-home-template");
    set.add("it-process-type-home-template");
    set.add("it-service-classification-home-template");
    set.add("it-service-classification-type-home-template");
    set.add("it-service-status-home-template");
    set.add("it-service-type-home-template");
    set.add("it-system-type-home-template");
    set.add("lifecycle-home-template");
    set.add("lifecycle-phase-home-template");
    set.add("location-type-home-template");
    set.add("process-impact-type-home-template");
    set.add("process-outcome-type-home-template");
    set.add("release-type-home-template");
    set.add("service-announcement-type-home-template");
    set.add("service-level-agreement-type-home-template");
    set.add("service-level-requirement-type-home-template");
    set.add("service-level-type-home-template");
    set.add("trigger-type-home-template");
    set.add("work-instruction-type-home-template");

    // HashSet iteration order is unspecified, so consumers of this set must not rely on the order
    // of the keys.
    TYPE_TEMPLATE_SHORT_KEYS = Collections.unmodifiableSet(set);
  }

  public PartitionContextProvider(ContextProviderSupportService support)
  {
    super(support);
  }

  @Override
  protected BlueprintContext updateBlueprintContext(BlueprintContext blueprintContext)
  {
    // The superclass entries are built first and then extended, so the three puts below land on
    // the same context object that is returned.
    final BlueprintContext updatedBlueprintContext =
        super.updateBlueprintContext(blueprintContext);
    updatedBlueprintContext.put("de.cytetix.projectdoc.documents-module-key",
        DOCUMENT_MODULE_KEY);
    // The shared set itself goes into the context, not a copy; its read-only wrapper is what keeps
    // it intact across blueprint calls.
    updatedBlueprintContext.put("de.cytetix.projectdoc.alternative-homepage-template-keys",
        TYPE_TEMPLATE_SHORT_KEYS);
    updatedBlueprintContext.put("de.cytetix.projectdoc.alternative-homepage-i18n-key",
        "projectdoc.doctype.type-home-template.name");
    return updatedBlueprintContext;
  }

}
