/*
 * JAX-RS provider that reads a text/x-java-properties request body into a DocumentModel, adding
 * every property with null controls; it mirrors the input-model reader but passes no position.
 */
package de.cytetix.projectdoc.extension.webapi.rest.types;

import de.cytetix.projectdoc.extension.webapi.rest.model.DocumentModel;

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

@Provider
public class PropertiesMessageBodyReader implements
        MessageBodyReader<DocumentModel> {
    /**
     * Matched against the generic type's name, so this reader applies only where the declared type
     * is exactly DocumentModel.
     */
    private static final String GENERIC_TYPE = "de.cytetix.projectdoc.extension.webapi.rest.model.DocumentModel";

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isReadable(final Class<?> type, final Type genericType,
            final Annotation[] annotations, final MediaType mediaType) {
        // The full media type string must equal text/x-java-properties, so a variant with
        // parameters is not accepted.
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
    public DocumentModel readFrom(
            final Class<DocumentModel> type,
            final Type genericType,
            final Annotation[] annotations,
            final MediaType mediaType,
            final MultivaluedMap<String, String> httpHeaders,
            final InputStream entityStream) throws IOException,
            WebApplicationException {
        final Properties properties = new Properties();
        properties.load(entityStream);

        final DocumentModel model = new DocumentModel();

        // Iteration order is undefined, so the model receives properties in no fixed order.
        for (final String name : properties.stringPropertyNames()) {
            final String value = properties.getProperty(name);
            final String controls = null;
            model.addDocumentProperty(name, value, controls);
        }

        return model;
    }
}
