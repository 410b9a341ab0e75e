/*
 * JAX-RS provider that reads a text/x-java-properties request body into a DocumentInputModel for
 * document updates, adding each property with no controls and the REPLACE_OR_ADD position.
 */
package de.cytetix.projectdoc.extension.webapi.rest.types;

import de.cytetix.projectdoc.atlassian.confluence.tools.page.PropertyLocator;
import de.cytetix.projectdoc.extension.webapi.rest.model.DocumentInputModel;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Properties;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.Provider;

/**
 * Reads a properties file for document updates.
 */
@Provider
public class PropertiesInputMessageBodyReader implements
        MessageBodyReader<DocumentInputModel> {
    /**
     * Compared with the generic type's name, so only parameters declared exactly as
     * DocumentInputModel use this reader.
     */
    private static final String GENERIC_TYPE = "de.cytetix.projectdoc.extension.webapi.rest.model.DocumentInputModel";

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isReadable(final Class<?> type, final Type genericType,
            final Annotation[] annotations, final MediaType mediaType) {
        // The media type's full string form must equal the properties type, so a type carrying
        // parameters is not matched.
        final String requestedType = mediaType.toString();
        final boolean isReadable = ContentType.TEXT_PROPERTIES
                .equals(requestedType)
                && GENERIC_TYPE.equals(genericType
                        .getTypeName());
        return isReadable;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DocumentInputModel readFrom(
            final Class<DocumentInputModel> type,
            final Type genericType,
            final Annotation[] annotations,
            final MediaType mediaType,
            final MultivaluedMap<String, String> httpHeaders,
            final InputStream entityStream) throws IOException,
            WebApplicationException {
        final Properties properties = new Properties();
        properties.load(entityStream);

        final DocumentInputModel model = new DocumentInputModel();

        // stringPropertyNames has no defined order, so properties are added in no fixed sequence.
        for (final String name : properties.stringPropertyNames()) {
            final String value = properties.getProperty(name);
            final String controls = null;
            model.addDocumentProperty(name, value, controls,
                    PropertyLocator.Position.REPLACE_OR_ADD);
        }

        return model;
    }
}
