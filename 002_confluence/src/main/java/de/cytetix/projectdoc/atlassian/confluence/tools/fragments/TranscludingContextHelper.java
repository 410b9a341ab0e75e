/*
 * Builds TranscludingContext and Content objects for one entity in one space. The role stored in
 * each context comes from the current user's permissions on the entity and an optional space
 * property. The heading and numbering flags are fixed per helper and copied into every context it
 * creates.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.fragments;

import com.atlassian.confluence.core.ContentEntityObject;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.Content;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.TranscludingContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.pagenav.MacroDesc;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

/**
 * Simple helper to create {@link TranscludingContext} objects.
 */
public class TranscludingContextHelper
{
  // ********************************* Fields *********************************

  private final SpaceAdminConsole spaceConsole;
  private final ContentEntityObject entity;
  private final boolean addAdditionalHeading;
  private final boolean hasNumber;

  // ****************************** Initializer *******************************

  // ****************************** Constructors ******************************

  public TranscludingContextHelper(final SpaceAdminConsole spaceConsole,
      final ContentEntityObject entity, final boolean addAdditionalHeading,
      final boolean hasNumber)
  {
    this.spaceConsole = spaceConsole;
    this.entity = entity;
    this.addAdditionalHeading = addAdditionalHeading;
    this.hasNumber = hasNumber;
  }

  // ****************************** Inner Classes *****************************

  // ********************************* Methods ********************************

  // --- object basics --------------------------------------------------------

  // --- get&set --------------------------------------------------------------

  // --- business -------------------------------------------------------------

  public TranscludingContext createTranscludingContext()
  {
    // The cast is needed because a bare null would also match the StringBuilder overload, and the
    // resulting context carries a null level.
    return createTranscludingContext((MacroDesc.MacroLevel) null);
  }

  public TranscludingContext createTranscludingContext(
      final MacroDesc.MacroLevel macroLevel)
  {
    // Optional role override read from the space property "pretend-being-a"; it is null when
    // unset.
    final String explicitProjectdocRole =
        spaceConsole.getPropertyAsString("pretend-being-a", (String) null);
    final ProjectdocUser user = spaceConsole.getUser();
    final String projectdocRole;
    // With the property set to "reviewer", writers and viewers both get "reviewer". Set to
    // "writer", a viewer still gets "reader". Unset, writers get "writer" and viewers "reader". A
    // user who can neither write nor view gets a null role.
    if (user.hasPermissionsToWrite(entity))
    {
      projectdocRole = explicitProjectdocRole == null ? "writer"
          : explicitProjectdocRole;
    }
    else if (user.hasPermissionsToView(entity))
    {
      projectdocRole = explicitProjectdocRole != null
          && !"writer".equals(explicitProjectdocRole) ? explicitProjectdocRole
              : "reader";
    }
    else
    {
      projectdocRole = null;
    }
    final TranscludingContext contentContext = new TranscludingContext(
        macroLevel != null ? Integer.valueOf(macroLevel.getLevel()) : null,
        addAdditionalHeading, hasNumber, projectdocRole);
    return contentContext;
  }

  public Content createTranscludingContext(final StringBuilder buffer)
  {
    return createTranscludingContext(buffer, null);
  }

  public Content createTranscludingContext(final StringBuilder buffer,
      final Integer level)
  {
    // Unlike the MacroLevel overload, a missing level here defaults to 1, so the content's context
    // always carries a level.
    final MacroDesc.MacroLevel macroLevel;
    if (level != null)
    {
      macroLevel = new MacroDesc.MacroLevel(level.intValue(), false);
    }
    else
    {
      macroLevel = new MacroDesc.MacroLevel(1, false);
    }

    final TranscludingContext context = createTranscludingContext(macroLevel);
    final Content content = new Content(buffer, context);
    return content;
  }
}
