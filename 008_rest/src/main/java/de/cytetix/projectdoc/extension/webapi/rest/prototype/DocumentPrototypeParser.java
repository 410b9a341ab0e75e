/*
 * Contract for reading a DocumentPrototypes collection, either from bytes decoded with a named
 * encoding or from a Reader.
 */
package de.cytetix.projectdoc.extension.webapi.rest.prototype;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

public interface DocumentPrototypeParser
{
    DocumentPrototypes execute(InputStream inputStream, String encoding) throws IOException;

    DocumentPrototypes execute(Reader reader) throws IOException;
}
