/*
 * Renders a macro that lists the Confluence spaces carrying chosen team-namespace labels (the
 * categories) and formats them as a table or list. licensedExecute calls findSpaces, which runs
 * label queries, drops spaces that the archive-status filter rejects or that the current user
 * cannot view, removes duplicates by space key and sorts by display title. In OR mode the results
 * for every category are merged; in AND mode only the first category is queried and hasAllLabels
 * checks the rest, including categories negated with '!'. The remaining spaces go to a renderer
 * chosen from the type parameter, which is called for the head, once per space and for the foot.
 * Invalid parameters raise IllegalArgumentException, and its message is shown as a block error.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.space;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.labels.Namespace;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceDescription;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.renderer.v2.RenderUtils;

import de.cytetix.projectdoc.atlassian.confluence.document.Utils;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.util.LicenseMacro;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * A macro to list the spaces that belong to selected space categories.
 */
public class SpaceListMacro extends LicenseMacro
{

    /**
     * Comma-separated attribute names that pick the output columns or fields, in the given order;
     * when it is missing or blank, calcAttributeNames uses the default list.
     */
    private static final String PARAM_SPACE_ATTRIBUTES =
            "attributes";

    /**
     * The name of the parameter that contains the category labels.
     */
    private static final String PARAM_SPACE_CATEGORIES =
            "categories";

    /**
     * Filters spaces by archive state; it is parsed by ArchivedStatus.fromString, so a missing
     * value means current spaces only and an unknown value makes the macro fail.
     */
    private static final String PARAM_STATUS =
            "status";

    /**
     * The name of the parameter that defines the connector of the different
     * categories. If set to {@code true}, all categories have to be matched. By
     * default, one match fulfills the condition.
     */
    private static final String PARAM_SPACE_CATEGORIES_CONNECTOR =
            "categories-connector";

    /**
     * Output layout: numbered-list, unnumbered-list, definition-list or table; createRenderer
     * treats a missing or unrecognised value as table.
     */
    private static final String PARAM_TYPE =
            "type";

    // *** Fields *************************************************************

    private final BootstrapManager bootstrapManager;

    private final LabelManager labelManager;

    /**
     * Limits the results to spaces on which the current user holds VIEW permission.
     */
    private final PermissionManager permissionManager;

    /**
     * Provides the current user for permission checks and the i18n text used to translate error
     * messages.
     */
    private final ProjectdocUser user;

    private final AttachmentManager attachmentManager;

    private final SpaceManager spaceManager;

    /**
     * Filter for the status parameter: reject returns true for a space that must be skipped, so
     * CURRENT drops archived spaces, ARCHIVED drops spaces that are not archived, and ANY keeps
     * every space.
     */
    private enum ArchivedStatus
    {
        CURRENT("current")
        {
            @Override
            public boolean reject(Space space)
            {
                return space.isArchived();
            }
        },

        ARCHIVED("archived")
        {
            @Override
            public boolean reject(Space space)
            {
                return !space.isArchived();
            }
        },

        ANY("any")
        {
            @Override
            public boolean reject(Space space)
            {
                return false;
            }
        };

        private final String value;

        private ArchivedStatus(String value)
        {
            this.value = value;
        }

        /**
         * Null maps to CURRENT, so leaving out the parameter hides archived spaces. Matching is
         * exact and case-sensitive against the lower-case values, so "Archived" fails. The error
         * message lists the constants through Arrays.toString, which prints constant names such as
         * CURRENT rather than the accepted parameter values.
         */
        private static ArchivedStatus fromString(String value)
            throws IllegalArgumentException
        {
            if (value == null)
            {
                return CURRENT;
            }

            for (ArchivedStatus status : values())
            {
                if (value.equals(status.value))
                {
                    return status;
                }
            }

            throw new IllegalArgumentException("Cannot parse value '" + value
                    + "' as archive status: " + Arrays.toString(values()));
        }

        public abstract boolean reject(Space space);
    }

    // *** Constructors *******************************************************

    public SpaceListMacro(final CoreMacroServices core,
            final BootstrapManager bootstrapManager,
            LabelManager labelManager,
            PermissionManager permissionManager,
            ProjectdocUser user,
            AttachmentManager attachmentManager,
            final SpaceManager spaceManager)
    {
        super(core);
        this.bootstrapManager = bootstrapManager;
        this.labelManager = labelManager;
        this.permissionManager = permissionManager;
        this.user = user;
        this.attachmentManager = attachmentManager;
        this.spaceManager = spaceManager;
    }

