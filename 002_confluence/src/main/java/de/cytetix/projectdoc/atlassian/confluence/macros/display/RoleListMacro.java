/*
 * Feeds a name list macro with group names taken from the Confluence view permissions of the
 * current page, with the doctype defaulting to "role". hasNames builds a Context that collects
 * groups granted VIEWSPACE on the page's space and groups in the page's View restrictions, each
 * source skippable by a parameter. The Context is stored in the conversion context under
 * KEY_CONTEXT only when it found names. addNames reads it back from there, so it only contributes
 * names when hasNames ran earlier on the same conversion context.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.display;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.search.service.PredefinedSearchBuilder;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.security.ContentPermission;
import com.atlassian.confluence.security.ContentPermissionSet;
import com.atlassian.confluence.security.SpacePermission;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.doctypes.templates.ProjectdocDoctypeService;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.macros.create.CreateButtonTxService;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.ProjectdocMacroContext;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class RoleListMacro extends AbstractNameListMacro
{
  // ********************************* Constants *******************************

  public static final String MACRO_NAME = "projectdoc-role-list-macro";

  /**
   * The class name of the private Context serves as the conversion-context property key shared by
   * hasNames and addNames.
   */
  public static final String KEY_CONTEXT = Context.class.getName();

  /**
   * When this and the space flag are both true, hasNames returns false without loading the
   * document.
   */
  private static final String PARAM_SKIP_PERMISSIONS = "skip-permissions";
  private static final String PARAM_SKIP_SPACE_PERMISSIONS = "skip-space-permissions";

  // ****************************** Inner Classes ****************************

  private static final class Context
  {
    /**
     * Set before calcNames runs, since calcNames reads both skip flags.
     */
    private final boolean skipPagePermissions;

    private final boolean skipSpacePermissions;

    /**
     * Computed once in the constructor; an empty list when the document has no page or no group
     * grants were found.
     */
    private final List<Name> names;

    private Context(final boolean skipPagePermissions,
        final boolean skipSpacePermissions, final PropertiesDocument document)
    {
      this.skipPagePermissions = skipPagePermissions;
      this.skipSpacePermissions = skipSpacePermissions;

      final ConfluenceDocument confluenceDocument = document
          .getConfluenceDocument();
      // Must follow the flag assignments above, otherwise calcNames would see both flags as false
      // and never skip.
      names = calcNames(confluenceDocument);
    }

    private List<Name> calcNames(final ConfluenceDocument confluenceDocument)
    {
      final Page page = confluenceDocument.getPage();
      // A document not backed by a page has no permissions to read, so it yields no names.
      if (page == null)
      {
        return Collections.emptyList();
      }

      List<Name> names = new ArrayList<Name>();

      if (!skipSpacePermissions)
      {
        final Space space = page.getSpace();
        if (space != null)
        {
          final List<SpacePermission> spacePermissions = space.getPermissions();
          if (spacePermissions != null && !spacePermissions.isEmpty())
          {
            for (final SpacePermission spacePermission : spacePermissions)
            {
              // Only group grants of type VIEWSPACE count; user-level and other permission types
              // are ignored.
              if (spacePermission.isGroupPermission()
                  && "VIEWSPACE".equals(spacePermission.getType()))
              {
                final String groupName = spacePermission.getGroup();
                if (StringUtils.isNotBlank(groupName))
                {
                  names.add(new Name(groupName, "confluence-group"));
                }
              }
            }
          }
        }
      }

      if (!skipPagePermissions)
      {
        // Page-level View restrictions are read separately from space permissions, so a group
        // granted at both levels is added twice.
        final ContentPermissionSet permissions = page
            .getContentPermissionSet("View");
        if (permissions != null && permissions.size() > 0)
        {
          for (final ContentPermission permission : permissions)
          {
            // Restrictions on individual users are skipped; only group names become entries.
            if (permission.isGroupPermission())
            {
              final String groupName = permission.getGroupName();
              if (StringUtils.isNotBlank(groupName))
              {
                names.add(new Name(groupName, "confluence-group"));
              }
            }
          }
        }
      }

      return names;
    }

    private boolean hasNames()
    {
      return !this.names.isEmpty();
    }
  }

  // **************************** Initialization ****************************

  public RoleListMacro(final CoreMacroServices core, final ProjectdocUser user,
      final BootstrapManager bootstrapManager,
      final LabelManager labelManager,
      final FormatSettingsManager formatSettingsManager,
      final SearchManager searchManager,
      final PredefinedSearchBuilder predefinedSearchBuilder,
      final ProjectdocDoctypeService doctypeService,
      final CreateButtonTxService createButtonService)
  {
    super(core, user, bootstrapManager, labelManager, formatSettingsManager,
        searchManager, predefinedSearchBuilder, doctypeService,
        createButtonService);
  }

  // ******************************** Methods ********************************

  @Override
  protected String getDoctypeParam(final Map<String, String> parameters)
  {
    final String doctype = super.getDoctypeParam(parameters);
    // Falls back to "role" only when the base class returns null.
    return doctype != null ? doctype : "role";
  }

  @Override
  protected boolean hasNames(ProjectdocMacroContext macroContext,
      I18NBean i18n)
  {
    final boolean skipPermissions = macroContext.getParameterAsBoolean(
        PARAM_SKIP_PERMISSIONS, false);
    final boolean skipSpacePermissions = macroContext.getParameterAsBoolean(
        PARAM_SKIP_SPACE_PERMISSIONS, false);

    // With both sources skipped nothing could be found, so this returns early.
    if (skipPermissions && skipSpacePermissions)
    {
      return false;
    }

    final ConversionContext conversionContext = macroContext
        .getConversionContext();

    final PropertiesDocument document = creator.fetchDocument(conversionContext);
    if (document == null)
    {
      return false;
    }

    final Context context = new Context(skipPermissions, skipSpacePermissions,
        document);
    final boolean hasNames = context.hasNames();
    // Storing only a non-empty Context keeps addNames from seeing anything when hasNames returned
    // false.
    if (hasNames)
    {
      conversionContext.setProperty(KEY_CONTEXT, context);
    }

    return hasNames;
  }

  @Override
  protected void addNames(final Map<String, String> parameters,
      final String body, final ConversionContext conversionContext,
      final List<Name> names)
  {
    // A null Context means hasNames stored nothing here, and the list is then left unchanged and
    // unsorted.
    final Context context = (Context) conversionContext
        .getProperty(KEY_CONTEXT);
    if (context != null)
    {
      if (!context.names.isEmpty())
      {
        names.addAll(context.names);
      }
      // Sorts the whole list by the natural ordering of Name, including any names already in it
      // before this call.
      Collections.sort(names);
    }
  }

  @Override
  protected String getMacroName()
  {
    return MACRO_NAME;
  }
}
