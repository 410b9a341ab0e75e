/*
 * Gives macro code one object that answers parameter, property, feature and document queries while
 * Confluence renders a page. A nested builder collects services, macro parameters, body and
 * conversion context. Its build() creates the wrapped Confluence macro context and, when a
 * document service is present, a property fetcher. For a page entity with no document given, it
 * also loads that page's properties document. The property getters go through one private resolver
 * that tries macro parameters, context values, the user space, the document, the space console,
 * macro-context properties and finally a default, in that order. Typed getters turn the resolved
 * value into a boolean, integer, string or list, and most accessors return a fallback when the
 * macro context or console is absent.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.properties;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.ConversionContextOutputType;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.ProjectdocSpace;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceProperty;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.Headings;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentWithProperties;
import de.cytetix.projectdoc.atlassian.confluence.document.FragmentRenderer;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesLoadContext;
import de.cytetix.projectdoc.atlassian.confluence.document.Utils;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.PageConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.PropertyName;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.TranscludingContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.document.RenderingPropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.fragments.TranscludingContextHelper;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.ProjectdocConversionContext;
import de.cytetix.projectdoc.atlassian.confluence.util.LoggingUtils;
import de.cytetix.projectdoc.atlassian.confluence.webapi.rest.admin.FeaturesService;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProjectdocMacroContext implements MacroParameterContext
{
    private static final Logger LOG = LoggerFactory
            .getLogger(ProjectdocMacroContext.class);

    /**
     * Passed to the document service when documents are fetched, and used by build() to create the
     * property fetcher; exposed through getSpaceAdminCenter.
     */
    private final SpaceAdminCenter spaceAdminCenter;

    /**
     * May be null; the feature queries then log a warning and answer with false or null instead of
     * failing.
     */
    private final FeaturesService featuresService;

    /**
     * Set by build() only when a document service was given; while it is null the resolver skips
     * the document step entirely.
     */
    private final DocumentPropertyFetcher documentPropertyFetcher;

    private final ProjectdocDocumentService projectdocDocumentService;

    private final FragmentRenderer fragmentRenderer;

    /**
     * Holds parameters, body and conversion context; most accessors check it for null and fall
     * back to an empty value or the caller's default.
     */
    private final ConfluenceMacroContext macroContext;

    /**
     * Console of the current space; source of user-space and space-wide property values in the
     * resolver, and of CSS class and transclusion data.
     */
    private final SpaceAdminConsole spaceConsole;

    /**
     * Supplied by the builder or loaded in build() from a page entity; it stays null for other
     * entities, and then no document properties are resolved.
     */
    @Nullable
    private final DocumentWithProperties document;

    private ProjectdocMacroContext(final Builder builder)
    {
        this.spaceAdminCenter = builder.spaceAdminCenter;
        this.documentPropertyFetcher = builder.documentPropertyFetcher;
        this.projectdocDocumentService = builder.projectdocDocumentService;
        this.fragmentRenderer = builder.fragmentRenderer;
        this.macroContext = builder.macroContext;
        this.spaceConsole = builder.spaceConsole;
        this.document = builder.document;
        this.featuresService = builder.featuresService;
    }

    // ****************************************************************************
    // Public Methods
    // ****************************************************************************

    /**
     * Searches for the {@link ProjectdocDocument} for a page in an
     * initialized context.
     *
     * @param page
     *            the page for which to get the <em>ProjectDoc</em> properties.
     * @return the document with the properties or {@code null} if none have
     *         been set.
     */
    @Nullable
    public PropertiesDocument fetchDocument(final Page page)
    {
        // Wraps the page so that pages and other Confluence documents share one lookup path.
        final ConfluenceDocument document = new PageConfluenceDocument(page);
        return fetchDocument(document);
    }

    /**
     * Searches for the {@link ProjectdocDocument} for a Confluence document in
     * an initialized context.
     *
     * @param confluenceDocument
     *            the page or blogpost for which to get the <em>ProjectDoc</em>
     *            properties.
     * @return the document with the properties or {@code null} if none have
     *         been set.
     */
    @Nullable
    public PropertiesDocument fetchDocument(
            final ConfluenceDocument confluenceDocument)
    {
        // The load context carries the current conversion context, which is null when no macro
        // context exists.
        final PropertiesLoadContext loadContext = PropertiesLoadContext
                .createWithContext(getConversionContext());
        final ProjectdocDocument projectdocDocument = projectdocDocumentService
                .getDocumentFor(spaceAdminCenter, confluenceDocument,
                        loadContext);
        if (projectdocDocument != null)
        {
            return new PropertiesDocument(confluenceDocument,
                    projectdocDocument);        
        }
        return null;
    }

    /**
     * Wraps the page's properties document for rendering with the given i18n bean, this macro's
     * conversion context, the fragment renderer and the document service; returns null when the
     * page has no projectdoc properties.
     */
    @Nullable
    public RenderingPropertiesDocument fetchRenderingDocument(
            final Page page, final I18NBean i18n)
    {
        final PropertiesDocument document = fetchDocument(page);
        if (document != null)
        {
            final RenderingPropertiesDocument renderingDocument = RenderingPropertiesDocument
                    .create(spaceAdminCenter, i18n, document,
                            macroContext.getConversionContext(),
                            fragmentRenderer, projectdocDocumentService);
            return renderingDocument;
            
        }
        return null;
    }

    /**
     * Builds 'spaceKey.title', e.g. space key 'DOC' and title 'Intro' give 'DOC.Intro'; a blank
     * space key yields just the title, and a missing entity, blank title or missing conversion
     * context yields 'n/a'.
     */
    @Override
    public String getFullPageTitle()
    {
        final ContentEntityObject entity = getEntity();
        if (entity != null)
        {
            final String title = entity.getDisplayTitle();
            if (StringUtils.isNotBlank(title))
            {
                final ConversionContext conversionContext = getConversionContext();
                if (conversionContext != null)
                {
                    final String spaceKey = conversionContext.getSpaceKey();
                    if (StringUtils.isNotBlank(spaceKey))
                    {
                        return spaceKey + '.' + title;
                    }
                    return title;
                }
            }
        }
        return "n/a";
    }

    /**
     * Stores the value in the wrapped macro context; the int overload keeps the primitive type
     * when delegating.
     */
    public void setProperty(final String name, final Object value)
    {
        macroContext.setProperty(name, value);
    }

    public void setProperty(final String name, final int value)
    {
        macroContext.setProperty(name, value);
    }

    /**
     * True only when the page context's output type string equals Confluence's preview output
     * type; false without a conversion context.
     */
    public boolean isPreview()
    {
        final ConversionContext conversionContext = getConversionContext();
        if (conversionContext != null)
        {
            return ConversionContextOutputType.PREVIEW.value().equals(
                    conversionContext.getPageContext().getOutputType());
        }

        return false;
    }

    /**
     * A missing features service counts as the feature being off; the warning logs the calling
     * stack trace along with the feature name.
     */
    public boolean isFeatureActivated(final String featureName)
    {
        if (featuresService != null)
        {
            return featuresService.isFeatureActivated(featureName);
        }

        LOG.warn(
                "Features service not initialized, but queried for feature '{}':\n{}",
                featureName, LoggingUtils.getCytetixStackTrace());

        return false;
    }

    /**
     * Returns the value of a feature.
     *
     * @param featureName
     *            the name of the feature to get the value for.
     *
     * @return the value or {@code null} if no value is provided or the
     *         features service is not initialized.
     */
    @Nullable
    public String getFeature(final String featureName)
    {
        if (featuresService != null)
        {
            return featuresService.getFeature(featureName);
        }

        LOG.warn(
                "Features service not initialized, but queried for feature '{}':\n{}",
                featureName, LoggingUtils.getCytetixStackTrace());

        return null;
    }

    // ****************************************************************************
    // Nested classes
    // ****************************************************************************

    /**
     * Builder for {@link ProjectdocMacroContext} instances.
     */
    public static final class Builder
    {
        /**
         * The space admin center.
         */
        private SpaceAdminCenter spaceAdminCenter;

        /**
         * Optional; when it is never set, the built context answers feature queries with false or
         * null.
         */
        private FeaturesService featuresService;

        /**
         * The document property fetcher.
         */
        private DocumentPropertyFetcher documentPropertyFetcher;

        /**
         * The document service.
         */
        private ProjectdocDocumentService projectdocDocumentService;

        /**
         * Read only by fetchRenderingDocument in the built context.
         */
        private FragmentRenderer fragmentRenderer;

        /**
         * Parameters, body and conversion context land here, and build() turns them into the macro
         * context, so the order of those calls does not matter.
         */
        private final ConfluenceMacroContext.Builder macroContextBuilder = ConfluenceMacroContext.Builder
                .create();

        /**
         * Filled only inside build(), never by a setter.
         */
        private ConfluenceMacroContext macroContext;

        private SpaceAdminConsole spaceConsole;

        /**
         * Optional input; when left null, build() tries to load it from the page being rendered.
         */
        private DocumentWithProperties document;

        // ****************************************************************************
        // Public methods
        // ****************************************************************************

        /**
         * Factory method for building instances step by step.
         *
         * @return an empty builder to create a {@link ProjectdocMacroContext}
         *         from.
         */
        public static Builder create()
        {
            return new Builder();
        }

        /**
         * Initializes the Confluence Macro context with the document service.
         *
         * @param projectdocDocumentService
         *            the <em>ProjectDoc</em> specific Confluence service to
         *            query properties and documents.
         * @return this builder to chain calls for convenience.
         */
        public Builder with(final ProjectdocDocumentService projectdocDocumentService)
        {
            this.projectdocDocumentService = projectdocDocumentService;
            return this;
        }

        /**
         * The center feeds document fetching and the property fetcher, and the console feeds
         * space-level property resolution, CSS classes and transclusion.
         */
        public Builder with(final SpaceAdminCenter spaceAdminCenter,
                final SpaceAdminConsole spaceConsole)
        {
            this.spaceAdminCenter = spaceAdminCenter;
            this.spaceConsole = spaceConsole;

            return this;
        }

        public Builder with(final FeaturesService featuresService)
        {
            this.featuresService = featuresService;
            return this;
        }

        public Builder with(final FragmentRenderer fragmentRenderer)
        {
            this.fragmentRenderer = fragmentRenderer;
            return this;
        }

        /**
         * Supplying a document skips the page lookup in build().
         */
        public Builder with(final DocumentWithProperties document)
        {
            this.document = document;
            return this;
        }

        /**
         * The values only become part of the macro context when build() runs.
         */
        public Builder withParameters(final Map<String, String> parameters)
        {
            macroContextBuilder.setParameters(parameters);
            return this;
        }

        public Builder withBody(final String body)
        {
            macroContextBuilder.setBody(body);
            return this;
        }

        /**
         * Besides being wrapped in the macro context, this context's entity and space key select
         * the page whose document build() loads.
         */
        public Builder with(final ConversionContext conversionContext)
        {
            macroContextBuilder.setConversionContext(conversionContext);
            return this;
        }

        /**
         * The macro context is built first because its conversion context supplies the page to
         * load. The fetcher is only created if a document service was set, so without one no
         * document is loaded and the resolver's document step stays off, even for a document given
         * through with().
         */
        public ProjectdocMacroContext build()
        {
            macroContext = macroContextBuilder.build();

            if (projectdocDocumentService != null)
            {
                // initialize properties fetcher
                documentPropertyFetcher = DocumentPropertyFetcher
                        .createWithoutPageManager(spaceAdminCenter,
                                projectdocDocumentService);

                // Only a page entity triggers loading; blog posts and other entities leave the
                // document null.
                if (document == null && macroContext != null)
                {
                    final ConversionContext context = macroContext
                            .getConversionContext();
                    final ContentEntityObject entity = context.getEntity();
                    if (entity instanceof Page)
                    {
                        final Page page = (Page) entity;
                        // The space key comes from the conversion context, not from the page
                        // object.
                        document = documentPropertyFetcher.fetchDocument(page,
                                context.getSpaceKey());
                    }
                }
            }

            return new ProjectdocMacroContext(this);
        }
    }

    @Override
    public SpaceAdminCenter getSpaceAdminCenter()
    {
        return spaceAdminCenter;
    }

    /**
     * Null when no macro context exists, which makes getEntity, getFullPageTitle and isPreview
     * fall back.
     */
    @Override
    @Nullable
    public ConversionContext getConversionContext()
    {
        if (macroContext != null)
        {
            return macroContext.getConversionContext();
        }

        return null;
    }

    @Override
    @Nullable
    public ContentEntityObject getEntity()
    {
        final ConversionContext context = getConversionContext();
        if (context != null)
        {
            return context.getEntity();
        }

        return null;
    }

    /**
     * Creates a view on the conversion context of the macro.
     *
     * @return the conversion context view.
     * @throws IllegalStateException
     *             if the Confluence macro context is not set.
     */
    @Override
    public ProjectdocConversionContext createConversionContextView()
    {
        if (macroContext == null)
        {
            throw new IllegalStateException(
                    "The Confluence macro context must not be null!");
        }
        return macroContext.createConversionContextView();
    }

    public SpaceAdminConsole getConsole()
    {
        return spaceConsole;
    }

    /**
     * Without a macro context a new empty map is returned on each call, so changes made to it are
     * not kept.
     */
    public Map<String, String> getParameters()
    {
        if (macroContext != null)
        {
            return macroContext.getParameters();
        }

        return new HashMap<String, String>();
    }

    /**
     * Returns an empty string, not null, when no macro context exists.
     */
    public String getBody()
    {
        if (macroContext != null)
        {
            return macroContext.getBody();
        }

        return "";
    }

    /**
     * Returns the document given to the builder or loaded in build(); null for non-page entities
     * or when nothing was loaded.
     */
    @Deprecated
    @Nullable
    public DocumentWithProperties getDocument()
    {
        return document;
    }

    /**
     * Uses the property name's own boolean default as the fallback.
     */
    public Boolean getPropertyAsBoolean(final PropertyName name)
    {
        return getPropertyAsBoolean(name, name.getDefaultParameterAsBoolean());
    }

    /**
     * The default reaches the resolver as text: Boolean.TRUE becomes 'true', and null stays null.
     * A Boolean result is returned as is, and any other value is parsed, so 'TRUE' gives true and
     * 'yes' gives false.
     */
    public Boolean getPropertyAsBoolean(final PropertyName name,
            final Boolean defaultValue)
    {
        final Object instance = getProperty(name,
                Objects.toString(defaultValue, null));
        if (instance instanceof Boolean)
        {
            return (Boolean) instance;
        }
        if (instance != null)
        {
            return Boolean.valueOf(String.valueOf(instance));
        }

        return defaultValue;
    }

    /**
     * Wraps the plain name, and substitutes the default if the lookup yields null.
     */
    public Boolean getPropertyAsBoolean(final String name,
            final Boolean defaultValue)
    {
        final PropertyName propertyName = new PropertyName(name);
        final Boolean value = getPropertyAsBoolean(propertyName, defaultValue);
        if (value == null)
        {
            return defaultValue;
        }

        return value;
    }

    /**
     * Looks up with a null default, so the primitive default applies only when no source supplies
     * a value.
     */
    public boolean getPropertyAsBoolean(final String name,
            final boolean defaultValue)
    {
        final Boolean booleanValue = getPropertyAsBoolean(name, null);
        if (booleanValue != null)
        {
            return booleanValue;
        }

        return defaultValue;
    }

    /**
     * Raw resolved value, which may be a non-string object from the context; null when no source
     * has it.
     */
    @Nullable
    public Object getProperty(final String name)
    {
        final PropertyName propertyName = new PropertyName(name);
        return getProperty(propertyName, null);
    }

    /**
     * Blank results count as missing: a resolved value of '   ' returns the default instead.
     */
    public String getProperty(final String name, final String defaultValue)
    {
        final PropertyName propertyName = new PropertyName(name);
        final String value = Objects
                .toString(getProperty(propertyName, defaultValue), null);
        if (StringUtils.isBlank(value))
        {
            return defaultValue;
        }
        return value;
    }

    /**
     * No default is used; null when nothing resolves, otherwise the value's toString.
     */
    public String getPropertyAsString(final String name)
    {
        final PropertyName propertyName = new PropertyName(name);
        return Objects.toString(getProperty(propertyName, null), null);
    }

    public String getPropertyAsString(final PropertyName name)
    {
        return Objects.toString(getProperty(name, null), null);
    }

    /**
     * Same blank-to-default rule as the String overload, e.g. an empty string found in the
     * document yields defaultValue.
     */
    public String getPropertyAsString(final PropertyName name,
            final String defaultValue)
    {
        final String value = Objects.toString(getProperty(name, defaultValue),
                null);
        if (StringUtils.isBlank(value))
        {
            return defaultValue;
        }
        return value;
    }

    public Object getProperty(final PropertyName name)
    {
        return getProperty(name, null);
    }

    /**
     * Unwraps the resolver's container, dropping the document property that came with the value.
     */
    @Nullable
    public Object getProperty(final PropertyName propertyName,
            final String defaultParameterValue)
    {
        final PropertyValueContainer value = internalGetProperty(propertyName,
                defaultParameterValue);
        if (value != null)
        {
            return value.value;
        }

        return null;
    }

    /**
     * Pairs a resolved value with the document property it came from. The property is set only by
     * the document step, which lets getPropertyAsList use that property's own splitting.
     */
    private static final class PropertyValueContainer
    {
        private final Object value;

        private final DocumentProperty property;

        private PropertyValueContainer(final Object value)
        {
            this(value, null);
        }

        private PropertyValueContainer(final Object value,
                final DocumentProperty property)
        {
            this.value = value;
            this.property = property;
        }
    }

    /**
     * Normal mode: macro parameters are consulted only when the macro context is in override mode.
     */
    @Nullable
    private PropertyValueContainer internalGetProperty(
            final PropertyName propertyName, final String defaultParameterValue)
    {
        return internalGetProperty(propertyName, defaultParameterValue, false);
    }

    /**
     * Parameter mode: macro parameters are checked first, whatever the override flag says.
     */
    @Nullable
    public PropertyValueContainer resolveParameter(
            final PropertyName propertyName, final String defaultParameterValue)
    {
        return internalGetProperty(propertyName, defaultParameterValue, true);
    }

    /**
     * A null boolean default on the name counts as false.
     */
    public boolean resolveParameterAsBoolean(final PropertyName propertyName)
    {
        return resolveParameterAsBoolean(propertyName,
                Boolean.TRUE.equals(propertyName.getDefaultParameterAsBoolean()));
    }

    /**
     * The resolver gets no default, so the given primitive default applies when nothing resolves;
     * otherwise Boolean.parseBoolean decides, e.g. 'True' gives true and 'on' gives false.
     */
    public boolean resolveParameterAsBoolean(final PropertyName propertyName,
            final boolean defaultParameterValue)
    {
        final PropertyValueContainer value = internalGetProperty(propertyName,
                null, true);
        if (value != null && value.value != null)
        {
            return Boolean.parseBoolean(ObjectUtils.toString(value.value, null));
        }
        return defaultParameterValue;
    }

    /**
     * Tries each source in turn and returns at the first hit. The order of the blocks below sets
     * precedence, so moving a block changes which source wins.
     */
    @Nullable
    private PropertyValueContainer internalGetProperty(
            final PropertyName propertyName, final String defaultParameterValue,
            final boolean parameterMode)
    {
        final String name = propertyName.getName();

        if (macroContext != null)
        {
            // A non-blank parameter wins here, but the marker 'space-default' falls through to the
            // other sources just like a blank value.
            if (parameterMode || macroContext.isOverride())
            {
                final String paramValue = macroContext.getParameter(
                        propertyName,
                        propertyName.hasDefaultParameterValue(
                                defaultParameterValue));
                if (StringUtils.isNotBlank(paramValue)
                        && !"space-default".equals(paramValue))
                {
                    return new PropertyValueContainer(paramValue);
                }
            }

            // Values already held by the conversion context come before any space or document
            // value, and are returned without applyToContext.
            final Object propertyValue = macroContext
                    .getPropertyFromContext(propertyName);
            if (propertyValue != null)
            {
                return new PropertyValueContainer(propertyValue);
            }
        }

        // The user's own space setting beats the document only for properties the console marks as
        // user-selectable, and never for a property carrying the 'space-local' control.
        if (spaceConsole != null && spaceConsole.isUserSpaceSelectable(name))
        {
            final ProjectdocSpace userSpace = spaceConsole.getUserSpace();
            if (userSpace != null)
            {
                final SpaceProperty property = userSpace
                        .getSpacePropertyOrDefault(name);
                if (property != null && !property.hasControl("space-local"))
                {
                    final String propertyValue = property
                            .getNormalizedOriginalValue();
                    if (propertyValue != null)
                    {
                        return new PropertyValueContainer(
                                applyToContext(propertyName, propertyValue));
                    }
                }
            }
        }

        // Document values still containing '${' are skipped so that a later source or the default
        // can answer; a match keeps its document property for list splitting.
        if (document != null && documentPropertyFetcher != null)
        {
            final String propertyValue = documentPropertyFetcher
                    .getNormalizedOriginalPropertyValue(document, name);
            if (propertyValue != null && !propertyValue.contains("${"))
            {
                final DocumentProperty property = document
                        .getProperty(name);
                return new PropertyValueContainer(
                        applyToContext(propertyName, propertyValue),
                        property);
            }
        }

        // Space-wide value from the console, checked after the document, so a document value
        // overrides it.
        if (spaceConsole != null)
        {
            final String propertyValue = spaceConsole.getPropertyAsString(name);
            if (propertyValue != null)
            {
                return new PropertyValueContainer(
                        applyToContext(propertyName, propertyValue));
            }
        }

        // Last real source: a property the macro context holds under this name, resolved through
        // the Object overload of applyToContext.
        if (macroContext != null)
        {
            final Object propertyValue = macroContext.getProperty(propertyName);
            if (propertyValue != null)
            {
                return new PropertyValueContainer(
                        applyToContext(propertyName, propertyValue));
            }
        }

        // The caller's default is returned unchanged, without applyToContext.
        if (defaultParameterValue != null)
        {
            return new PropertyValueContainer(defaultParameterValue);
        }

        return null;
    }

    /**
     * Reads the macro context directly and bypasses parameters, spaces and the document; null
     * without a macro context.
     */
    public Object getConversionContextProperty(final String name)
    {
        if (macroContext != null)
        {
            return macroContext.getProperty(new PropertyName(name, true));
        }

        return null;
    }

    /**
     * Only a real Boolean counts; a stored string 'true' still returns the default.
     */
    public boolean getConversionContextPropertyAsBoolean(final String name,
            final boolean defaultValue)
    {
        final Object value = getConversionContextProperty(name);
        if (value instanceof Boolean)
        {
            return (Boolean) value;
        }
        return defaultValue;
    }

    /**
     * Only an Integer instance counts; a Long or the string '5' returns the default.
     */
    public int getConversionContextPropertyAsInt(final String name,
            final int defaultValue)
    {
        final Object value = getConversionContextProperty(name);
        if (value instanceof Integer)
        {
            return (Integer) value;
        }
        return defaultValue;
    }

    /**
     * Lets the property name apply the value to the conversion context; without a macro context
     * the value passes through unchanged. Java picks this overload for Object-typed values, and
     * the String overload for string values.
     */
    private Object applyToContext(final PropertyName propertyName,
            final Object propertyValue)
    {
        if (macroContext != null)
        {
            final ConversionContext context = macroContext
                    .getConversionContext();
            return propertyName.applyToContext(context, propertyValue);
        }
        return propertyValue;
    }

    private String applyToContext(final PropertyName propertyName,
            final String propertyValue)
    {
        if (macroContext != null)
        {
            final ConversionContext context = macroContext
                    .getConversionContext();
            return propertyName.applyToContext(context, propertyValue);
        }
        return propertyValue;
    }

    /**
     * Null when no space console was supplied.
     */
    public ProjectdocSpace getUserSpace()
    {
        if (spaceConsole != null)
        {
            return spaceConsole.getUserSpace();
        }

        return null;
    }

    /**
     * False without a console, whatever the expected value.
     */
    public boolean doesSpacePropertyMatch(final String name,
            final String expectedValue)
    {
        if (spaceConsole != null)
        {
            return spaceConsole.doesPropertyMatch(name, expectedValue);
        }
        return false;
    }

    /**
     * Passes the macro parameters so the console can weigh the parameter against the space
     * setting; without a console the default is returned.
     */
    public String calcCssClass(final String cssClassParam,
            final String cssClassSpace, final String defaultCssClassValue)
    {
        if (spaceConsole != null)
        {
            return spaceConsole.calcCssClass(macroContext.getParameters(),
                    cssClassParam, cssClassSpace, defaultCssClassValue);
        }

        return defaultCssClassValue;
    }

    /**
     * Integer.decode accepts signs and radix prefixes: '0x1F' gives 31, '#10' gives 16 and '010'
     * gives 8. The default applies only when nothing resolves, while a blank or non-numeric value
     * throws NumberFormatException.
     */
    public Integer getPropertyAsInteger(final PropertyName name,
            final Integer defaultValue) throws NumberFormatException
    {
        final String valueString = getPropertyAsString(name);
        if (valueString == null)
        {
            return defaultValue;
        }
        return Integer.decode(valueString);
    }

    public Integer getPropertyAsIntegerSafe(final String name,
            final Integer defaultValue)
    {
        final PropertyName propertyName = new PropertyName(name);
        return getPropertyAsIntegerSafe(propertyName, defaultValue);
    }

    /**
     * Turns any NumberFormatException into the default, so 'abc' or '' yields defaultValue.
     */
    public Integer getPropertyAsIntegerSafe(final PropertyName name,
            final Integer defaultValue)
    {
        try
        {
            return getPropertyAsInteger(name, defaultValue);
        }
        catch (final NumberFormatException e)
        {
            return defaultValue;
        }
    }

    /**
     * Document-sourced values are split by the document property's own rules, and all others by
     * comma. No value gives an empty immutable list, and a found value gives the fixed-size list
     * from Arrays.asList.
     */
    public List<String> getPropertyAsList(final String name,
            final String defaultValue)
    {
        final PropertyName propertyName = new PropertyName(name);
        final PropertyValueContainer value = internalGetProperty(propertyName,
                defaultValue);
        if (value == null)
        {
            return Collections.emptyList();
        }
        final String stringValue = ObjectUtils.toString(value.value, null);
        if (stringValue == null)
        {
            return Collections.emptyList();
        }
        return Arrays.asList(value.property == null
                ? Utils.splitByComma(stringValue)
                : value.property.splitToElements(stringValue));
    }

    public List<String> getPropertyAsList(final String key)
    {
        return getPropertyAsList(key, null);
    }

    /**
     * Only the name's text is used; any default held by the PropertyName is ignored here.
     */
    public List<String> getPropertyAsList(final PropertyName name,
            final String defaultValue)
    {
        return getPropertyAsList(name.getName(), defaultValue);
    }

    @Override
    public String getParameter(final String name)
    {
        return getParameter(name, null);
    }

    /**
     * Plain parameter read that does not use the property resolver; the default is returned when
     * no macro context exists.
     */
    @Override
    public String getParameter(final String name, final String defaultValue)
    {
        if (macroContext != null)
        {
            return macroContext.getParameter(name, defaultValue);
        }

        return defaultValue;
    }

    @Override
    public boolean getParameterAsBoolean(final String name,
            final boolean defaultValue)
    {
        if (macroContext != null)
        {
            return macroContext.getParameterAsBoolean(name, defaultValue);
        }

        return defaultValue;
    }

    /**
     * The one-argument CSS getters pass a null default.
     */
    public String getParameterAsCss(final String name)
    {
        return getParameterAsCss(name, null);
    }

    public String getParameterAsEncodedCss(final String name)
    {
        return getParameterAsEncodedCss(name, null);
    }

    public String getParameterAsCss(final String name,
            final String defaultValue)
    {
        if (macroContext != null)
        {
            return macroContext.getParameterAsCss(name, defaultValue);
        }

        return defaultValue;
    }

    public String getParameterAsEncodedCss(final String name,
            final String defaultValue)
    {
        if (macroContext != null)
        {
            return macroContext.getParameterAsEncodedCss(name, defaultValue);
        }

        return defaultValue;
    }

    /**
     * The requiredValues argument goes unchanged to the macro context.
     */
    public String getParameterAsEncodedCss(final String name,
            final String requiredValues, final String defaultValue)
    {
        if (macroContext != null)
        {
            return macroContext.getParameterAsEncodedCss(name, requiredValues,
                    defaultValue);
        }

        return defaultValue;
    }

    /**
     * Both flags come from macro parameters and default to false; the helper combines them with
     * the console and the transcluded page.
     */
    public TranscludingContext createTranscludingContext(
            final ContentEntityObject transcludedPage)
    {
        final boolean addAdditionalHeading = macroContext
                .getParameterAsBoolean("render-document-name-as-heading", false);
        final boolean hasNumber = macroContext
                .getParameterAsBoolean(Headings.ENABLE_HEADING_NUMBERS, false);

        final TranscludingContextHelper helper = new TranscludingContextHelper(
                spaceConsole, transcludedPage, addAdditionalHeading, hasNumber);
        return helper.createTranscludingContext();
    }

    /**
     * Produces multi-line text listing the macro context, console and document.
     */
    @Override
    public String toString() {
        return "\n  Macro Context: " + macroContext
                + "\n  Space Console for: " + spaceConsole
                + "\n  Docment: " + document;
    }
}
