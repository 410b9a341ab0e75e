/*
 * Prepares the blueprint context for the partition blueprint. ProjectDocSpaceContextProvider fills
 * the context first, and then three fixed entries are added: the complete key of the module that
 * provides the documents, the set of template short keys offered as alternative homepages, and the
 * i18n key used to label those alternatives. The key set is built once in a static block and
 * shared by every call.
 */
package de.cytetix.projectdoc.vmodellxt.subspace;

import com.atlassian.confluence.plugins.createcontent.api.contextproviders.BlueprintContext;

import de.cytetix.projectdoc.atlassian.confluence.blueprint.provider.ContextProviderSupportService;
import de.cytetix.projectdoc.atlassian.confluence.blueprint.provider.ProjectDocSpaceContextProvider;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Context provider for the partition blueprint.
 */
public class PartitionContextProvider extends ProjectDocSpaceContextProvider
{
  // ********************************* Fields **********************************

  public static final String DOCUMENT_MODULE_KEY =
      "de.cytetix.atlassian.confluence.cytetix-doctype-addon-vmodellxt:de.cytetix.projectdoc.vmodellxt.subspace-vmodellxt-main-doctypehome-blueprint";

  /**
   * Short keys of the templates offered as alternative homepage templates. Each key ends in
   * -home-template, and most follow the vmodellxt-<name>-type-home-template pattern.
   */
  private static final Set<String> TYPE_TEMPLATE_SHORT_KEYS;
  /**
   * Runs once when the class is initialised, so the set is complete before any instance can call
   * updateBlueprintContext.
   */
  static
  {
    // A HashSet keeps no order, so readers of the context entry cannot rely on the order written
    // here. Adding a key that is already present is silently ignored.
    final Set<String> set = new HashSet<String>();
    set.add("experience-level-home-template");
    set.add("module-type-home-template");
    set.add("resource-type-home-template");
    set.add("topic-type-home-template");
    // Several keys contain umlauts such as ä and ü. The source must be compiled with the encoding
    // it is saved in, or these literals change and no longer equal the template keys.
    set.add("vmodellxt-abnahmeerklärung-type-home-template");
    set.add("vmodellxt-abnahmeprotokoll-type-home-template");
    set.add("vmodellxt-abnahmespezifikation-type-home-template");
    set.add("vmodellxt-altsystemanalyse-type-home-template");
    set.add("vmodellxt-ausbildungsunterlagen-type-home-template");
    set.add("vmodellxt-bearbeitungszustand-home-template");
    set.add("vmodellxt-bearbeitungszustand-type-home-template");
    set.add("vmodellxt-besprechungsdokument-type-home-template");
    set.add("vmodellxt-datenschutzkonzept-type-home-template");
    set.add("vmodellxt-ersatzteil-type-home-template");
    set.add("vmodellxt-externe-einheit-type-home-template");
    set.add("vmodellxt-externes-hw-modul-type-home-template");
    set.add("vmodellxt-externes-sw-modul-type-home-template");
    set.add("vmodellxt-hw-einheit-type-home-template");
    set.add("vmodellxt-hw-komponente-type-home-template");
    set.add("vmodellxt-hw-modul-type-home-template");
    set.add("vmodellxt-informationssicherheitskonzept-type-home-template");
    set.add("vmodellxt-instandhaltungsdokumentation-type-home-template");
    set.add("vmodellxt-instandsetzungsdokumentation-type-home-template");
    set.add("vmodellxt-kaufmännische-projektfortschrittsentscheidung-type-home-template");
    set.add("vmodellxt-kaufmännische-projektkalkulation-type-home-template");
    set.add("vmodellxt-kaufmännischer-projektstatusbericht-type-home-template");
    set.add("vmodellxt-lastenheft-type-home-template");
    set.add("vmodellxt-liefergegenstand-type-home-template");
    set.add("vmodellxt-lieferung-type-home-template");
    set.add("vmodellxt-nachweis-type-home-template");
    set.add("vmodellxt-nutzungsdokumentation-type-home-template");
    set.add("vmodellxt-pflichtenheft-type-home-template");
    set.add("vmodellxt-priorität-home-template");
    set.add("vmodellxt-priorität-type-home-template");
    set.add("vmodellxt-problembewertung-type-home-template");
    set.add("vmodellxt-problemmeldung-type-home-template");
    set.add("vmodellxt-projektabschlussbericht-type-home-template");
    set.add("vmodellxt-projektauftrag-type-home-template");
    set.add("vmodellxt-projekthandbuch-type-home-template");
    set.add("vmodellxt-projektplan-type-home-template");
    set.add("vmodellxt-projektstatusbericht-type-home-template");
    set.add("vmodellxt-projekttagebuch-type-home-template");
    set.add("vmodellxt-projektvorschlag-type-home-template");
    set.add("vmodellxt-prüfergebnis-home-template");
    set.add("vmodellxt-prüfergebnis-type-home-template");
    set.add("vmodellxt-prüfprotokoll-systemelement-type-home-template");
    set.add("vmodellxt-prüfprotokoll-type-home-template");
    set.add("vmodellxt-prüfprozedur-systemelement-type-home-template");
    set.add("vmodellxt-prüfspezifikation-systemelement-type-home-template");
    set.add("vmodellxt-prüfspezifikation-type-home-template");
    set.add("vmodellxt-prüfung-type-home-template");
    set.add("vmodellxt-qs-bericht-type-home-template");
    set.add("vmodellxt-qs-handbuch-type-home-template");
    set.add("vmodellxt-schweregrad-home-template");
    set.add("vmodellxt-schweregrad-type-home-template");
    set.add("vmodellxt-segment-type-home-template");
    set.add("vmodellxt-sicherheitsanalyse-type-home-template");
    set.add("vmodellxt-sw-einheit-type-home-template");
    set.add("vmodellxt-sw-komponente-type-home-template");
    set.add("vmodellxt-sw-modul-type-home-template");
    set.add("vmodellxt-system-type-home-template");
    set.add("vmodellxt-vertrag-type-home-template");
    set.add("vmodellxt-änderung-type-home-template");
    set.add("vmodellxt-änderungsantrag-type-home-template");
    set.add("vmodellxt-änderungsbewertung-type-home-template");
    set.add("vmodellxt-änderungsentscheidung-type-home-template");
    // Only the unmodifiable view is kept, so the shared set cannot change. Any add or remove on
    // it, including by code that reads it from the context, throws UnsupportedOperationException.
    TYPE_TEMPLATE_SHORT_KEYS = Collections.unmodifiableSet(set);
  }

