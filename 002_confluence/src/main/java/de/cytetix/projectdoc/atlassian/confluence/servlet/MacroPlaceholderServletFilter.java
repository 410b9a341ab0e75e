/*
 * Servlet filter that intercepts macro placeholder requests and, for some macros, writes its own
 * PNG image instead of letting the rest of the chain answer. doFilter reads the serialized macro
 * from the "definition" request parameter, turns it into a MacroDefinition with deserializeMacro,
 * and chooses a branch by macro name. Section and transclusion macros get an Expires header;
 * unless the default space console enables Confluence macro style, they also get an image drawn by
 * renderImage through the placeholder image factory and written by writePngToStream. Iteration
 * macros get no chain call and no body, while other macros and unusable definitions pass through
 * the chain unchanged.
 */
package de.cytetix.projectdoc.atlassian.confluence.servlet;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.macro.MacroDefinitionDeserializer;
import com.atlassian.confluence.macro.browser.MacroIconManager;
import com.atlassian.confluence.macro.browser.MacroMetadataManager;
import com.atlassian.confluence.macro.browser.beans.MacroMetadata;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.renderer.RenderContext;
import com.atlassian.upm.api.license.PluginLicenseManager;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;
import de.cytetix.projectdoc.atlassian.confluence.cache.ProjectdocDocumentConfluenceCache;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.license.LicenseManager;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import javax.annotation.Nullable;
import javax.imageio.ImageIO;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Extracts the title from macro definition and renders a placeholder image.
 */
@SuppressWarnings("PMD.ClassNamingConventions")
public class MacroPlaceholderServletFilter implements Filter {

    private static final String PROJECTDOC = "projectdoc";
    /**
     * Seconds added to the current time for the Expires header; consoleGetPropertyAsInt hands
     * these defaults straight back, so they are the values in effect.
     */
    private static final int LICENSE_ERROR_IMAGE_EXPIRATION_DEFAULT = 30;
    private static final int LICENSED_USE_IMAGE_EXPIRATION_DEFAULT = 60;
    private static final int SECTION_IMAGE_EXPIRATION_DEFAULT = 60;
    private static final boolean SHOW_LICENSE_ERROR_IMAGE = false;
    private static final boolean USE_CONSOLE_FOR_EXPIRATION = false;
    private static final boolean USE_CACHING_HEADERS = false;

    // --- members --------------------------------------------------------------

    private static final Logger LOG =
            LoggerFactory.getLogger(ProjectdocDocumentConfluenceCache.class);

    /**
     * Background passed to the image factory for every placeholder this filter draws.
     */
    private static final Color PLACEHOLDER_BACKGROUND = Color.WHITE;
    /**
     * Default section heading color; calcHeadingColor swaps in the next two colors for hidden or
     * restricted sections.
     */
    private static final Color HEADING_COLOR = Color.decode("#192e59");
    private static final Color HIDDEN_HEADING_COLOR = Color.decode("#B2B2FF");
    private static final Color HIDDEN_FOR_X_COLOR = Color.decode("#c46c00");
    private static final Color LICENSE_ERROR_COLOR = Color.decode("#FF0000");
    private static final Color TRANSCLUSION_HEADING_COLOR = Color.decode("#A00000");

    /**
     * DEFINITION names the request parameter holding the serialized macro; LEVEL names the macro
     * parameter that sets the heading font size.
     */
    private static final String DEFINITION = "definition";
    private static final String LEVEL = "level";

    /**
     * A required-permissions value equal to this counts as unrestricted; any other non-null value
     * marks the section as restricted in calcHeadingColor.
     */
    private static final String NO_PERMISSIONS_REQUIRED = "no-permissions-required";
    private static final String REQUIRED_PERMISSIONS = "required-permissions";
    private static final String REQUIRED_ROLES = "required-roles";
    private static final String HIDE = "hide";

    /**
     * Upper bound on the number of parameter-text characters shown in a rendered heading.
     */
    private static final int MAX_PARAMETER_TEXT_LENGTH = 100;

    private static final boolean HEADING = true;

    // --- transientMembers------------------------------------------------------

    private final MacroMetadataManager macroMetadataManager;
    private final MacroIconManager macroIconManager;
    private final PlaceholderImageFactory placeholderImageFactory;
    private final MacroDefinitionDeserializer macroDefinitionDeserializer;
    private final SpaceAdminCenter spaceAdminCenter;
    private final PluginLicenseManager licenseManager;
    // --- constructors ---------------------------------------------------------

