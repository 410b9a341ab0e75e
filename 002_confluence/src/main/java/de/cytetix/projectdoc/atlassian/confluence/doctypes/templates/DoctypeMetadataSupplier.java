/*
 * Fills a ProjectdocDoctype from an XML resource named after the doctype, read through the
 * plugin's class loader. In turn it reads metadata entries, properties, sections, and the wizard's
 * template and parameters, translating keys through the I18NBean. Instances are obtained through
 * create, which runs init after construction. One supplier can fill many doctypes, because each
 * call reads only the doctype passed in.
 */
package de.cytetix.projectdoc.atlassian.confluence.doctypes.templates;

import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.plugin.Plugin;

import de.cytetix.projectdoc.atlassian.confluence.tools.jsoup.JSoupConfigurator;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads the property metadata from an XML file in the plugin jar.
 */
class DoctypeMetadataSupplier
{
  // --- members --------------------------------------------------------------

  private static final Logger LOG =
      LoggerFactory.getLogger(DoctypeMetadataSupplier.class);

  private final Plugin plugin;

  private final I18NBean i18n;

  // --- constructors ---------------------------------------------------------

  private DoctypeMetadataSupplier(final Plugin plugin, final I18NBean i18n)
  {
    this.plugin = plugin;
    this.i18n = i18n;
  }

  // --- business -------------------------------------------------------------

  public static DoctypeMetadataSupplier create(final Plugin plugin,
      final I18NBean i18n)
  {
    final DoctypeMetadataSupplier instance =
        new DoctypeMetadataSupplier(plugin, i18n);
    instance.init();
    return instance;
  }

  private void init()
  {
    // nothing to do
  }

  /**
   * Returns true once the resource has been read and applied, and false when it is missing or
   * reading fails. For doctype "faq" the resource path is "/projectdoc/doctype-metadata/faq.xml".
   */
  public boolean providePropertiesAndSectionTo(final ProjectdocDoctype doctype)
  {
    final String doctypeId = doctype.getName();

    final ClassLoader loader = plugin.getClassLoader();
    // Try-with-resources closes the stream on every path, including the early return for a missing
    // resource.
    try (final InputStream in =
        loader.getResourceAsStream("/projectdoc/doctype-metadata/" + doctypeId
            + ".xml"))
    {
      // A missing resource is not logged; it just tells the caller that no metadata exists for
      // this doctype.
      if (in == null)
      {
        return false;
      }
      final String content =
          IOUtils.toString(in, StandardCharsets.UTF_8);

      final Document document = Jsoup.parse(content);

      JSoupConfigurator.configureXmlParsing(document);

      // Only the first metadata element is read; its property children become metadata entries.
      final Element metadataElement =
          document.getElementsByTag("metadata").first();
      if (metadataElement != null)
      {
        final Elements metadataSet =
            metadataElement.getElementsByTag("property");
        for (final Element propertyElement : metadataSet)
        {
          // Entries are stored under the translated name, not the key, and a later entry with the
          // same translated name overwrites an earlier one.
          final String properyKey = propertyElement.attr("key");
          final String propertyName = i18n.getText(properyKey);
          final String value = propertyElement.text();
          doctype.setDoctypeMetadata(propertyName, value);
        }
      }

      final Element propertiesElement =
          document.getElementsByTag("properties").first();
      if (propertiesElement != null)
      {
        final Elements propertySet =
            propertiesElement.getElementsByTag("property");
        for (final Element propertyElement : propertySet)
        {
          final String properyKey = propertyElement.attr("key");
          final String propertyName = i18n.getText(properyKey);
          // The referenced doctype comes from the first value child; see calcDoctypeRef.
          final String doctypeRef = calcDoctypeRef(propertyElement);

          final DoctypeProperty property =
              new DoctypeProperty(properyKey, propertyName, doctypeRef);
          // A property already held under the same name is replaced, because the doctype stores
          // properties in a map.
          doctype.add(property);
        }
      }

      // Sections are collected from the whole document, not from a parent element. They are keyed
      // by translated title, so two keys that translate to the same title keep only the last.
      final Elements sectionSet = document.getElementsByTag("section");
      for (final Element sectionElement : sectionSet)
      {
        final String sectionKey = sectionElement.attr("key");
        final String sectionTitle = i18n.getText(sectionKey);

        final DoctypeSection section =
            new DoctypeSection(sectionKey, sectionTitle);
        doctype.add(section);
      }

      // Only the first wizard element is used. The template is overwritten only when non-blank,
      // while every parameter is added.
      final List<Element> wizardElements = document.getElementsByTag("wizard");
      if (!wizardElements.isEmpty())
      {
        final DoctypeWizard wizard = doctype.getWizard();
        final Element wizardElement = wizardElements.get(0);
        final String template = wizardElement.attr("template");
        if (StringUtils.isNotBlank(template))
        {
          wizard.setTemplate(template);
        }

        final Elements parameterSet =
            wizardElement.getElementsByTag("parameter");
        for (final Element parameter : parameterSet)
        {
          final String name = parameter.attr("name");
          final String value = parameter.text();
          wizard.addParameter(name, value);
        }
      }

      return true;
    }
    catch (final IOException e)
    {
      // Only the exception message is logged, and the method then returns false.
      if (LOG.isWarnEnabled())
      {
        LOG.warn("Cannot load doctype properties for '{}': {}", doctypeId,
            e.getMessage());
      }
    }
    return false;
  }

  private String calcDoctypeRef(final Element propertyElement)
  {
    // Returns null when there is no value child. jsoup's attr returns an empty string when the
    // value has no refDoctype attribute.
    final Elements valueElements = propertyElement.getElementsByTag("value");
    final Element valueElement = valueElements.first();
    if (valueElement != null)
    {
      final String doctypeRef = valueElement.attr("refDoctype");
      return doctypeRef;
    }
    return null;
  }
}
