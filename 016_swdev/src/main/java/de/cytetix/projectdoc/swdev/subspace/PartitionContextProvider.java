/*
 * Adjusts the blueprint context built by the inherited space context provider so that a
 * partitioned documentation space uses its own document module. The superclass fills the context
 * first, and the override then writes three entries over it: the module key constant, a fixed set
 * of type home template short keys, and a message key for their display name. The template set is
 * built once at class load and shared read-only by every instance.
 */
package de.cytetix.projectdoc.swdev.subspace;

import com.atlassian.confluence.plugins.createcontent.api.contextproviders.BlueprintContext;

import de.cytetix.projectdoc.atlassian.confluence.blueprint.provider.ContextProviderSupportService;
import de.cytetix.projectdoc.atlassian.confluence.blueprint.provider.ProjectDocSpaceContextProvider;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Enables the partitioning of a documentation spaces.
 * <p>
 * The behavior is already implemented. We override the documents for the
 * dynamic menu to connect to the new document module key. All other aspects of
 * the menu remain the same.
 * </p>
 */
public class PartitionContextProvider extends ProjectDocSpaceContextProvider
{
    // ********************************* Constants *******************************

    public static final String DOCUMENT_MODULE_KEY = "de.cytetix.atlassian.confluence.cytetix-projectdoc-confluence-space-swdev:de.cytetix.projectdoc.swdev.subspace-swdev-main-doctypehome-blueprint";

    /**
     * Short keys of the templates offered as alternative homepages. The set is wrapped as
     * unmodifiable because this one instance is placed into every blueprint context.
     */
    private static final Set<String> TYPE_TEMPLATE_SHORT_KEYS;
    static
    {
        // A HashSet keeps no insertion order, so consumers must not rely on the order listed here.
        // A duplicate key added below would be ignored without error.
        final Set<String> set = new HashSet<String>();
        set.add("experience-level-home-template");
        set.add("module-type-home-template");
        set.add("resource-type-home-template");
        set.add("topic-type-home-template");
        set.add("architecture-alternative-type-home-template");
        set.add("architecture-aspect-type-home-template");
        set.add("architecture-decision-type-home-template");
        set.add("artifact-type-home-template");
        set.add("blackbox-type-home-template");
        set.add("code-type-home-template");
        set.add("component-type-home-template");
        set.add("datatype-type-home-template");
        set.add("environment-type-home-template");
        set.add("feature-type-home-template");
        set.add("interface-type-home-template");
        set.add("node-type-home-template");
        set.add("out-item-type-home-template");
        set.add("project-constraint-type-home-template");
        set.add("project-vision-type-home-template");
        set.add("property-type-home-template");
        set.add("quality-scenario-type-home-template");
        set.add("quality-target-type-home-template");
        set.add("quality-type-home-template");
        set.add("requirement-type-home-template");
        set.add("technical-debt-type-home-template");
        set.add("test-case-type-home-template");
        set.add("test-charter-type-home-template");
        set.add("test-data-type-home-template");
        set.add("test-report-type-home-template");
        set.add("test-session-type-home-template");
        set.add("use-case-type-home-template");
        set.add("user-character-type-home-template");
        set.add("view-type-home-template");
        set.add("whitebox-type-home-template");
        // Only the unmodifiable view escapes this block, and the local set goes out of scope, so
        // the contents are fixed after class initialization.
        TYPE_TEMPLATE_SHORT_KEYS = Collections.unmodifiableSet(set);
    }

    // ***************************** Initialization ******************************

    /**
     * Initialize the blueprint for the space.
     *
     * @param support common support service for the context provider.
     */
    public PartitionContextProvider(final ContextProviderSupportService support)
    {
        // The support service is handed to the superclass, which does all remaining context work.
        super(support);
    }

    // ***************************** Inheritance ******************************

    @Override
    protected BlueprintContext updateBlueprintContext(BlueprintContext blueprintContext)
    {
        // The superclass runs first so that the puts below replace any values it stored under the
        // same keys, instead of being overwritten by them.
        final BlueprintContext updatedBlueprintContext = super
                .updateBlueprintContext(blueprintContext);

        // everything is already implemented. we just need to react the right
        // module and the templates for this document type.
        updatedBlueprintContext.put("de.cytetix.projectdoc.documents-module-key",
                DOCUMENT_MODULE_KEY);
        // Every context receives the same shared set, so any attempt to change it through the
        // context throws UnsupportedOperationException.
        updatedBlueprintContext.put("de.cytetix.projectdoc.alternative-homepage-template-keys",
                TYPE_TEMPLATE_SHORT_KEYS);
        // This is a message key rather than display text, naming the group of alternative homepage
        // templates.
        updatedBlueprintContext.put("de.cytetix.projectdoc.alternative-homepage-i18n-key",
                "projectdoc.doctype.type-home-template.name");

        // The object returned is the one produced by the superclass, with the three entries set on
        // it. No copy is made here.
        return updatedBlueprintContext;
    }
}
