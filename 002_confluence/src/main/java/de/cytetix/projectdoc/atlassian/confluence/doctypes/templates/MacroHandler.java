/*
 * Collects doctype properties from macro definitions in a template. Each macro passed to handle
 * that counts as a projectdoc macro and has a "property" parameter adds a DoctypeProperty to the
 * doctype this handler owns, which getDoctype exposes. The property's referenced doctype is the
 * macro's "doctype" parameter or, for three macro names, a derived value; other macros without it
 * are skipped. Replacing an existing property is logged at debug level when the two are equal and
 * at warn level otherwise.
 */
package de.cytetix.projectdoc.atlassian.confluence.doctypes.templates;

import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.MacroDefinitionHandler;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class MacroHandler implements MacroDefinitionHandler
{
  private static final Logger LOG = LoggerFactory.getLogger(MacroHandler.class);

  private final ProjectdocDoctype doctype;

  public MacroHandler(final String doctypeName, final String moduleKey)
  {
    // The two-argument constructor marks the doctype as backed by a blueprint.
    doctype = new ProjectdocDoctype(doctypeName, moduleKey);
  }

  ProjectdocDoctype getDoctype()
  {
    return doctype;
  }

  @Override
  public void handle(final MacroDefinition macroDefinition)
  {
    if (LOG.isDebugEnabled())
    {
      LOG.debug("Handling macro definition: {}", macroDefinition.getName());
    }
    if (isProjectdocMacro(macroDefinition))
    {
      // Macros without a property name contribute nothing.
      final String propertyName = macroDefinition.getParameter("property");
      if (StringUtils.isBlank(propertyName))
      {
        if (LOG.isDebugEnabled())
        {
          LOG.debug("Macro '{}' has no parameter named 'property'.",
              macroDefinition.getName());
        }
        return;
      }

      final String macroName = macroDefinition.getName();

      // When "doctype" is blank, the macro name decides the fallback. "projectdoc-tag-list-macro"
      // gives "tag". The parent and ancestor transclusion macros use their own parameter, or this
      // handler's doctype name when that is blank too. Any other macro is skipped.
      String macroDoctypeName = macroDefinition.getParameter("doctype");
      if (StringUtils.isBlank(macroDoctypeName))
      {
        if ("projectdoc-tag-list-macro".equals(macroName))
        {
          macroDoctypeName = "tag";
        }
        else if ("projectdoc-transclusion-parent-property".equals(macroName))
        {
          macroDoctypeName =
              macroDefinition.getParameter("parent-doctype");
          if (StringUtils.isBlank(macroDoctypeName))
          {
            macroDoctypeName = doctype.getName();
          }
        }
        else if ("projectdoc-transclusion-ancestor-property-macro"
            .equals(macroName))
        {
          macroDoctypeName =
              macroDefinition.getParameter("ancestor-doctype");
          if (StringUtils.isBlank(macroDoctypeName))
          {
            macroDoctypeName = doctype.getName();
          }
        }
        else
        {
          // default is to ignore it
          return;
        }
      }
      else
      {
        if (LOG.isDebugEnabled())
        {
          LOG.debug("Macro '{}' has no parameter named 'doctype' set to '{}'.",
              macroDefinition.getName(), macroDoctypeName);
        }
      }

      // The property name serves as both key and name here, unlike DoctypeMetadataSupplier, which
      // stores the translated name.
      final DoctypeProperty property =
          new DoctypeProperty(propertyName, propertyName, macroDoctypeName);
      if (LOG.isDebugEnabled())
      {
        LOG.debug("Property created: {}", property);
      }
      // add returns the property previously held under the same name, or null, which is how
      // overrides are detected.
      final DoctypeProperty existingProperty = doctype.add(property);
      if (existingProperty != null)
      {
        // An equal replacement only logs at debug level; a differing one logs a warning, but in
        // both cases the new property stays.
        if (property.equals(existingProperty))
        {
          if (LOG.isDebugEnabled())
          {
            final String message =
                createOverrideMessage(property, existingProperty);
            LOG.debug(message);
          }
        }
        else if (LOG.isWarnEnabled())
        {
          final String message =
              createOverrideMessage(property, existingProperty);
          LOG.warn(message);
        }
      }
    }
    else
    {
      if (LOG.isDebugEnabled())
      {
        LOG.debug("Macro '{}' is not a projectdoc macro.",
            macroDefinition.getName());
      }
    }
  }

  private String createOverrideMessage(final DoctypeProperty property,
      final DoctypeProperty existingProperty)
  {
    final String message = String.format(
        "Doctype '%s': Property '%s' (%s) is overridden with property type '%s'.",
        property.getDoctype(), existingProperty.getName(),
        existingProperty.getDoctype(), property.getDoctype());
    return message;
  }

  private boolean isProjectdocMacro(final MacroDefinition macroDefinition)
  {
    // A macro qualifies through the exact string "true" in its "isProjectdoc" parameter or a name
    // starting with "projectdoc-". For example, "projectdoc-tag-list-macro" qualifies by its
    // prefix.
    final String isProjectdocMacro = macroDefinition.getParameter("isProjectdoc");
    if ("true".equals(isProjectdocMacro))
    {
      return true;
    }

    final String macroName = macroDefinition.getName();
    if (macroName.startsWith("projectdoc-"))
    {
      return true;
    }

    return false;
  }
}