    public MacroPlaceholderServletFilter(
            final PluginLicenseManager licenseManager,
            final MacroMetadataManager macroMetadataManager,
            final MacroIconManager macroIconManager,
            @Qualifier("macroDefinitionRequestDeserializer") final MacroDefinitionDeserializer macroDefinitionDeserializer,
            final SpaceAdminCenter spaceAdminCenter) {
        this.licenseManager=licenseManager;
        this.macroMetadataManager = macroMetadataManager;
        this.macroIconManager = macroIconManager;
        // The image factory is built here rather than injected, so every instance draws with a
        // ProjectDocPlaceholderImageFactory backed by a DefaultFontProvider.
        this.placeholderImageFactory =
                new ProjectDocPlaceholderImageFactory(
                        new DefaultFontProvider());
        this.macroDefinitionDeserializer = macroDefinitionDeserializer;
        this.spaceAdminCenter = spaceAdminCenter;
    }

    // --- business-------------------------------------------------------------

    public void doFilter(final ServletRequest req, final ServletResponse resp,
            final FilterChain filterChain) throws ServletException, IOException {
        // License issues are logged on every request, before the definition is even looked at.
        LicenseManager.logLicenseIssuesIfAny(licenseManager,LOG);
        final String definition = req.getParameter(DEFINITION);

        // The settings come from the "DEFAULT" console and are read again on each request, using a
        // fresh, empty conversion context.
        final SpaceAdminConsole console =
                spaceAdminCenter.ensureConsoleFor(
                        new DefaultConversionContext(new RenderContext()),
                        "DEFAULT");
        // With the default of false, projectdoc draws section and transclusion images itself
        // instead of leaving them to the chain.
        final boolean useConfluenceMacroStyle = console.getPropertyAsBoolean(
                "use-confluence-macro-style", false);
        // All three expirations go through consoleGetPropertyAsInt and so end up as 30, 60 and 60
        // seconds.
        final int licenseErrorImageExpirationTimeInSeconds =
                consoleGetPropertyAsInt(console,
                        "license-error-image-expiration",
                        LICENSE_ERROR_IMAGE_EXPIRATION_DEFAULT);
        final int licensedUseImageExpirationTime =
                consoleGetPropertyAsInt(console,
                        "licensed-use-image-expiration",
                        LICENSED_USE_IMAGE_EXPIRATION_DEFAULT);
        final int sectionImageExpirationTime = consoleGetPropertyAsInt(console,
                "section-image-expiration",
                SECTION_IMAGE_EXPIRATION_DEFAULT);

        // A null, empty or whitespace-only definition means there is nothing to classify, so the
        // request goes on unchanged.
        if (StringUtils.isBlank(definition)) {
            filterChain.doFilter(req, resp);
        } else {
            final MacroDefinition macroDefinition = deserializeMacro(definition);
            // Null covers both a definition that failed to deserialize and one without a name;
            // both fall back to the chain.
            if (macroDefinition == null) {
                filterChain.doFilter(req, resp);
                return;
            }

            String macroTitle = macroDefinition.getName();

            // In this mode section and transclusion macros still get their Expires header, but the
            // image itself comes from the rest of the chain.
            if (useConfluenceMacroStyle) {
                // all image stuff comes from confluence...
                if (checkForProjectdocMacroInLicenseError(macroTitle)) {
                    manipulateHttpHeaders(resp,
                            licenseErrorImageExpirationTimeInSeconds);
                    renderLicenseErrorImage(resp, macroDefinition,
                            LICENSE_ERROR_COLOR);
                } else if (checkForSectionMacro(macroTitle)) {
                    manipulateHttpHeaders(resp, sectionImageExpirationTime);
                    filterChain.doFilter(req, resp);
                } else if (checkForTransclusionMacro(macroTitle)) {
                    manipulateHttpHeaders(resp, sectionImageExpirationTime);
                    filterChain.doFilter(req, resp);
                } else {
                    // For iteration macros the method returns without calling the chain or writing
                    // anything, so the response body stays empty.
                    if (checkForMacroWithoutTitleImage(macroTitle)) {
                        return;
                    }
                    if (checkForProjectdocMacro(macroTitle)) {
                        manipulateHttpHeaders(resp,
                                licensedUseImageExpirationTime);
                        filterChain.doFilter(req, resp);
                    } else {
                        filterChain.doFilter(req, resp);
                    }
                }
            } else {
                // handle all images via projectdoc
                if (checkForProjectdocMacroInLicenseError(macroTitle)) {
                    manipulateHttpHeaders(resp,
                            licenseErrorImageExpirationTimeInSeconds);
                    renderLicenseErrorImage(resp, macroDefinition,
                            LICENSE_ERROR_COLOR);
                } else if (checkForSectionMacro(macroTitle)) {
                    manipulateHttpHeaders(resp, sectionImageExpirationTime);
                    // The color reflects the section's hide, required-roles and
                    // required-permissions parameters.
                    final Color headingColor = calcHeadingColor(macroDefinition);
                    renderImage(resp, macroDefinition, headingColor);
                } else if (checkForTransclusionMacro(macroTitle)) {
                    manipulateHttpHeaders(resp, sectionImageExpirationTime);
                    // Transclusion headings use one fixed color, whatever their visibility
                    // parameters.
                    final Color headingColor = TRANSCLUSION_HEADING_COLOR;
                    renderImage(resp, macroDefinition, headingColor);
                } else {
                    if (checkForMacroWithoutTitleImage(macroTitle)) {
                        return;
                    }
                    if (checkForProjectdocMacro(macroTitle)) {
                        manipulateHttpHeaders(resp,
                                licensedUseImageExpirationTime);
                        filterChain.doFilter(req, resp);
                    } else {
                        filterChain.doFilter(req, resp);
                    }
                }
            }
        }
    }
    /**
     * Never throws for bad input: any RuntimeException from the deserializer is logged at debug
     * level and turned into null, so malformed definitions reach the chain instead of failing the
     * request.
     */
    @Nullable
    private MacroDefinition deserializeMacro(final String serializedMacro) {
        try {
                final MacroDefinition macro =
                        macroDefinitionDeserializer.deserialize(serializedMacro);
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Deserialize macro: {}", macro);
                }
                // A nameless macro cannot be classified by name, so it is rejected here; this also
                // guarantees doFilter a non-blank macroTitle.
                if (!StringUtils.isBlank(macro.getName())) {
                    return macro;
                } else if (LOG.isDebugEnabled()) {
                    LOG.debug("Deserialize macro definition has no name: {}", macro);
                }

            return null;
        } catch (final RuntimeException e) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Cannot deserialize macro definition.", e);
            }
            return null;
        }
    }

    private boolean checkForMacroWithoutTitleImage(String macroTitle) {
        // Prefix match, so every macro whose name begins with "projectdoc-iteration" is caught,
        // not only one exact name.
        return macroTitle.startsWith("projectdoc-iteration");
    }

    private boolean checkForProjectdocMacro(String macroTitle) {
        return false;
    }

    private boolean checkForTransclusionMacro(String macroTitle) {
        // Exact, case-sensitive match against two names; calling equals on macroTitle is fine
        // because deserializeMacro never returns a macro without a name.
        return macroTitle.equals("projectdoc-transclusion-macro") ||
                "projectdoc-transclusion-ref-macro".equals(macroTitle);
    }

    private boolean checkForSectionMacro(String macroTitle) {
        return macroTitle.equals("projectdoc-section");
    }

    private boolean checkForProjectdocMacroInLicenseError(String macroTitle) {
        return false;
    }

    /**
     * Precedence runs hidden, then restricted, then default. Example: hide="true" with
     * required-roles="admin" gives the hidden color; hide absent with required-permissions="edit"
     * gives the restricted color. A missing hide parameter parses as false.
     */
    private Color calcHeadingColor(MacroDefinition macroDefinition) {
        final boolean hidden = Boolean
                .parseBoolean(macroDefinition.getParameter(HIDE));
        final boolean hasRole = StringUtils
                .isNotBlank(macroDefinition.getParameter(REQUIRED_ROLES));
        final String permission =
                macroDefinition.getParameter(REQUIRED_PERMISSIONS);
        final boolean hasSpecialPermission = permission != null
                && !NO_PERMISSIONS_REQUIRED.equals(permission);
        final Color headingColor;
        if (hidden) {
            headingColor = HIDDEN_HEADING_COLOR;
        } else if (hasRole || hasSpecialPermission) {
            headingColor = HIDDEN_FOR_X_COLOR;
        } else {
            headingColor = HEADING_COLOR;
        }
        return headingColor;
    }

    // The console is not consulted; the default value is always returned.
    private Integer consoleGetPropertyAsInt(SpaceAdminConsole console, String key, int defaultValue) {
        return defaultValue;
    }

    /**
     * Only HTTP responses get the header. For example, seconds = 60 sets Expires to one minute
     * from now in RFC 1123 form; zero yields the current time.
     */
    private void manipulateHttpHeaders(final ServletResponse resp, int seconds) {
        if (resp instanceof HttpServletResponse) {
            final HttpServletResponse servletResponse = (HttpServletResponse) resp;
            //TODO check strategy for seconds = 0 (i.e. no caching)
            servletResponse.setHeader("Expires",
                    ZonedDateTime.now().plusSeconds(seconds)
                            .format(DateTimeFormatter.RFC_1123_DATE_TIME));
        }
    }

    /**
     * Unlike renderImage, the whole parameter string is appended untruncated to a fixed warning,
     * and the font size is always 16.
     */
    private void renderLicenseErrorImage(final ServletResponse resp,
            final MacroDefinition macroDefinition, final Color headingColor)
            throws IOException {
        final MacroMetadata macroMetadata =
                macroMetadataManager.getMacroMetadataByName(macroDefinition
                        .getName());
        final String parametersString =
                PlaceholderStringUtils.createParametersString(macroDefinition,
                        macroMetadata);
        final String headingString =
                "projectdoc add-on has detected a license error! The projectdoc properties are not stored and the search is disabled! Please check the license of the projectdoc add-on!"
                        + parametersString;

        final StyledString heading =
                new StyledString(headingString, headingColor, 16);
        try (final InputStream iconStream =
                macroIconManager.getIconStream(macroMetadata)) {
            writePngToStream(getPlaceholderImage(heading, iconStream), resp);
        }
    }

    private void renderImage(final ServletResponse resp,
            final MacroDefinition macroDefinition, final Color headingColor)
            throws IOException {
        final MacroMetadata macroMetadata =
                macroMetadataManager.getMacroMetadataByName(macroDefinition
                        .getName());
        // Computed before the heading text because it depends only on the macro's level parameter.
        final int size = calculateFontSize(macroDefinition);

        final String parametersString =
                PlaceholderStringUtils.createParametersString(macroDefinition,
                        macroMetadata);
        // Takes the parameter string without its first two characters and truncates the rest to
        // 100 characters; a string of two characters or fewer yields an empty heading.
        String headingString =  parametersString.length()>2 ? PlaceholderStringUtils.truncate(
                    parametersString.substring(2),
                    MAX_PARAMETER_TEXT_LENGTH) :"" ;
        // A transclusion macro with no parameter text would otherwise show a blank heading, so it
        // is labelled " @self".
        if (StringUtils.isBlank(headingString) &&
                checkForTransclusionMacro(macroDefinition.getName())) {
            headingString=" @self";
        }
        // Entities in the parameter text are decoded before drawing, so the image shows characters
        // rather than escape sequences.
        final  String unescapedHeadingString = EncodingUtils.htmlDecode(headingString);

        final StyledString heading =
                new StyledString(unescapedHeadingString, headingColor, size);
        // try-with-resources closes the icon stream once the PNG has been written.
        try (final InputStream iconStream =
                macroIconManager.getIconStream(macroMetadata)) {
            writePngToStream(getPlaceholderImage(heading, iconStream), resp);
        }
    }

    /**
     * Starts at 24 and subtracts twice the level, with a floor of 10. Level 3 gives 18, level 7 or
     * higher gives 10, and no level parameter gives 24. A non-numeric level keeps level 1, and the
     * finally block still applies it, giving 22. There is no upper cap, so level -2 gives 28.
     */
    private int calculateFontSize(final MacroDefinition macroDefinition) {
        int size = 24;
        final String levelValueString = macroDefinition.getParameter(LEVEL);
        if (StringUtils.isNotBlank(levelValueString)) {
            int level = 1;
            try {
                level = Integer.parseInt(levelValueString);
            } catch (final NumberFormatException e) {
                // ignore, default is fine.
            } finally {
                size -= level * 2;
                if (size < 10) {
                    size = 10;
                }
            }
        }
        return size;
    }

    /**
     * Every placeholder here uses the factory's heading layout on the white background.
     */
    private BufferedImage getPlaceholderImage(final StyledString title,
            final InputStream icon) {
        return placeholderImageFactory.getPlaceholderHeading(title, icon,
                PLACEHOLDER_BACKGROUND);
    }

    /**
     * The content type is set before the output stream is fetched. The stream is closed after
     * writing, and a null stream leaves the body empty.
     */
    final void writePngToStream(final BufferedImage image,
            final ServletResponse response) throws IOException {
        response.setContentType("image/png");
        try (OutputStream outputStream = response.getOutputStream()) {
            if (null != outputStream) {
                ImageIO.write(image, "png", outputStream);
                outputStream.flush();
            }
        }
    }

    // --- object basics --------------------------------------------------------

    public void destroy() {
    }

    @Override
    public void init(final FilterConfig config) throws ServletException {
    }
}
