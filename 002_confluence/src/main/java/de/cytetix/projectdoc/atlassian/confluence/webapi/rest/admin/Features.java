/*
 * Holds the feature toggles and their group and macro lists as a bean that JAXB maps field by
 * field, each under the external key from its FEATURE_ constant. Beside the per-instance values,
 * it keeps two unmodifiable static maps of built-in defaults, one for flags and one for strings.
 * Callers look these up by the same constant keys through getDefaultAsBoolean, getDefaultAsString
 * or isActivated. The instance fields and the default maps are separate: a null field does not
 * fall back to a default here, so whoever reads a bean has to consult the static lookups.
 */
package de.cytetix.projectdoc.atlassian.confluence.webapi.rest.admin;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A resource bean to administer the features and their defaults.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public final class Features
{
  /**
   * Returns null, not false, when the element was absent from the bound input or was never set,
   * because the field is a Boolean wrapper.
   */
  public Boolean getUseAutocomplete()
  {
    return useAutocomplete;
  }


  public void setUseAutocomplete(Boolean useAutocomplete)
  {
    this.useAutocomplete = useAutocomplete;
  }

  // ---

  public Boolean getUseAutocompleteMacroParameterPanel()
  {
    return useAutocompleteMacroParameterPanel;
  }


  /**
   * Stores the value as given, so null clears the flag back to the unset state rather than to
   * false.
   */
  public void setUseAutocompleteMacroParameterPanel(final Boolean value)
  {
    this.useAutocompleteMacroParameterPanel = value;
  }

  // ---

  public Boolean getForceAdHocTaxonomies()
  {
    return forceAdHocTaxonomies;
  }


  public void setForceAdHocTaxonomies(final Boolean value)
  {
    this.forceAdHocTaxonomies = value;
  }

  // ---

  public Boolean getUseSectionExpander()
  {
    return useSectionExpander;
  }


  public void setUseSectionExpander(Boolean useSectionExpander)
  {
    this.useSectionExpander = useSectionExpander;
  }

  // ---

  public String getSectionExpanderGroups()
  {
    // Returns the raw text as bound, with no splitting or trimming of the list it holds.
    return sectionExpanderGroups;
  }


  public void setSectionExpanderGroups(String sectionExpanderGroups)
  {
    this.sectionExpanderGroups = sectionExpanderGroups;
  }

  // ---

  public String getSectionExpanderMacros()
  {
    return sectionExpanderMacros;
  }


  public void setSectionExpanderMacros(String sectionExpanderMacros)
  {
    this.sectionExpanderMacros = sectionExpanderMacros;
  }

  // ---

  public Boolean getUseSectionNavigation()
  {
    return useSectionNavigation;
  }


  public void setUseSectionNavigation(Boolean useSectionNavigation)
  {
    this.useSectionNavigation = useSectionNavigation;
  }

  // ---

  public String getSectionNavigationGroups()
  {
    return sectionNavigationGroups;
  }


  public void setSectionNavigationGroups(String sectionNavigationGroups)
  {
    this.sectionNavigationGroups = sectionNavigationGroups;
  }

  // ---

  public Boolean getUseEditorDynamicContent()
  {
    return useEditorDynamicContent;
  }


  public void setUseEditorDynamicContent(Boolean useEditorDynamicContent)
  {
    this.useEditorDynamicContent = useEditorDynamicContent;
  }

  // ---

  public String getEditorDynamicContentGroups()
  {
    return editorDynamicContentGroups;
  }


  public void setEditorDynamicContentGroups(String editorDynamicContentGroups)
  {
    this.editorDynamicContentGroups = editorDynamicContentGroups;
  }

  // ---

  public String getEditorDynamicContentMacros()
  {
    return editorDynamicContentMacros;
  }


  public void setEditorDynamicContentMacros(String editorDynamicContentMacros)
  {
    this.editorDynamicContentMacros = editorDynamicContentMacros;
  }

  // ---

  public Boolean getEditorDynamicContentShowMacro()
  {
    return editorDynamicContentShowMacro;
  }


  /**
   * Null is accepted and kept as null, like every other setter in this bean.
   */
  public void setEditorDynamicContentShowMacro(
      Boolean editorDynamicContentShowMacro)
  {
    this.editorDynamicContentShowMacro = editorDynamicContentShowMacro;
  }

  // ---

  public Boolean getEditorDynamicContentShowContent()
  {
    return editorDynamicContentShowContent;
  }


  public void setEditorDynamicContentShowContent(
      Boolean editorDynamicContentShowContent)
  {
    this.editorDynamicContentShowContent = editorDynamicContentShowContent;
  }

  // ---

  public Boolean getUseSectionCollapse()
  {
    return useSectionCollapse;
  }


  public void setUseSectionCollapse(Boolean useSectionCollapse)
  {
    this.useSectionCollapse = useSectionCollapse;
  }

  // ---

  public String getSectionCollapseGroups()
  {
    return sectionCollapseGroups;
  }


  public void setSectionCollapseGroups(String sectionCollapseGroups)
  {
    this.sectionCollapseGroups = sectionCollapseGroups;
  }

  // ---

  public Boolean getUseVerboseClientLogging()
  {
    return useVerboseClientLogging;
  }


  public void setUseVerboseClientLogging(Boolean useVerboseClientLogging)
  {
    this.useVerboseClientLogging = useVerboseClientLogging;
  }

  // ---

  public String getVerboseClientLoggingGroups()
  {
    return verboseClientLoggingGroups;
  }


  public void setVerboseClientLoggingGroups(String verboseClientLoggingGroups)
  {
    this.verboseClientLoggingGroups = verboseClientLoggingGroups;
  }

  // ---

  public String getClientLoggingModules()
  {
    return clientLoggingModules;
  }


  public void setClientLoggingModules(String clientLoggingModules)
  {
    this.clientLoggingModules = clientLoggingModules;
  }

  // ********************************** Fields **********************************

  private static final Map<String, Boolean> featureDefaultsForBooleanValues =
      createBooleanDefaults();

  /**
   * Both default maps are built during static initialisation before the FEATURE_ fields appear in
   * the text. This works because those fields are compile-time string constants, which are
   * inlined; a key computed at runtime instead would still be null when the builders run.
   */
  private static final Map<String, String> featureDefaultsForStringValues =
      createStringDefaults();

  /**
   * Serves both as the external element name and as the key into the default maps, so changing the
   * text changes the wire format and the default lookup together.
   */
  public static final String FEATURE_AUTOCOMPLETE = "use-autocomplete";

  /**
   * With field access, this annotation alone decides the element name; the getter and setter play
   * no part in binding.
   */
  @XmlElement(name = FEATURE_AUTOCOMPLETE)
  private Boolean useAutocomplete;

  public static final String FEATURE_AUTOCOMPLETE_MACRO_PARAMETER_PANEL =
      "use-autocomplete-macro-parameter-panel";

  @XmlElement(name = FEATURE_AUTOCOMPLETE_MACRO_PARAMETER_PANEL)
  private Boolean useAutocompleteMacroParameterPanel;

  public static final String FEATURE_FORCE_AD_HOC_TAXONOMIES =
      "force-ad-hoc-taxonomies";

  @XmlElement(name = FEATURE_FORCE_AD_HOC_TAXONOMIES)
  private Boolean forceAdHocTaxonomies;

  public static final String FEATURE_SECTION_EXPANDER = "use-section-expander";

  @XmlElement(name = FEATURE_SECTION_EXPANDER)
  private Boolean useSectionExpander;

  public static final String FEATURE_SECTION_EXPANDER_GROUPS =
      "section-expander-groups";

  @XmlElement(name = FEATURE_SECTION_EXPANDER_GROUPS)
  private String sectionExpanderGroups;

  public static final String FEATURE_SECTION_EXPANDER_MACROS =
      "section-expander-macros";

  @XmlElement(name = FEATURE_SECTION_EXPANDER_MACROS)
  private String sectionExpanderMacros;

  public static final String FEATURE_SECTION_NAVIGATION =
      "use-section-navigation";

  @XmlElement(name = FEATURE_SECTION_NAVIGATION)
  private Boolean useSectionNavigation;

  public static final String FEATURE_SECTION_NAVIGATION_GROUPS =
      "section-navigation-groups";

  @XmlElement(name = FEATURE_SECTION_NAVIGATION_GROUPS)
  private String sectionNavigationGroups;

  public static final String FEATURE_EDITOR_DYNAMIC_CONTENT =
      "use-editor-dynamic-content";

  @XmlElement(name = FEATURE_EDITOR_DYNAMIC_CONTENT)
  private Boolean useEditorDynamicContent;

  public static final String FEATURE_EDITOR_DYNAMIC_CONTENT_GROUPS =
      "editor-dynamic-content-groups";

  @XmlElement(name = FEATURE_EDITOR_DYNAMIC_CONTENT_GROUPS)
  private String editorDynamicContentGroups;

  public static final String FEATURE_EDITOR_DYNAMIC_CONTENT_MACROS =
      "editor-dynamic-content-macros";

  @XmlElement(name = FEATURE_EDITOR_DYNAMIC_CONTENT_MACROS)
  private String editorDynamicContentMacros;

  public static final String FEATURE_EDITOR_DYNAMIC_CONTENT_SHOW_MACRO =
      "editor-dynamic-content-show-macro";

  @XmlElement(name = FEATURE_EDITOR_DYNAMIC_CONTENT_SHOW_MACRO)
  private Boolean editorDynamicContentShowMacro;

  public static final String FEATURE_EDITOR_DYNAMIC_CONTENT_SHOW_CONTENT =
      "editor-dynamic-content-show-content";

  @XmlElement(name = FEATURE_EDITOR_DYNAMIC_CONTENT_SHOW_CONTENT)
  private Boolean editorDynamicContentShowContent;

  public static final String FEATURE_SECTION_COLLAPSE =
      "use-section-collapse";

  @XmlElement(name = FEATURE_SECTION_COLLAPSE)
  private Boolean useSectionCollapse;

  public static final String FEATURE_SECTION_COLLAPSE_GROUPS =
      "section-collapse-groups";

  @XmlElement(name = FEATURE_SECTION_COLLAPSE_GROUPS)
  private String sectionCollapseGroups;

  public static final String FEATURE_VERBOSE_CLIENT_LOGGING =
      "use-verbose-client-logging";

  @XmlElement(name = FEATURE_VERBOSE_CLIENT_LOGGING)
  private Boolean useVerboseClientLogging;

  public static final String FEATURE_VERBOSE_CLIENT_LOGGING_GROUPS =
      "verbose-client-logging-groups";

  @XmlElement(name = FEATURE_VERBOSE_CLIENT_LOGGING_GROUPS)
  private String verboseClientLoggingGroups;

  /**
   * The external key is "verbose-client-logging-modules", which does not match the field name;
   * clients must send that exact key.
   */
  public static final String FEATURE_CLIENT_LOGGING_MODULES =
      "verbose-client-logging-modules";

  @XmlElement(name = FEATURE_CLIENT_LOGGING_MODULES)
  private String clientLoggingModules;

  // ********************************* Methods **********************************

  private static Map<String, Boolean> createBooleanDefaults()
  {
    // Every flag key with a built-in default goes into this map, and none of the string-valued
    // keys do.
    final Map<String, Boolean> map = new HashMap<>();

    // Autocomplete starts enabled, as do the parameter panel, the section expander, section
    // collapse and both dynamic-content display flags.
    map.put(FEATURE_AUTOCOMPLETE, Boolean.TRUE);
    map.put(FEATURE_AUTOCOMPLETE_MACRO_PARAMETER_PANEL, Boolean.TRUE);
    map.put(FEATURE_FORCE_AD_HOC_TAXONOMIES, Boolean.FALSE);
    map.put(FEATURE_SECTION_EXPANDER, Boolean.TRUE);
    map.put(FEATURE_SECTION_NAVIGATION, Boolean.FALSE);
    map.put(FEATURE_EDITOR_DYNAMIC_CONTENT, Boolean.FALSE);
    map.put(FEATURE_EDITOR_DYNAMIC_CONTENT_SHOW_MACRO, Boolean.TRUE);
    map.put(FEATURE_EDITOR_DYNAMIC_CONTENT_SHOW_CONTENT, Boolean.TRUE);
    map.put(FEATURE_VERBOSE_CLIENT_LOGGING, Boolean.FALSE);
    map.put(FEATURE_SECTION_COLLAPSE, Boolean.TRUE);

    // The map is wrapped as unmodifiable, so a put through any reference obtained later throws
    // instead of changing the shared defaults.
    return Collections.unmodifiableMap(map);
  }

  /**
   * Returns null for an unknown name and for a string-valued key such as
   * "section-expander-groups", because neither has an entry in the flag map.
   */
  @Nullable
  public static Boolean getDefaultAsBoolean(final String featureName)
  {
    return featureDefaultsForBooleanValues.get(featureName);
  }

  /**
   * Reduces the nullable default to a primitive. For example, "use-section-expander" yields true
   * and "use-section-navigation" yields false. An unknown name, or "section-expander-groups",
   * finds no entry and also yields false. Only the built-in defaults are read, never the instance
   * fields.
   */
  public static boolean isActivated(final String featureName)
  {
    final Boolean value = getDefaultAsBoolean(featureName);
    return value != null ? value.booleanValue() : false;
  }

  // ---

  private static Map<String, String> createStringDefaults()
  {
    // Each string-valued key gets an entry, so a lookup with any of them returns a string and
    // never null.
    final Map<String, String> map = new HashMap<>();

    // An empty string here is a present but empty default, which getDefaultAsString tells apart
    // from the null it returns for an unknown key.
    map.put(FEATURE_SECTION_EXPANDER_GROUPS, "");
    // Macro lists are comma-plus-space separated names; consumers must split and trim them
    // themselves.
    map.put(FEATURE_SECTION_EXPANDER_MACROS,
        "projectdoc-properties-marker, projectdoc-section, projectdoc-content-marker");

    map.put(FEATURE_SECTION_NAVIGATION_GROUPS, "");

    map.put(FEATURE_EDITOR_DYNAMIC_CONTENT_GROUPS, "");
    map.put(FEATURE_EDITOR_DYNAMIC_CONTENT_MACROS,
        "projectdoc-transclusion-macro, projectdoc-transclude-documents-macro, "
            + "projectdoc-tour-by-property-macro, "
            + "projectdoc-display-table, projectdoc-display-list");

    // Section collapse is the only group list whose default is non-empty.
    map.put(FEATURE_SECTION_COLLAPSE_GROUPS, "confluence-users");

    map.put(FEATURE_VERBOSE_CLIENT_LOGGING_GROUPS, "");
    map.put(FEATURE_CLIENT_LOGGING_MODULES, "");

    // Unmodifiable for the same reason as the flag map: the defaults are shared across all
    // instances and threads.
    return Collections.unmodifiableMap(map);
  }

  @Nullable
  public static String getDefaultAsString(final String featureName)
  {
    // Returns null for an unknown name and for any flag key such as "use-autocomplete", since flag
    // keys are absent from this map.
    return featureDefaultsForStringValues.get(featureName);
  }
}
