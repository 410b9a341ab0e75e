/*
 * Holds what is known about one doctype: its name, module key and blueprint flag,
 * insertion-ordered maps of metadata, properties and sections, and a wizard. Equality, hash code
 * and ordering use only the name, so two instances with the same name but different contents are
 * equal. Static helpers build i18n key strings from a doctype name.
 */
package de.cytetix.projectdoc.atlassian.confluence.doctypes.templates;

import com.atlassian.plugin.ModuleCompleteKey;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class ProjectdocDoctype
    implements Serializable, Comparable<ProjectdocDoctype>
{
  private static final long serialVersionUID = 2L;

  private String name;

  private String moduleKey;

  /**
   * True through the public two-argument constructor, false for on-demand doctypes and for the
   * no-argument constructor.
   */
  private boolean backedByBlueprint;

  /**
   * LinkedHashMap keeps insertion order, so iteration and toString follow the order in which
   * entries were added.
   */
  private final Map<String, String> doctypeMetadata =
      new LinkedHashMap<String, String>();

  private final Map<String, DoctypeProperty> properties =
      new LinkedHashMap<String, DoctypeProperty>();

  private final Map<String, DoctypeSection> sections =
      new LinkedHashMap<String, DoctypeSection>();

  private final DoctypeWizard wizard = new DoctypeWizard();

  /**
   * Leaves name and module key null until the setters are called.
   */
  public ProjectdocDoctype()
  {
  }

  public ProjectdocDoctype(final String name, final String moduleKey)
  {
    this(name, moduleKey, true);
  }

  private ProjectdocDoctype(final String name, final String moduleKey,
      final boolean backedByBlueprint)
  {
    this.name = name;
    this.moduleKey = moduleKey;
    this.backedByBlueprint = backedByBlueprint;
  }

  /**
   * For "faq" the module key becomes
   * "de.cytetix.confluence.projectdoc.artificial-created-on-demand:faq-template", and the doctype
   * is marked as not backed by a blueprint.
   */
  public static ProjectdocDoctype createOnDemandDoctype(
      final String doctypeName)
  {
    return new ProjectdocDoctype(doctypeName,
        "de.cytetix.confluence.projectdoc.artificial-created-on-demand:"
            + doctypeName + "-template",
        false);
  }

  public String getName()
  {
    return name;
  }

  public void setName(final String name)
  {
    this.name = name;
  }

  public String getModuleKey()
  {
    return moduleKey;
  }

  /**
   * The module key must be in the "plugin-key:module-key" form that ModuleCompleteKey accepts.
   */
  public ModuleCompleteKey createDoctypeModuleCompleteKey()
  {
    final ModuleCompleteKey moduleCompleteKey =
        new ModuleCompleteKey(getModuleKey());
    return moduleCompleteKey;
  }

  public void setModuleKey(final String moduleKey)
  {
    this.moduleKey = moduleKey;
  }

  /**
   * The getters return the live maps, so changes made by callers change this doctype.
   */
  public Map<String, String> getDoctypeMetadata()
  {
    return doctypeMetadata;
  }

  public Map<String, DoctypeProperty> getProperties()
  {
    return properties;
  }

  public Map<String, DoctypeSection> getSections()
  {
    return sections;
  }

  public boolean isBackedByBlueprint()
  {
    return backedByBlueprint;
  }

  /**
   * Properties are keyed by property name, and the previous holder of that name is returned, or
   * null if there was none.
   */
  public DoctypeProperty add(DoctypeProperty property)
  {
    final String propertyName = property.getName();
    final DoctypeProperty existingProperty =
        properties.put(propertyName, property);
    return existingProperty;
  }

  /**
   * Sections are keyed by title, not by key.
   */
  public DoctypeSection add(final DoctypeSection section)
  {
    final String sectionTitle = section.getTitle();
    final DoctypeSection existingSection = sections.put(sectionTitle, section);

    return existingSection;
  }

  public DoctypeProperty get(String propertyName)
  {
    final DoctypeProperty property = properties.get(propertyName);
    return property;
  }

  /**
   * For "faq" these give "projectdoc.doctype.faq.home", "projectdoc.content.faq.index.all.title"
   * and "projectdoc.faq.template.title".
   */
  public static String getHomePageTitleKey(final String doctypeName)
  {
    return "projectdoc.doctype." + doctypeName + ".home";
  }

  public static String getIndexPageTitleKey(final String doctypeName)
  {
    return "projectdoc.content." + doctypeName + ".index.all.title";
  }

  public static String getDoctypeName(String doctype)
  {
    return "projectdoc." + doctype + ".template.title";
  }

  public void setDoctypeMetadata(final String name, final String value)
  {
    doctypeMetadata.put(name, value);
  }

  public String getMetadata(final String name)
  {
    return doctypeMetadata.get(name);
  }

  /**
   * True when metadata, properties and sections are all empty; the wizard is not taken into
   * account.
   */
  public boolean isProbablyNotADoctype()
  {
    return doctypeMetadata.isEmpty() && properties.isEmpty()
        && sections.isEmpty();
  }

  public DoctypeWizard getWizard()
  {
    return wizard;
  }

  public void addWizardParameter(final DoctypeWizard.Parameter parameter)
  {
    wizard.addParameter(parameter);
  }

  @Override
  public boolean equals(final Object o)
  {
    if (this == o)
    {
      return true;
    }
    if (o == null || getClass() != o.getClass())
    {
      return false;
    }
    final ProjectdocDoctype that = (ProjectdocDoctype) o;
    return name.equals(that.name);
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(name);
  }

  @Override
  public int compareTo(final ProjectdocDoctype o)
  {
    // Natural order is String.compareTo on the name, so it is case-sensitive.
    return name.compareTo(o.name);
  }

  @Override
  public String toString()
  {
    final StringBuilder buffer = new StringBuilder(512);
    // The text lists the name, module key, metadata and properties, but not sections or the
    // wizard.
    buffer.append("Doctype: ").append(name).append(", Module: " + moduleKey);

    for (final Map.Entry<String, String> metadata : doctypeMetadata.entrySet())
    {
      buffer
          .append("\n  Doctype Metadata: ").append(metadata.getKey()).append('=')
          .append(metadata.getValue());
    }

    for (final DoctypeProperty property : properties.values())
    {
      buffer.append("\n  Property: ").append(property);
    }
    return buffer.toString();
  }
}
