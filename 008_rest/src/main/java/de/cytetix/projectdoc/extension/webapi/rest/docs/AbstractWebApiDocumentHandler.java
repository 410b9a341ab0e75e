package de.cytetix.projectdoc.extension.webapi.rest.docs;

import de.cytetix.projectdoc.atlassian.confluence.document.PropertyNameFilter;
import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.XhtmlContentHandler;
import de.cytetix.projectdoc.extension.webapi.rest.model.DocumentsModel;

import java.util.List;

/**
 * Base implementation of a Web API document handler that creates the documents
 * model from the documents provided by subclasses.
 */
public abstract class AbstractWebApiDocumentHandler implements WebApiDocumentHandler {

  // --- members --------------------------------------------------------------

  private final XhtmlContentHandler xhtmlContent;
  /**
   * Stays null until setSublistParameters is called; while null, createDocumentsModel builds an
   * unpaged model over all documents.
   */
  private SublistParameters sublistParameters;

  protected final List<String> selectedProperties;
  protected final PropertyNameFilter propertyNameFilter;
  protected final DocumentProcessor.RefQueryParameter refQueryParameters;

  // --- construction ---------------------------------------------------------

  /**
   * The default constructor.
   *
   * @param xhtmlContent the handler for XHTML content.
   * @param selectedProperties the previous property selection. Only those
   *          properties appear in the result that are also chosen in the new
   *          query. If this parameter is <code>null</code>, only the new
   *          selection will be taken into account. If the parent list is taken
   *          into account, i.e. not <code>null</code>, the list is included.
   * @param propertyNameFilter the filter to apply when the property name is
   *          rendered.
   * @param refQueryParameters the parameters of the referenced query.
   */
  protected AbstractWebApiDocumentHandler(final XhtmlContentHandler xhtmlContent,
      final List<String> selectedProperties,
      final PropertyNameFilter propertyNameFilter,
      final DocumentProcessor.RefQueryParameter refQueryParameters) {
    this.xhtmlContent = xhtmlContent;

    this.selectedProperties = selectedProperties;
    this.propertyNameFilter = propertyNameFilter;
    this.refQueryParameters = refQueryParameters;
  }

  // --- WebApiDocumentHandler ------------------------------------------------

  @Override
  public void setSublistParameters(final SublistParameters sublistParameters) {
    this.sublistParameters = sublistParameters;
  }

  /**
   * The argument shadows the selectedProperties field, so the model always receives the list
   * passed here, never the one given at construction.
   */
  public DocumentsModel createDocumentsModel(
      final List<String> selectedProperties) {
    // Without sublist parameters no count, start index or page size is passed, so the model covers
    // every document returned by getDocuments.
    if (sublistParameters == null) {
      DocumentsModel model = new DocumentsModel(xhtmlContent, getDocuments(), selectedProperties,
          propertyNameFilter, refQueryParameters);
      return model;
    } else {
      // getDocuments is called on each invocation, so subclasses may return a freshly computed
      // list every time.
      return new DocumentsModel(xhtmlContent, getDocuments(), selectedProperties,
          propertyNameFilter, refQueryParameters,
          sublistParameters.getEntitiesCount(),
          sublistParameters.getStartIndex(),
          sublistParameters.getPageSize());
    }
  }

  // --- to implement ---------------------------------------------------------

  /**
   * Returns the properties documents for the list API.
   *
   * @return the list of documents the list API shall display.
   */
  protected abstract List<ContentAttachedPropertiesDocument> getDocuments();

}
