package de.cytetix.projectdoc.atlassian.confluence.tools.query;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;

import java.util.Map;

import org.apache.commons.lang3.Validate;

/**
 * Resolves parameters that might contain template references and thus need to
 * be resolved.
 */
public final class QueryMacroParameterResolver
{
    // *********************************** Fields *********************************

    /**
     * The console to access resolving capabilities.
     */
    private final SpaceAdminConsole console;

    /**
     * The parameters to resolve.
     */
    private final Map<String, String> parameters;

    // ********************************* Constructors *****************************

    /**
     * Default constructor.
     *
     * @param console the console to access the resolving capabilities.
     * @param parameters the parameters of the macros to resolve.
     */
    public QueryMacroParameterResolver(final SpaceAdminConsole console,
            final Map<String, String> parameters)
    {
        // Both arguments are required; null fails here instead of on first resolution.
        this.console = Validate.notNull(console);
        this.parameters = Validate.notNull(parameters);
    }

    // ********************************* Methods **********************************

    public String resolveParameter(final String parameterName)
    {
        final String parameterValue = parameters.get(parameterName);
        // The select parameter is resolved with encoding and is not HTML-decoded; all other
        // parameters are resolved and then decoded.
        if (SelectOnlyQueryBuilder.PARAM_SELECT.equals(parameterName))
        {
            return resolveSelectValue(parameterValue);
        }

        // Decoding happens after resolving, so values substituted from template references are
        // decoded as well.
        final String resolvedValue = resolveValue(parameterValue);
        return EncodingUtils.htmlDecode(resolvedValue);
    }

    public String resolveValue(final String input)
    {
        return console.resolveTemplateReference(input);
    }

    public String resolveSelectValue(final String input)
    {
        return console.resolveTemplateReferenceOrEncode(input);
    }
}
