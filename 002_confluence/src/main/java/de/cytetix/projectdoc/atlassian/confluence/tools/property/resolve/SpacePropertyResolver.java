package de.cytetix.projectdoc.atlassian.confluence.tools.property.resolve;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;

/**
 * Resolve property replacement definitions, e.g. {@code ${other-property-name}}.
 */
public class SpacePropertyResolver extends AbstractPropertyResolver
{
  // ****************************** Initialization ******************************

  /**
   * Default constructor.
   * 
   * @param context
   *          the context.
   * @param console
   *          the console to provide access to the document properties.
   */
  public SpacePropertyResolver(final PropertyResolveContext context,
      final SpaceAdminConsole console)
  {
    super(new PropertyValueAccessor()
    {
      // One child context per resolver, so names recorded here never leak into the shared parent
      // context.
      private final PropertyResolveContext my = new PropertyResolveContext(context);

      @Override
      public String getValue(final String id, final String name)
      {
        // The id is recorded on every lookup; null makes the placeholder stay verbatim in the
        // text.
        if (my.encountered(id))
        {
          // recursion detected
          return null;
        }

        // The child context is handed on so nested resolutions build their chain below it.
        return console.getPropertyAsString(my, name);
      }
    });
  }
}
