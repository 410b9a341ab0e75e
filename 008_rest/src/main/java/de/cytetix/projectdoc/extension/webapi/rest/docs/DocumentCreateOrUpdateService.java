/*
 * Takes a batch of document prototypes and decides, for each one, whether to create a new document
 * or patch an existing one, then performs those writes and reports the outcome. update looks up
 * every prototype by the context's default doctype and space plus the prototype's name. It sorts
 * each prototype into a creation list when nothing matches or a patch list when exactly one
 * document matches. More than one match aborts the whole batch before any write. process then
 * creates all queued documents first and patches the matched ones afterwards, recording each page
 * id or failure message in one UpdatedDocumentRefs, so one failing document does not stop the
 * others.
 */
package de.cytetix.projectdoc.extension.webapi.rest.docs;

import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.MacroParameterUtils;
import de.cytetix.projectdoc.atlassian.confluence.tools.page.PageManipulator;
import de.cytetix.projectdoc.atlassian.confluence.tools.query.QueryExecuter;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;
import de.cytetix.projectdoc.extension.webapi.rest.model.DocumentInputModel;
import de.cytetix.projectdoc.extension.webapi.rest.model.UpdatedDocumentRefs;
import de.cytetix.projectdoc.extension.webapi.rest.prototype.DocumentPrototype;
import de.cytetix.projectdoc.extension.webapi.rest.prototype.DocumentPrototypeContext;
import de.cytetix.projectdoc.extension.webapi.rest.prototype.DocumentPrototypes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the creation and update of documents.
 */
public class DocumentCreateOrUpdateService {
  private static final Logger LOG =
      LoggerFactory.getLogger(DocumentCreateOrUpdateService.class);

  /**
   * Only used to obtain the i18n bean that localizes the property labels in the lookup query.
   */
  private final ProjectdocUser user;

  /**
   * Supplies the doctype, space key, location and patch metadata shared by every prototype of a
   * batch.
   */
  private final DocumentPrototypeContext documentPrototypeContext;
  private final QueryHelper queryHelper;
  private final CreateDocumentService createDocumentService;
  private final PatchDocumentService patchDocumentService;

  public DocumentCreateOrUpdateService(final ProjectdocUser user,
      final DocumentPrototypeContext documentPrototypeContext,
      final QueryHelper queryHelper,
      final CreateDocumentService createDocumentService,
      final PatchDocumentService patchDocumentService) {
    this.user = user;
    this.documentPrototypeContext = documentPrototypeContext;
    this.queryHelper = queryHelper;
    this.createDocumentService = createDocumentService;
    this.patchDocumentService = patchDocumentService;
  }

  /**
   * Per-call accumulator: update fills it and process drains it, so nothing carries over between
   * calls.
   */
  private static final class UpdateDocuments {
    /**
     * 128 is only the initial capacity; both lists grow for larger batches.
     */
    private final List<DocumentPrototype> creationList =
        new ArrayList<DocumentPrototype>(128);
    private final List<PatchBundle> patchList =
        new ArrayList<PatchBundle>(128);

    private void addToCreate(final DocumentPrototype document) {
      creationList.add(document);
    }

    private void addToPatch(final PropertiesDocument document,
        final DocumentPrototype properties) {
      patchList.add(new PatchBundle(document, properties));
    }
  }

  /**
   * Pairs the single existing document found by the query with the prototype whose values are
   * applied to it; this is the unit PatchDocumentService.patch receives.
   */
  public static final class PatchBundle {
    private final PropertiesDocument document;
    private final DocumentPrototype properties;

    private PatchBundle(final PropertiesDocument document,
        final DocumentPrototype properties) {
      this.document = document;
      this.properties = properties;
    }

    public PropertiesDocument getDocument() {
      return document;
    }

    public DocumentPrototype getProperties() {
      return properties;
    }

    public Page getPage() {
      return document.getPage();
    }
  }

  public UpdatedDocumentRefs update(final DocumentPrototypes prototypes)
      throws MacroExecutionException {
    final UpdateDocuments collect = new UpdateDocuments();

    // Only the name varies per prototype; doctype and space come from the context for the whole
    // batch.
    final String doctype = documentPrototypeContext.getDefaultDoctype();
    final String spaceKey = documentPrototypeContext.getDefaultSpaceKey();

    for (final DocumentPrototype prototype : prototypes) {
      final String name =
          prototype.getProperty("projectdoc.doctype.common.name");

      // A blank space key leaves the query unrestricted by space, so matches may come from any
      // space.
      final List<PropertiesDocument> documents =
          query(doctype, name, spaceKey);

      // Guarded so the listing of matches is only built when debug output is actually written.
      if (LOG.isDebugEnabled()) {
        final StringBuilder buffer = new StringBuilder(256);
        for (final PropertiesDocument document : documents) {
          buffer.append("\n  ").append(document.getDocumentId()).append(": ")
              .append(document.getDisplayTitle());
        }

        LOG.debug("Processing prototype document with query doctype="
            + "{}, name={}, spaceKey={} found {} documents:" + buffer, doctype,
            name, spaceKey, documents.size());
      }

      // Zero matches means create, exactly one means patch.
      if (documents.isEmpty()) {
        collect.addToCreate(prototype);
      } else if (documents.size() == 1) {
        collect.addToPatch(documents.get(0), prototype);
      } else {
        // Thrown during collection, so none of the batch's documents is created or patched,
        // including those already sorted.
        throw new IllegalArgumentException("Found more than one document with "
            + "doctype '" + doctype + "' and name '" + name + "'.");
      }
    }

    return process(collect);
  }