    // *** Methods ************************************************************

    @Override
    public Macro.BodyType getBodyType()
    {
        return Macro.BodyType.NONE;
    }

    @Override
    public Macro.OutputType getOutputType()
    {
        return Macro.OutputType.BLOCK;
    }

    @Override
    public String licensedExecute(final Map<String, String> parameters,
            final String body, final ConversionContext renderContext)
        throws MacroExecutionException
    {
        try
        {
            final List<Space> spaces = findSpaces(parameters);

            // When no space matches, the output is empty rather than an empty table or list.
            if (spaces.isEmpty())
            {
                return "";
            }

            final String content = createContent(parameters, spaces);

            return content;
        }
        catch (final IllegalArgumentException e)
        {
            // The validation messages thrown in this class are i18n keys, so they are translated
            // for the current user before being shown as an error block.
            return RenderUtils.blockError(
                    user.createI18n().getText(e.getMessage()), "");
        }

    }

    /**
     * The status parameter is parsed first, so an invalid status fails even when no categories are
     * given. Missing or blank categories skip both query branches, which leaves an empty list and
     * makes the macro output nothing.
     */
    private List<Space> findSpaces(Map<String, String> parameters)
        throws IllegalArgumentException
    {
        final String categories = getParameter(parameters,
                PARAM_SPACE_CATEGORIES, null);
        ArchivedStatus archivedStatus = ArchivedStatus
                .fromString(getParameter(parameters, PARAM_STATUS, null));

        final List<Space> spaces = new ArrayList<Space>();
        if (StringUtils.isNotBlank(categories))
        {
            // Holds the keys already handled, so a space found more than once is added only once.
            final Set<String> spaceKeys = new HashSet<String>();

            // The default of false means OR: a space that matches any one category is listed.
            final boolean connectorIsAnd = getParameterAsBoolean(parameters,
                    PARAM_SPACE_CATEGORIES_CONNECTOR, "false");
            final String[] categoriesArray = Utils.splitByComma(categories);
            if (connectorIsAnd)
            {
                // The first category becomes the label query below, so it must be a positive
                // label.
                ensurePositiveFirst(categoriesArray);

                final Label filterLabel = new Label(categoriesArray[0],
                        Namespace.TEAM);
                // Only labels in the team namespace are matched here; the remaining categories are
                // checked for each space by hasAllLabels.
                final List<Space> spacesWithFirstLabel = labelManager
                        .getSpacesWithLabel(filterLabel);

                for (final Space space : spacesWithFirstLabel)
                {
                    if (archivedStatus.reject(space))
                    {
                        continue;
                    }

                    final String spaceKey = space.getKey();

                    if (permissionManager.hasPermission(user.getUser(), Permission.VIEW, space))
                    {
                        // The key is recorded before the label check, so a repeated entry of a
                        // space that was already rejected is also skipped.
                        final boolean isNew = spaceKeys.add(spaceKey);
                        if (isNew && hasAllLabels(categoriesArray, space))
                        {
                            spaces.add(space);
                        }
                    }
                }
            }
            else
            {
                // Each category runs its own label query and the results are merged; the order in
                // which spaces are found does not matter because the list is sorted afterwards.
                for (final String category : categoriesArray)
                {
                    // Negation has no meaning in a union, so a category that starts with '!' makes
                    // the whole macro fail with an error key.
                    ensureNotNegative(category);

                    final Label filterLabel = new Label(category, Namespace.TEAM);
                    final List<Space> matchingSpaces = labelManager
                            .getSpacesWithLabel(filterLabel);

                    for (final Space space : matchingSpaces)
                    {
                        if (archivedStatus.reject(space))
                        {
                            continue;
                        }

                        final String spaceKey = space.getKey();

                        if (permissionManager.hasPermission(user.getUser(), Permission.VIEW, space))                        {
                            final boolean isNew = spaceKeys.add(spaceKey);
                            if (isNew)
                            {
                                spaces.add(space);
                            }
                        }
                    }
                }
            }
        }

        // String.compareTo on display titles is case-sensitive, so 'Zeta' sorts before 'alpha'.
        Collections.sort(spaces, new Comparator<Space>()
        {
            @Override
            public int compare(Space space, Space otherSpace)
            {
                return space.getDisplayTitle().compareTo(
                        otherSpace.getDisplayTitle());
            }
        });
        return spaces;
    }

    private void ensureNotNegative(String category)
    {
        if (category.charAt(0) == '!')
        {
            throw new IllegalArgumentException("de.cytetix.atlassian.confluence.cytetix-projectdoc-confluence.projectdoc-space-list-macro.noNegationInOr");
        }
    }

