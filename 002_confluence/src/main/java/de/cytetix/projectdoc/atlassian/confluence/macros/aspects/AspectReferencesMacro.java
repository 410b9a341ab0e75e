package de.cytetix.projectdoc.atlassian.confluence.macros.aspects;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.macros.display.PhysicalChildrenMacro;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.Map;

/**
 * The implementation of the macro
 * <code>{aspect-references-macro}...{aspect-references-macro}</code> that
 * retrieves references to other pages based on the relation with an 'is a'
 * property.
 */
public class AspectReferencesMacro
    extends PhysicalChildrenMacro
{
  // ********************************* Constants *********************************

  /**
   * The value the 'is a' property should have for an aspect reference.
   */
  public static final String ASPECT_IS_A_ID = "aspect";

  // ******************************** Constructors *******************************

  /**
   * Default constructor.
   *
   * @param coreMacroServices
   *          the superordinate macro services.
   * @param bootstrapManager
   *          The manager for getting the base URL.
   * @param user
   *          the service for getting the current Confluence user.
   */
  public AspectReferencesMacro(final CoreMacroServices coreMacroServices,
      final BootstrapManager bootstrapManager, final ProjectdocUser user)
  {
    super(coreMacroServices, bootstrapManager, user);
  }

  // ****************************** Inherited Methods ****************************

  @Override
  protected void overrideParameters(final I18NBean i18n, final String body,
      final Map<String, String> parameters,
      final ConversionContext conversionContext)
  {
    // The parent adjusts parameters first; the matcher default is applied only afterwards so it
    // can't be overwritten by the parent.
    super.overrideParameters(i18n, body, parameters, conversionContext);

    final String value =
        parameters.get("property-matcher");
    // Only a missing parameter gets the default; an empty string is kept as given, unlike the
    // blank checks in the sibling aspect macros.
    if (value == null)
    {
      @SuppressWarnings("deprecation")
      final String label = i18n.getText("projectdoc.doctype.common.is-a");
      // Builds a matcher of the form $[label]="aspect"; with a localized label of "Is a" this
      // gives $[Is a]="aspect".
      final String newValue =
          new StringBuilder().append('$').append('[').append(label).append(']')
              .append('=').append('"').append(ASPECT_IS_A_ID).append('"')
              .toString();
      parameters.put("property-matcher", newValue);
    }
  }
}
