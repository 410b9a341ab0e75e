/*
 * Extracts materializer entries from a property's read-only controls. Each control of the form
 * 'mat:' followed by a path becomes a SelectedProperty whose deep link starts at the given
 * property name.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.properties;

import de.cytetix.projectdoc.atlassian.confluence.document.PropertyControls;
import de.cytetix.projectdoc.atlassian.confluence.query.SelectedProperty;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Read-Only parameters for materializing properties that are not stored in this
 * document but get imported from external documents.
 */
public final class Materializers
{
  /**
   * Unicode right arrow, accepted as an alternative spelling of '->'.
   */
  private static final String ARROW = "\u2192";

  private final List<SelectedProperty> properties;

  private Materializers(final List<SelectedProperty> properties)
  {
    this.properties = properties;
  }

  /**
   * Requires text after the 'mat:' prefix. For property 'Owner', the control 'mat:Name→Email'
   * yields the deep link 'Owner->Name->Email'. Other controls are ignored, so the result may be
   * empty.
   */
  public static Materializers create(final String nameName,
      final String name, final PropertyControls.ReadOnlyControls controls)
  {
    final List<SelectedProperty> properties = new ArrayList<>(3);
    for (final String control : controls.getControls())
    {
      if (control.length() > 4 && control.startsWith("mat:"))
      {
        final String normalized =
            normalizeMaterializer(control.substring(4));
        final String deepLink =
            name + "->" + normalized;
        final SelectedProperty property =
            SelectedProperty.fromString(nameName, deepLink);
        properties.add(property);
      }
    }
    return new Materializers(properties);
  }

  public static String normalizeMaterializer(final String materialize)
  {
    return StringUtils.replace(materialize, ARROW, "->");
  }

  public List<SelectedProperty> properties()
  {
    return properties;
  }

  public boolean isEmpty()
  {
    return properties.isEmpty();
  }
}