  /**
   * Creations run before patches, and both write into the same refs object that is returned.
   */
  private UpdatedDocumentRefs process(final UpdateDocuments collect) {
    final UpdatedDocumentRefs refs = new UpdatedDocumentRefs();
    createDocuments(collect, refs);
    patchDocuments(collect, refs);
    return refs;
  }

  private void createDocuments(final UpdateDocuments collect,
      final UpdatedDocumentRefs refs) {
    final String doctype = documentPrototypeContext.getDefaultDoctype();
    final String location = documentPrototypeContext.getDefaultLocation();
    final String spaceKey = documentPrototypeContext.getDefaultSpaceKey();

    for (final DocumentPrototype prototype : collect.creationList) {
      final String name =
          prototype.getProperty("projectdoc.doctype.common.name");
      // Each creation has its own try block, so an exception only marks that prototype as failed
      // and the loop continues.
      try {
        final String shortDescription = prototype
            .getProperty("projectdoc.doctype.common.shortDescription");
        final DocumentInputModel document = prototype.toDocumentModel();

        final Page page = createDocumentService.createDocument(doctype, name,
            shortDescription, spaceKey, location, document);

        refs.addCreated(page.getId());
      } catch (final Exception e) {
        if (LOG.isWarnEnabled()) {
          LOG.warn("Failed to create document '" + name + "': ", e);
        }
        // For doctype "role" and name "Dev" the entry reads "role/Dev: " followed by the exception
        // message.
        refs.addCreationFailed(doctype + "/" + name + ": " + e.getMessage());
      }
    }
  }

  private void patchDocuments(final UpdateDocuments collect,
      final UpdatedDocumentRefs refs) {
    // Read once and reused for every patch in the batch.
    final PageManipulator.Metadata metadata =
        documentPrototypeContext.getMetadata();

    for (final PatchBundle bundle : collect.patchList) {
      try {
        // The id recorded is the one returned by the patch service, not read from the bundle.
        final Long pageId = patchDocumentService.patch(bundle, metadata);
        refs.addPatched(pageId);
      } catch (final Exception e) {
        if (LOG.isWarnEnabled()) {
          final PropertiesDocument document = bundle.getDocument();
          final String title = document.getTitle();
          LOG.warn("Failed to patch document '" + title + "': ", e);
        }
        // On failure the id comes from the bundle's page instead, giving entries such as "42: "
        // plus the message.
        final long pageId = bundle.getPage().getId();
        refs.addPatchFailed(pageId + ": " + e.getMessage());
      }
    }
  }

  private List<PropertiesDocument> query(final String doctype,
      final String name, final String spaceKey) throws MacroExecutionException {
    // The labels must match the localized property names, so they are resolved with the user's own
    // i18n bean.
    final I18NBean i18n = user.createI18n();
    final Map<String, String> parameters =
        createQueryParameters(i18n, doctype, name, spaceKey);
    // Returns every visible match; update relies on the list size to tell create, patch and
    // ambiguity apart.
    final QueryExecuter executer = queryHelper.createQueryExecutor(i18n, parameters);
    return executer.execute();
  }

  /** Constructs the query string based on the provided parameters. */
  private Map<String, String> createQueryParameters(final I18NBean i18n,
      final String doctype, final String name, final String spaceKey) {
    // Attention: do not use control keys here. Fixed values only!
    final String doctypeName = i18n.getText("projectdoc.doctype.common.doctype");
    final String nameName = i18n.getText("projectdoc.doctype.common.name");

    // For doctype "role", name "Dev" and space "X" the result is one "where" entry of the form
    // $<D>=[role] AND $<N>=[Dev] AND $<S>=[X], where D, N and S are the localized labels.
    final Map<String, String> parameters = new HashMap<String, String>();

    // The values are escaped, so that brackets and parentheses in them do not end the value.
    String where = "$<" + doctypeName + ">=[" + MacroParameterUtils.escape(doctype) + "] AND "
        + "$<" + nameName + ">=[" + MacroParameterUtils.escape(name) + ']';
    // The space condition is only appended for a non-blank key.
    if (StringUtils.isNotBlank(spaceKey)) {
      final String spaceKeyName =
          i18n.getText("projectdoc.doctype.common.spaceKey");
      where += " AND " + "$<" + spaceKeyName + ">=[" + MacroParameterUtils.escape(spaceKey)
          + ']';
    }
    parameters.put("where", where);
    return parameters;
  }
}
