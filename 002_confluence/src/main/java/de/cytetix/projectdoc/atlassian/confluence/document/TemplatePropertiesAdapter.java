package de.cytetix.projectdoc.atlassian.confluence.document;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceProperty;
import de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.document.TemplateProperties;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.SelectedPropertyPath;

import javax.annotation.Nullable;

/**
 * Adapter for the {@link de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.document.TemplateProperties} to provide access to the space properties and properties of the document.
 */
public class TemplatePropertiesAdapter
        implements TemplateProperties {
    /**
     * The console to query for space properties. May be {@code null}.
     */
    @Nullable
    private final SpaceAdminConsole console;
    /**
     * The context to use for paths to properties. May be {@code null}.
     */
    private final SelectedPropertyPath.PathContext pathContext;
    /**
     * The conversion context for the root document.
     */
    private final ConversionContext rootContext;
    /**
     * The document to provide properties.
     */
    private final ProjectdocPropertiesDocumentFacade document;

    /**
     * Creates the instance for the given conversion context.
     *
     * @param rootContext used to initialize local space admin context.
     */
    public TemplatePropertiesAdapter(final ConversionContext rootContext) {
        this(null, rootContext, null);
    }

    /**
     * Creates an adapter instance.
     *
     * @param rootContext used to initialize local space admin context.
     * @param document
     *     the document to fetch the reference properties from and obtain further
     *     storage information.
     */
    public TemplatePropertiesAdapter(final ConversionContext rootContext,
                                     final ProjectdocPropertiesDocumentFacade document) {
        this(null, rootContext, document);
    }

    /**
     * Creates an adapter instance.
     *
     * @param pathContext used for selecting reference paths.
     * @param rootContext used to initialize local space admin context.
     * @param document
     *     the document to fetch the reference properties from and obtain further
     *     storage information.
     */
    public TemplatePropertiesAdapter(final SelectedPropertyPath.PathContext pathContext,
                                     final ConversionContext rootContext,
                                     final ProjectdocPropertiesDocumentFacade document) {
        this(null, pathContext, rootContext, document);
    }

    /**
     * Creates an adapter instance.
     *
     * @param console used to obtain the documentation console. Can be omitted, if a fallback shall
     *     be used.
     * @param pathContext used for selecting reference paths.
     * @param rootContext used to initialize local space admin context.
     * @param document
     *     the document to fetch the reference properties from and obtain further
     *     storage information.
     */
    public TemplatePropertiesAdapter(@Nullable final SpaceAdminConsole console,
                                     final SelectedPropertyPath.PathContext pathContext,
                                     final ConversionContext rootContext,
                                     final ProjectdocPropertiesDocumentFacade document) {
        this.console = console;
        this.pathContext = pathContext;
        this.rootContext = rootContext;
        this.document = document;
    }

    // ********************************************************************************
    // +++ Delegation +++
    // ********************************************************************************

    /**
     * {@inheritDoc}
     */
    @Override
    public DocumentProperty getProperty(final String name) {
        final SelectedPropertyPath.SelectedRenderedProperty property = getSelectedProperty(name);

        if (property != null) {
            return property.getProperty();
        }

        return null;
    }

    /**
     * Provides the property selected by the given path.
     *
     * @param path the path to select the property.
     * @return the selected property.
     */
    @Override
    public SelectedPropertyPath.SelectedRenderedProperty getSelectedProperty(final String path) {
        // Lookup order: path selection in the document, then the plain document property, then the
        // space property. A first match that is not valid is kept as a fallback and returned only
        // if no later source gives a valid one.
        SelectedPropertyPath.SelectedRenderedProperty defaultProperty = null;

        if (document != null) {
            if (pathContext != null) {
                final SelectedPropertyPath propertyPath = SelectedPropertyPath.fromString(path);
                final ConversionContext context = document.createContext(rootContext);
                final SelectedPropertyPath.SelectedRenderedProperty property =
                        propertyPath.fetchSelectedProperty(pathContext, context, document);

                // A property only counts if it is not marked "is-no-template" and its normalized
                // rendered value exists and has no unresolved "${" placeholder.
                if (isValidDocumentProperty(property)) {
                    return property;
                } else {
                    defaultProperty = property;
                }
            }

            final DocumentProperty property = document.getProperty(path);
            if (isValidDocumentProperty(property)) {
                return SelectedPropertyPath.SelectedRenderedProperty.createDocumentProperty(document, property);
            } else if (defaultProperty == null && property != null) {
                defaultProperty = SelectedPropertyPath.SelectedRenderedProperty.createDocumentProperty(document,
                                                                                                       property);
            }
        }

        if (console != null) {
            final SelectedPropertyPath propertyPath = SelectedPropertyPath.fromString(path);
            final SpaceProperty spaceProperty = console.getProperty(path);
            if (spaceProperty != null) {
                final DocumentProperty documentProperty = spaceProperty.getProperty();
                if (documentProperty != null) {
                    // createSelectedPath always returns its non-null argument, so this check
                    // always passes and the space property is used even when it is not valid,
                    // unlike in getSelectedPath.
                    final SelectedPropertyPath spacePropertyPath = createSelectedPath(propertyPath, documentProperty,
                                                                                      true);
                    if (spacePropertyPath != null) {
                        return SelectedPropertyPath.SelectedRenderedProperty
                                .createSpaceProperty(spaceProperty.getProperty());
                    }
                }
            }
        }

        return defaultProperty;
    }

    /**
     * Returns false for a null selection so callers can pass lookup results directly.
     */
    private static boolean isValidDocumentProperty(
            final SelectedPropertyPath.SelectedRenderedProperty property) {
        if (property != null) {
            final DocumentProperty documentProperty = property.getProperty();
            return isValidDocumentProperty(documentProperty);
        }

        return false;
    }

    private static boolean isValidDocumentProperty(final DocumentProperty documentProperty) {
        // A value still holding "${" is treated as an unresolved template and rejected, so lookup
        // falls through to the next source.
        if (documentProperty != null && !documentProperty.hasControl("is-no-template")) {
            final DocumentPropertyValue value = documentProperty.getValue();
            if (value != null) {
                final String renderedValue = value.getNormalizedRenderedValue();

                if (renderedValue != null && !renderedValue.contains("${")) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SelectedPropertyPath getSelectedPath(final String path) {
        // Same source order as getSelectedProperty, but returns the path with the selected
        // property appended instead of only the property.
        SelectedPropertyPath defaultPropertyPath = null;

        if (document != null) {
            final SelectedPropertyPath propertyPath = SelectedPropertyPath.fromString(path);
            if (pathContext != null) {
                final ConversionContext context = document.createContext(rootContext);
                // Fills the path in place; the result is read back through
                // propertyPath.getProperty().
                propertyPath.fetchSelectedProperty(pathContext, context, document);

                if (isValidDocumentProperty(propertyPath.getProperty())) {
                    return propertyPath;
                } else {
                    defaultPropertyPath = propertyPath;
                }
            }

            final DocumentProperty documentProperty = document.getProperty(path);
            if (documentProperty != null) {
                final SelectedPropertyPath.SelectedRenderedProperty property =
                        SelectedPropertyPath.SelectedRenderedProperty
                                .createDocumentProperty(document, documentProperty);
                // The same path instance may already hold elements from the selection above, so
                // the document property is appended after them.
                propertyPath.getPathElements().add(property);
                propertyPath.setProperty(property);

                if (isValidDocumentProperty(property)) {
                    return propertyPath;
                } else {
                    defaultPropertyPath = propertyPath;
                }
            }
        }

        if (console != null) {
            final SelectedPropertyPath propertyPath = SelectedPropertyPath.fromString(path);

            final SpaceProperty spaceProperty = console.getProperty(path);
            // Unlike the document case, an invalid space property is never returned as a fallback.
            if (spaceProperty != null && isValidDocumentProperty(spaceProperty.getProperty())) {
                return createSelectedPath(propertyPath, spaceProperty.getProperty(), true);
            }
        }

        return defaultPropertyPath;
    }

    /**
     * Mutates and returns the given path: appends the property as last element and makes it the
     * selected one.
     */
    private SelectedPropertyPath createSelectedPath(final SelectedPropertyPath propertyPath,
                                                    final DocumentProperty property,
                                                    final boolean isSpace) {
        final SelectedPropertyPath.SelectedRenderedProperty selectedProperty =
                isSpace ? SelectedPropertyPath.SelectedRenderedProperty.createSpaceProperty(property)
                        : SelectedPropertyPath.SelectedRenderedProperty.createDocumentProperty(document, property);
        propertyPath.getPathElements().add(selectedProperty);
        propertyPath.setProperty(selectedProperty);
        return propertyPath;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getUrlPath() {
        if (document != null) {
            return document.getUrlPath();
        }

        return null;
    }
}
