/*
 * Turns an uploaded CSV stream into created or updated documents. It builds a prototype factory
 * from the context, picks a parser by the single-document flag and decodes the stream with the
 * encoding taken from the HTTP headers. It then hands all resulting prototypes to
 * DocumentCreateOrUpdateService. Parsing completes before any document is written, so an exception
 * while reading stops the request before update is called.
 */
package de.cytetix.projectdoc.extension.webapi.rest.prototype;

import com.atlassian.confluence.macro.MacroExecutionException;

import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;
import de.cytetix.projectdoc.extension.webapi.rest.csv.CsvDocumentParser;
import de.cytetix.projectdoc.extension.webapi.rest.csv.TableToDocumentsParser;
import de.cytetix.projectdoc.extension.webapi.rest.docs.CreateDocumentService;
import de.cytetix.projectdoc.extension.webapi.rest.docs.DocumentCreateOrUpdateService;
import de.cytetix.projectdoc.extension.webapi.rest.docs.PatchDocumentService;
import de.cytetix.projectdoc.extension.webapi.rest.docs.QueryHelper;
import de.cytetix.projectdoc.extension.webapi.rest.model.UpdatedDocumentRefs;
import de.cytetix.projectdoc.extension.webapi.rest.types.HttpHeaderHelper;

import java.io.IOException;
import java.io.InputStream;

import javax.ws.rs.core.HttpHeaders;

import org.apache.commons.csv.CSVFormat;

public class PrototypeUpdateService
{
    private final ProjectdocUser user;
    private final QueryHelper queryHelper;
    private final CreateDocumentService createDocumentService;
    private final PatchDocumentService patchDocumentService;

    public PrototypeUpdateService(ProjectdocUser user, QueryHelper queryHelper,
        CreateDocumentService createDocumentService,
        PatchDocumentService patchDocumentService)
    {
        this.user = user;
        this.queryHelper = queryHelper;
        this.createDocumentService = createDocumentService;
        this.patchDocumentService = patchDocumentService;
    }

    public UpdatedDocumentRefs execute(HttpHeaders headers,
        DocumentPrototypeContext documentPrototypeContext,
        InputStream inputStream) throws IOException, MacroExecutionException
    {
        final DocumentPrototypes prototypes = readPropertyMapsFromStream(headers,
                documentPrototypeContext, inputStream);

        // Created per call because it is bound to this request's context; the user and the three
        // helpers come from this service.
        final DocumentCreateOrUpdateService service =
            new DocumentCreateOrUpdateService(user, documentPrototypeContext,
                queryHelper, createDocumentService,
                patchDocumentService);
        final UpdatedDocumentRefs result = service.update(prototypes);

        return result;
    }

    private DocumentPrototypes readPropertyMapsFromStream(HttpHeaders headers,
        DocumentPrototypeContext documentPrototypeContext,
        InputStream inputStream) throws IOException
    {
        DocumentPrototypeFactory documentPrototypeFactory =
            DocumentPrototypeFactory.create(documentPrototypeContext);

        CSVFormat format = documentPrototypeContext.getCsvFormat();
        // The single-document flag selects CsvDocumentParser; otherwise TableToDocumentsParser is
        // used. Both receive the same CSV format and factory, so doctype defaults and validation
        // apply equally.
        DocumentPrototypeParser parser = documentPrototypeContext.isSingleDocument()
                ? CsvDocumentParser.create(format, documentPrototypeFactory)
                : TableToDocumentsParser.create(format, documentPrototypeFactory);

        // The stream is bytes, so the charset must come from the request headers via
        // HttpHeaderHelper before parsing.
        String encoding = HttpHeaderHelper.calcEncoding(headers);
        DocumentPrototypes prototypes = parser.execute(inputStream, encoding);
        return prototypes;
    }
}