    /**
     * An empty array passes; otherwise only the first token is checked.
     */
    private void ensurePositiveFirst(String[] categoriesArray)
    {
        if (categoriesArray.length > 0 && categoriesArray[0].charAt(0) == '!')
        {
            throw new IllegalArgumentException("de.cytetix.atlassian.confluence.cytetix-projectdoc-confluence.projectdoc-space-list-macro.firstPositiveInAnd");
        }
    }

    /**
     * Example for categories a,b,!c: the query returns the spaces labelled a; a space also
     * labelled b passes, one labelled b and c is rejected, and one with only a fails at b. Labels
     * are compared by name only, whatever their namespace. A space with no description skips every
     * check and passes.
     */
    private boolean hasAllLabels(String[] categoriesArray, Space space)
    {
        // The first category is positive and already matched by the label
        // query, so checking starts with the second one.

        if (categoriesArray.length > 1)
        {
            for (int i = 1; i < categoriesArray.length; i++)
            {
                String currentCategory = categoriesArray[i];
                // A lone '!' is not treated as a negation and falls through to the positive
                // branch, where it is required as a literal label name.
                if (currentCategory.charAt(0) == '!' && currentCategory.length() > 1)
                {
                    // Negated category: the space must not carry this label.
                    currentCategory = currentCategory.substring(1);

                    SpaceDescription spaceDescription = space.getDescription();
                    if (spaceDescription != null)
                    {
                        for (Label spaceLabel : spaceDescription.getLabels())
                        {
                            String spaceLabelName = spaceLabel.getName();
                            if (currentCategory.equals(spaceLabelName))
                            {
                                return false;
                            }
                        }
                    }
                }
                else
                {
                    SpaceDescription spaceDescription = space.getDescription();
                    if (spaceDescription != null)
                    {
                        boolean matched = false;
                        for (Label spaceLabel : spaceDescription.getLabels())
                        {
                            String spaceLabelName = spaceLabel.getName();
                            if (currentCategory.equals(spaceLabelName))
                            {
                                matched = true;
                                break;
                            }
                        }
                        // A positive category must appear among the space's labels; the first one
                        // missing rejects the space.
                        if (!matched)
                        {
                            return false;
                        }
                    }
                }
            }
        }

        return true;
    }

    private String createContent(final Map<String, String> parameters,
            final List<Space> spaces)
    {
        // The calls always run in this order: head, one render per space in sorted order, then
        // foot; the collected markup is then read from the renderer's string form.
        final SpaceListRenderer renderer = createRenderer(parameters);

        renderer.renderHead();
        for (final Space space : spaces)
        {
            renderer.render(space);
        }
        renderer.renderFoot();

        final String content = renderer.toString();
        return content;
    }

    private SpaceListRenderer createRenderer(final Map<String, String> parameters)
    {
        final List<AttributeName> attributeNames = calcAttributeNames(parameters);

        // The attribute list and web-app context path are computed once and passed to whichever
        // renderer is built.
        final String context = bootstrapManager.getWebAppContextPath();
        final String type = getParameter(parameters, PARAM_TYPE, "table");
        switch (type)
        {
            case "numbered-list":
                return new NumberedListRenderer(context, user, attachmentManager,
                        spaceManager, parameters, attributeNames);
            case "unnumbered-list":
                return new UnnumberedListRenderer(context, user, attachmentManager,
                        spaceManager, parameters, attributeNames);
            case "definition-list":
                return new DefinitionListRenderer(context, user, attachmentManager,
                        spaceManager, parameters, attributeNames);
            case "table":
            default:
                return new TableSpaceListRenderer(context, user, attachmentManager,
                        spaceManager, parameters, attributeNames);
        }
    }



    /**
     * Tokens are parsed in order and kept as given, duplicates included; what happens to an
     * unknown token is up to AttributeName.fromString.
     */
    private List<AttributeName> calcAttributeNames(
            final Map<String, String> parameters)
    {
        final String attributeNamesString = getParameter(parameters,
                PARAM_SPACE_ATTRIBUTES, null);
        if (StringUtils.isBlank(attributeNamesString))
        {
            return AttributeName.createDefaultList();
        }
        
        List<AttributeName> names = new ArrayList<AttributeName>();
        for (final String token : Utils.splitByComma(attributeNamesString))
        {
            final AttributeName name = AttributeName.fromString(token);
            names.add(name);
        }

        return names;
    }

}
