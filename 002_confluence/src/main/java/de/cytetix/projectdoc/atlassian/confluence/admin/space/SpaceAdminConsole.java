package de.cytetix.projectdoc.atlassian.confluence.admin.space;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.spaces.Space;

import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.tools.property.resolve.PropertyResolveContext;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Simplifies the access to standard properties of a project documentation
 * space.
 */
public interface SpaceAdminConsole
{
    // ********************************* Fields *********************************

    /** The key to store the console under. */
    public static final String KEY = SpaceAdminConsole.class.getName();

    /** The key to look for the console on the ConversionContext. */
    public static final String SPACE_CONSOLE_CONTEXT =
            "de.cytetix.projectdoc.space.console";

    // ********************************* Confluence types *****************************

    /**
     * Returns the space this console is bound to.
     *
     * @return the space this console is bound to, or {@code null} if no space
     *         was found.
     */
    @Nullable
    Space getSpace();

    /**
     * Creates the conversion context for the space managed by this console.
     * <p>
     * <b>Warning:</b> Depending on the implementation, this conversion context
     * does not relate the conversion context for the source document.
     * </p>
     *
     * @return the new conversion context.
     */
    ConversionContext createSpaceConversionContext();

    /**
     * May be null when no locale is bound to the space; calcLocale always computes one.
     */
    @Nullable
    Locale getLocale();

    /**
     * Unlike getLocale, this may fall back to a computed locale, such as the site default.
     */
    Locale calcLocale();

    /**
     * Null when no user space exists for the user.
     */
    @Nullable
    ProjectdocSpace getUserSpace();

    ProjectdocUser getUser();

    // ********************************* Properties *****************************

    @Nullable
    SpaceProperty getUnresolvedProperty(String name);

    /**
     * May be null when the property is defined nowhere.
     */
    @Nullable
    SpaceProperty getProperty(String name);

    /**
     * The default is returned when no property is found.
     */
    SpaceProperty getProperty(String name,
            SpaceProperty defaultProperty);

    /**
     * Null when the property is missing or has no value.
     */
    @Nullable
    String getPropertyAsString(String name);

    @Nullable
    String getPropertyAsString(PropertyResolveContext context, String name);

    /**
     * Gets the properties with inheritance and scope resolution.
     *
     * @param conversionContext
     *            the context to resolve the used properties on the originating
     *            page.
     * @return the list of resolved properties.
     */
    List<SpaceProperty> resolveProperties(
            ConversionContext conversionContext);

    /**
     * The names of the properties this console knows of.
     */
    Set<String> getPropertyNames();

    /**
     * The default is returned when the property is missing or blank.
     */
    String getPropertyAsString(String name,
            String defaultValue);

    boolean getPropertyAsBoolean(String name,
            boolean defaultValue);

    /**
     * Values that cannot be parsed give the default rather than an exception.
     */
    Integer getPropertyAsIntegerSafe(String name,
            Integer defaultValue);

    /**
     * Same as getPropertyAsIntegerSafe, but with primitive int values.
     */
    int getPropertyAsIntSafe(String name, int defaultValue);

    /**
     * The value is split at commas into a list.
     */
    List<String> getPropertyAsList(String name,
            String defaultValue);

    // ********************************* Spaces *****************************

    /**
     * Finds the first page that matches the given page title.
     *
     * @param pageTitle
     *            the title of the page to search for.
     * @return the first matching page, or {@code null} if no page matches the
     *         title in any of the spaces.
     */
    @Nullable
    Page calcFirstMatchingPage(String pageTitle);

    /**
     * The delegate spaces reachable from this space; may be empty.
     */
    ProjectdocSpaces calcDelegateSpaces();

    /**
     * Returns the closure of spaces defined by {@link RuntimeSpaceProperty#SP_SEARCH_SPACE_CLOSURE}.
     *
     * @param followLocalSpace
     *            flag indicating whether to refer to a locally defined
     *            {@code projectdoc.search-spaces} or not.
     * @return the closure of the search spaces.
     */
    ProjectdocSpaces calcSearchSpaces(boolean followLocalSpace);

    /**
     * Follows a locally defined search space list by default.
     */
    default ProjectdocSpaces calcSearchSpaces()
    {
        return calcSearchSpaces(true);
    }

    /**
     * Returns the closure of spaces defined by {@link RuntimeSpaceProperty#SP_REFERENCE_SPACE_CLOSURE}.
     *
     * @param followLocalSpace
     *            flag indicating whether to follow a local definition or not.
     * @return the closure of the reference spaces.
     */
    ProjectdocSpaces calcReferenceSpaces(boolean followLocalSpace);

    /**
     * Follows a local reference space definition by default.
     */
    default ProjectdocSpaces calcReferenceSpaces()
    {
        return calcReferenceSpaces(true);
    }

    // ********************************* Styles *****************************

    /**
     * Combines the classes given by the parameters into a computed value.
     *
     * @param parameters
     *            the macro parameters.
     * @param paramName
     *            the name of the override parameter.
     * @param defaultClass
     *            the default CSS class applied to the DIV of this macro.
     * @param parameterClass
     *            the CSS class applied to the DIV of this macro by the macro
     *            parameter.
     * @return the computed CSS class for the style.
     */
    @Nullable
    String calcCssClass(final Map<String, String> parameters,
            final String paramName, final String defaultClass,
            final String parameterClass);

    // ********************************* Features *******************************

    boolean doesPropertyMatch(String parameterName,
            String parameterValue);

    /**
     * Checks the property by its name only.
     */
    boolean isSpaceProperty(String name);

    /**
     * Checks if the property given is also defined for a space.
     *
     * @param property
     *            the property to check.
     * @return if the property is defined for a space.
     */
    boolean isSpaceProperty(DocumentProperty property);

    /**
     * Tells whether the space with the given key may be chosen as a delegate space.
     */
    boolean isDelegateSpaceSelectable(String spaceKey);

    boolean isUserSpaceSelectable(String spaceKey);

    /**
     * Checks whether this console may be cached.
     *
     * @return {@code true} if the console may be cached, {@code false}
     *         otherwise.
     */
    default boolean isConsoleCachable()
    {
        // By default consoles may be cached; implementations override this to prevent it.
        return true;
    }

    /**
     * Retrieves the title of the template page and checks its existence in the
     * space belonging to the page.
     *
     * @param templateReference
     *            the title of the template page refereed to.
     * @return the encoded name of the form {@code <SPACE>:<TITLE>}, in case a
     *         page with the {@code templateReference} was found. Otherwise, the
     *         {@code templateReference} is encoded as is and returned without
     *         confirming the existence.
     */
    String resolveTemplateReference(String templateReference);

    /**
     * Retrieves the title of the template page and checks its existence in the
     * space belonging to the page.
     *
     * @param templateReference
     *            the title of the template page refereed to.
     * @return the encoded name of the form {@code <SPACE>:<TITLE>}, in case a
     *         page with the {@code templateReference} was found. Otherwise, the
     *         {@code templateReference} is encoded and returned without
     *         confirming the existence.
     */
    String resolveTemplateReferenceOrEncode(String templateReference);
}
