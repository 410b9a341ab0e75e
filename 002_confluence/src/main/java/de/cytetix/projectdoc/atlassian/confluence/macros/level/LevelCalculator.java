/*
 * Finds the level of the nearest matching parent document by comparing the current document's
 * doctype with a candidate parent's doctype and, when they match, reading the parent's level
 * property as an integer. The constructor resolves the localized property names and renders the
 * current document's doctype once with a shared fragment renderer. calcLevel is then called once
 * per candidate parent. It returns -1 when the doctypes differ, the parent has no level property,
 * or its rendered value is not a whole number.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.level;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.FragmentRenderer;
import de.cytetix.projectdoc.atlassian.confluence.document.FragmentRendererHelper;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.XhtmlContentHandler;

/**
 * Helper to calculate the level based on an existing one.
 */
final class LevelCalculator
{
  /**
   * Resource key passed to i18n to get the displayed name of the level property, which is then
   * used to look up the property on parent documents.
   */
  private static final String LEVEL_PROPERTY_KEY =
      "projectdoc.doctype.common.level";

  private final ConversionContext context;

  private final FragmentRenderer renderer;

  private final String doctypeName;

  private final String levelName;

  /**
   * Null when the current document has no property under the localized doctype name; it is still
   * passed as-is to the comparison in calcLevel.
   */
  private final DocumentProperty doctypeProperty;

  LevelCalculator(final SpaceAdminCenter spaceAdminCenter,
      final SpaceManager spaceManager, final PageManager pageManager,
      final XhtmlContentHandler xhtmlContent,
      final ConversionContext context, final I18NBean i18n,
      final PropertiesDocument propertiesDocument)
  {
    this.context = context;
    renderer = FragmentRendererHelper.create(spaceAdminCenter, spaceManager,
        pageManager, xhtmlContent, propertiesDocument.getProjectdocDocument(),
        i18n);

    // Properties are looked up by their localized names, so both documents are matched using the
    // names for the current user's locale.
    doctypeName = i18n.getText("projectdoc.doctype.common.doctype");
    levelName = i18n.getText(LEVEL_PROPERTY_KEY);
    doctypeProperty = propertiesDocument.getProperty(doctypeName);
    if (doctypeProperty != null)
    {
      // Rendered once here so the current doctype's rendered value is ready for every later
      // calcLevel comparison against a parent.
      doctypeProperty.renderAndSet(context, renderer);
    }
  }

  int calcLevel(final PropertiesDocument parentPropertiesDocument)
  {
    final DocumentProperty parentDoctypeProperty =
        parentPropertiesDocument.getProperty(doctypeName);
    if (parentDoctypeProperty != null)
    {
      // The parent's property is rendered in a context derived from the parent document, so macros
      // in its value resolve against the parent rather than the current page.
      parentDoctypeProperty.renderAndSet(
          parentPropertiesDocument.createContext(context), renderer);
    }
    // Matching uses normalized rendered values, so two doctype properties with differing raw
    // markup still match if they render to the same text.
    final boolean matchingDoctype =
        DocumentProperty.equalsNormalizedRenderedValue(doctypeProperty,
            parentDoctypeProperty);
    if (matchingDoctype)
    {
      final DocumentProperty levelProperty =
          parentPropertiesDocument.getProperty(levelName);
      if (levelProperty != null)
      {
        final ConversionContext conversionContext =
            parentPropertiesDocument.createContext(context);
        final String levelString =
            levelProperty.renderAndSet(conversionContext, renderer);
        try
        {
          // For example, a rendered level of "3" returns 3, while "three" or an empty string
          // throws and falls through to -1. A stored value of -1 cannot be told apart from a
          // non-match.
          final int level = Integer.parseInt(levelString);
          return level;
        }
        catch (final NumberFormatException e)
        {
          // ignore
        }
      }
    }

    // -1 is the "no level found" sentinel; the caller treats only values above -1 as a result.
    return -1;
  }
}