  // ****************************** Initializer ********************************

  public PartitionContextProvider(final ContextProviderSupportService support)
  {
    super(support);
  }

  // ******************************** Methods **********************************

  @Override
  protected BlueprintContext updateBlueprintContext(
      final BlueprintContext blueprintContext)
  {
    // The parent builds its context first, so the three puts below replace any entries it may have
    // set under the same keys.
    final BlueprintContext updatedBlueprintContext =
        super.updateBlueprintContext(blueprintContext);
    // The constant is a complete module key: the text before the colon is the plugin key and the
    // text after it is the blueprint module key, in Atlassian's pluginKey:moduleKey form.
    updatedBlueprintContext.put("de.cytetix.projectdoc.documents-module-key",
        DOCUMENT_MODULE_KEY);
    // The same static set instance is stored for every blueprint created.
    updatedBlueprintContext.put(
        "de.cytetix.projectdoc.alternative-homepage-template-keys",
        TYPE_TEMPLATE_SHORT_KEYS);
    // The value is an i18n message key, not display text, so it must be resolved through a message
    // bundle before it is shown.
    updatedBlueprintContext.put(
        "de.cytetix.projectdoc.alternative-homepage-i18n-key",
        "projectdoc.doctype.type-home-template.name");
    return updatedBlueprintContext;
  }
}
