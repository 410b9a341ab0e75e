/*
 * Detects whether a blueprint renders during space creation and stores a homepage short
 * description in the context accordingly.
 */
package de.cytetix.projectdoc.atlassian.confluence.api.forms;

import com.atlassian.confluence.plugins.createcontent.api.contextproviders.BlueprintContext;

/**
 * Information to be placed in the context of the blueprint render context.
 */
public final class SpaceFormContext
{
  public static final String KEY_CONTEXT = "projectdoc.context";

  public static final String VALUE_CREATE_SPACE = "create-space";

  public static final String BCKEY_SPACE_HOMEPAGE_SHORT_DESCRIPTION =
      "projectdoc.doctype.common.shortDescription.context.create-space";

  /**
   * True only when the value under projectdoc.context equals create-space; a missing value gives
   * false, since equals is called on the constant.
   */
  public static boolean isCreateSpaceContext(
      final BlueprintContext blueprintContext)
  {
    return VALUE_CREATE_SPACE
        .equals(blueprintContext.get(SpaceFormContext.KEY_CONTEXT));
  }

  public static void provideStandardShortDescription(
      final BlueprintContext blueprintContext)
  {
    final Object shortDescription;
    // When creating a space, the description is a storage-format macro reading the space
    // description attribute; otherwise the common short description already in the context is
    // copied.
    if (isCreateSpaceContext(blueprintContext))
    {
      shortDescription = "<ac:structured-macro ac:name=\"projectdoc-display-space-attribute-macro\">\r\n"
          + "                    <ac:parameter ac:name=\"attribute\">description</ac:parameter>\r\n"
          + "                  </ac:structured-macro>";
    }
    else
    {
      shortDescription = blueprintContext
          .get("projectdoc.doctype.common.shortDescription");
    }

    // Writes into the backing map, replacing any earlier value under this key.
    blueprintContext.getMap().put(
        BCKEY_SPACE_HOMEPAGE_SHORT_DESCRIPTION,
        shortDescription);
  }
}
