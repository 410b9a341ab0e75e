/*
 * Collects the materializer declarations for one doctype from two sources and indexes them by the
 * property they fill. The space property named 'projectdoc-materialize-' plus the doctype is
 * rendered with the FragmentRenderer first. Then the doctype metadata 'projectdoc-materialize' is
 * translated segment by segment. Both values are comma-separated lists of 'Property->Path'
 * entries. Space entries are added before doctype entries, so for each property the space-defined
 * ones come first in the returned list.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.properties;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceProperty;
import de.cytetix.projectdoc.atlassian.confluence.doctypes.templates.ProjectdocDoctype;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.FragmentRenderer;
import de.cytetix.projectdoc.atlassian.confluence.document.Utils;
import de.cytetix.projectdoc.atlassian.confluence.query.SelectedProperty;

import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.collections4.MultiValuedMap;
import org.apache.commons.collections4.multimap.ArrayListValuedHashMap;
import org.apache.commons.lang3.StringUtils;

/**
 * Provides materializers that are set globally via the space admin console or
 * in the doctype definitions. Note that this is in contrast to the local
 * materialize parameter to the properties macro.
 */
public final class GlobalMaterializers
{
  /**
   * Maps the first segment of each materializer to its parsed deep links; one property can have
   * several.
   */
  private final ArrayListValuedHashMap<String, SelectedProperty> properties;

  private GlobalMaterializers(
      final ArrayListValuedHashMap<String, SelectedProperty> properties)
  {
    this.properties = properties;
  }

  public static GlobalMaterializers create(
      @Nullable final SpaceAdminConsole console, final String doctype,
      @Nullable final ProjectdocDoctype doctypeInstance,
      final String nameName, final ConversionContext conversionContext,
      final I18NBean i18n, final FragmentRenderer renderer)
  {
    final ArrayListValuedHashMap<String, SelectedProperty> properties =
        new ArrayListValuedHashMap<>();

    if (console != null)
    {
      final SpaceProperty materializerProperty =
          console.getProperty("projectdoc-materialize-" + doctype);
      if (materializerProperty != null)
      {
        final DocumentProperty materializerIntermediate =
            materializerProperty.getProperty();
        if (materializerIntermediate != null)
        {
          // Rendering must come first, because this call sets the rendered value that the next
          // line reads.
          materializerIntermediate.renderAndSet(conversionContext, renderer);
          final String materializerValue =
              materializerIntermediate.getNormalizedRenderedValue();
          addMaterializers(properties, nameName, materializerValue);
        }
      }
    }

    if (doctypeInstance != null)
    {
      final String materializerPrototype =
          doctypeInstance.getMetadata("projectdoc-materialize");
      final String materializerValue =
          translate(i18n, materializerPrototype);
      addMaterializers(properties, nameName, materializerValue);
    }

    return new GlobalMaterializers(properties);
  }

  /**
   * Treats each '->' segment as an i18n key, e.g. 'a.owner->a.name' becomes the text for
   * 'a.owner', then '->', then the text for 'a.name'. The trailing arrow is cut by shortening the
   * buffer by two characters. Blank or null input is returned unchanged, and so is input like '->'
   * that splits into no segments.
   */
  private static String translate(final I18NBean i18n,
      final String materializerPrototype)
  {
    if (StringUtils.isNotBlank(materializerPrototype))
    {
      final StringBuilder buffer = new StringBuilder(materializerPrototype.length());
      for (final String key : materializerPrototype.split("->"))
      {
        final String translation = i18n.getText(key);
        buffer.append(translation).append("->");
      }
      if (buffer.length() > 0)
      {
        buffer.setLength(buffer.length() - 2);
        return buffer.toString();
      }
    }
    return materializerPrototype;
  }

  /**
   * Skips entries that have nothing after their first arrow. 'Owner->Name' is filed under 'Owner'
   * with the whole string as deep link, while 'Owner->' and 'Owner' are dropped. Unicode arrows
   * are turned into '->' before the check.
   */
  private static void addMaterializers(
      final MultiValuedMap<String, SelectedProperty> properties,
      final String nameName, final String materializerValues)
  {
    if (StringUtils.isNotBlank(materializerValues))
    {
      for (final String materializerValue : Utils
          .splitByComma(materializerValues))
      {
        final String normalized =
            Materializers.normalizeMaterializer(materializerValue);
        final int index = normalized.indexOf("->");
        if (index != -1 && index + 2 < normalized.length())
        {
          final String propertyName = normalized.substring(0, index);
          final String deepLink = normalized;
          final SelectedProperty property =
              SelectedProperty.fromString(nameName, deepLink);
          properties.put(propertyName, property);
        }
      }
    }
  }

  /**
   * Per commons-collections4, a name with no entries yields an empty view list rather than null.
   */
  public List<SelectedProperty> properties(final String propertyName)
  {
    return properties.get(propertyName);
  }
}
