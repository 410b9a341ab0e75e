/*
 * Inspects the first Accept header value of a request to decide whether a Java properties or a CSV
 * response is wanted, and for CSV builds the matching CsvConfig.
 */
package de.cytetix.projectdoc.extension.webapi.rest.types;

import de.cytetix.projectdoc.extension.webapi.rest.response.CsvResponseCreator;

import java.util.List;

import javax.annotation.CheckForNull;
import javax.ws.rs.core.HttpHeaders;

public class ContentType {
    public static final String TEXT_PROPERTIES = "text/x-java-properties";
    public static final String TEXT_CSV = "text/csv";
    public static final String APPLICATION_VND_MS_EXCEL = "application/vnd.ms-excel";

    private ContentType() {
        // utility class
    }

    public static boolean isPropertiesRequested(final HttpHeaders headers) {
        final List<String> acceptHeaders = headers
                .getRequestHeader("accept");
        // Only the first Accept value is used, and it must equal the media type string exactly; a
        // missing or empty header means false.
        if (acceptHeaders != null && !acceptHeaders.isEmpty()) {
            final String accept = acceptHeaders.get(0);

            return TEXT_PROPERTIES.equals(accept);
        }

        return false;
    }

    @CheckForNull
    public static CsvResponseCreator.CsvConfig isCsvRequested(final HttpHeaders headers) {
        final List<String> acceptHeaders = headers
                .getRequestHeader("accept");
        if (acceptHeaders != null && !acceptHeaders.isEmpty()) {
            final String accept = acceptHeaders.get(0);
            if (TEXT_CSV.equals(accept)) {
                // Plain CSV uses a comma with a line feed, while the Excel type below uses a
                // semicolon with carriage return and line feed.
                final CsvResponseCreator.CsvConfig config = new CsvResponseCreator.CsvConfig(',', "\n");
                return config;
            }
            if (APPLICATION_VND_MS_EXCEL.equals(accept)) {
                final CsvResponseCreator.CsvConfig config = new CsvResponseCreator.CsvConfig(';', "\r\n");
                return config;
            }
        }

        // Null means neither CSV type was asked for, including when the Accept header is missing.
        return null;
    }
}
