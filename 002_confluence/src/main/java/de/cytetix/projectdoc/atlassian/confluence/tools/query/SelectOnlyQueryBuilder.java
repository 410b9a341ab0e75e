package de.cytetix.projectdoc.atlassian.confluence.tools.query;

import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;
import de.cytetix.projectdoc.atlassian.confluence.tools.space.SpaceKeysSpecification;
import de.cytetix.projectdoc.atlassian.confluence.util.MacroUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.ArrayList;
import java.util.Map;

/**
 * Builds a query based on the properties passed in from a query macro.
 */
public class SelectOnlyQueryBuilder
{
    // ********************************* Fields ***********************************

    public static final String PARAM_SELECT = "select";

    private final I18NBean i18n;

    private final Map<String, String> parameters;

    private final QueryMacroParameterResolver resolver;

    // ********************************* Constructors *****************************

    /**
     * Default constructor.
     * 
     * @param i18n il8n services.
     * @param console the console to access the resolving capabilities.
     * @param parameters the parameters of the macro that are interpreted.
     */
    public SelectOnlyQueryBuilder(final I18NBean i18n,
            final SpaceAdminConsole console, final Map<String, String> parameters)
    {
        this.i18n = i18n;
        this.parameters = parameters;
        this.resolver = new QueryMacroParameterResolver(console, parameters);
    }

    // ********************************* Methods **********************************

    /**
     * Build the query.
     * 
     * @param user the user executing the query.
     * @return the created query.
     */
    public Query createQuery(final ProjectdocUser user)
    {
        // Uses false so a missing select parameter stays null instead of becoming the default name
        // and short description selection.
        final String selectString = calcSelectString(false);

        final String doctypeName = i18n
                .getText("projectdoc.doctype.common.doctype");
        final String nameName = i18n.getText("projectdoc.doctype.common.name");
        final Query.Translations translations = new Query.Translations(doctypeName,
                nameName);

        // Without a max-hit-count parameter the hit count is effectively unbounded.
        final int maxHitCount = MacroUtils.getParameterAsInteger(parameters,
                "max-hit-count", Integer.MAX_VALUE);

        // An empty space key specification is passed, so no space keys are given for this query.
        final SpaceKeysSpecification spaceKeySpec = SpaceKeysSpecification
                .fromValidatedSpaceKeys(new ArrayList<String>(0));

        final Query query = new Query(user, translations, spaceKeySpec, selectString,
                maxHitCount);
        return query;
    }

    /**
     * Return a select string from the parameters. The select string is either
     * defined as {@code select} parameter or is constructed from the known
     * properties for all doctypes ({@code name} and {@code shortDescription}).
     * 
     * @return the select string.
     */
    public String calcSelectString()
    {
        // Public variant that always builds the default selection when no select parameter is set.
        return calcSelectString(true);
    }

    String calcSelectString(final boolean createDefaults)
    {
        // The select parameter goes through the resolver before defaults are considered, so
        // template references are resolved first.
        return calcSelectString(i18n, resolver.resolveParameter(PARAM_SELECT),
                createDefaults);
    }

    /**
     * Return a select string from the parameters. The select string is either
     * defined as {@code select} parameter or is constructed from the known
     * properties for all doctypes ({@code name} and {@code shortDescription}).
     * 
     * @param i18n provides internationalized text.
     * @param parameters the macro parameters with the query settings.
     * @param createDefaults whether to construct the select string if none is
     *          defined.
     * @return the select string or {@code null} if none is defined and should
     *         not be constructed.
     */
    static String calcSelectString(final I18NBean i18n,
            final Map<String, String> parameters, final boolean createDefaults)
    {
        // Reads the raw parameter without resolving template references, unlike the instance
        // method.
        final String original = MacroUtils.getParameter(parameters, PARAM_SELECT,
                null);

        return calcSelectString(i18n, original, createDefaults);
    }

    public static String calcSelectString(final I18NBean i18n,
            final String originalSelectString, final boolean createDefaults)
    {
        // Defaults apply only to a null select; an empty string is returned as it is. Example:
        // localized names "Name" and "Short Description" give "Name, Short Description".
        if (createDefaults && originalSelectString == null)
        {
            final String name = i18n.getText("projectdoc.doctype.common.name");
            final String shortDescriptionName = i18n
                    .getText("projectdoc.doctype.common.shortDescription");
            final String select = name + ", " + shortDescriptionName;
            return select;
        }

        return originalSelectString;
    }
}
