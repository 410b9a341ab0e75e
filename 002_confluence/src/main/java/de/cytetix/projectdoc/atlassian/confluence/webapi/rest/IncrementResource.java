/*
 * Serves a JSON REST resource under "/increment" that tests auto ID increment specifications, and
 * reads or overrides the current auto ID of a page. The fetch and override endpoints share one
 * pipeline: resolve the page and its parent, check the user's permissions on both, and build a
 * conversion context per page. They then create an AutoIncrementSupport backed by a
 * DefaultProjectdocAccessContext, load a PropertiesDocument for each page and pass both, parent
 * first, to the support object. The test endpoint touches no stored pages; it runs the parsed
 * specification against a synthetic parent held in the in-memory ProjectdocAccessContextStub. In
 * all three, an unauthenticated user gets a not-found response, an IllegalArgumentException
 * becomes a bad request, and any other exception becomes an internal error.
 */
package de.cytetix.projectdoc.atlassian.confluence.webapi.rest;

import com.atlassian.confluence.api.service.accessmode.ReadOnlyAccessAllowed;
import com.atlassian.confluence.api.service.content.ContentPropertyService;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.AutoIncrementSupport;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentPropertyValue;
import de.cytetix.projectdoc.atlassian.confluence.document.FragmentRendererService;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesLoadContext;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.PageConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.adjust.inc.spec.AbstractProjectdocAccessContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.adjust.inc.spec.DefaultProjectdocAccessContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.adjust.inc.spec.DoctypesIncrementSpecification;
import de.cytetix.projectdoc.atlassian.confluence.tools.adjust.inc.spec.IncrementFunction;
import de.cytetix.projectdoc.atlassian.confluence.tools.adjust.inc.spec.IncrementSpecification;
import de.cytetix.projectdoc.atlassian.confluence.tools.adjust.inc.spec.ProjectdocAccessContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.json.JsonMapperUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.LoggingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides the REST API to fetch information about the current maximum for
 * auto ID increment attributes.
 */
@Path("/increment")
public class IncrementResource {
  // ********************************* Fields *********************************

  // --- members --------------------------------------------------------------

  /**
   * Supports logging of events.
   */
  private static final Logger LOG = LoggerFactory
      .getLogger(IncrementResource.class);

  // --- spring properties ----------------------------------------------------

  @Context
  private UriInfo uriInfo;

  /**
   * Builds every non-success response of the endpoints: not found, bad request and internal error.
   */
  private final AddonDescriptor addonDescriptor;

  /**
   * Current user; each endpoint checks authentication first, the page endpoints check view or
   * write permission, and localized texts come from the I18NBean it creates.
   */
  private final ProjectdocUser user;

  /**
   * Resolves the "page-id" query parameter to a page in the fetch and override endpoints.
   */
  private final PageManager pageManager;

  /**
   * Passed to the document service when loading properties documents, and used to obtain the space
   * admin console for AutoIncrementSupport.
   */
  private final SpaceAdminCenter spaceAdminCenter;

  /**
   * Used only to build the DefaultProjectdocAccessContext in createAutoIncrementSupport.
   */
  private final ContentPropertyService contentPropertyService;

  /**
   * Loads projectdoc documents for pages in createPropertiesDocument, and is handed to the
   * DefaultProjectdocAccessContext.
   */
  private final ProjectdocDocumentService documentService;

  /**
   * Handed only to the DefaultProjectdocAccessContext; the test endpoint's stub renders nothing.
   */
  private final FragmentRendererService fragmentRenderer;

  // ****************************** Inner Classes *****************************

  @XmlRootElement(name = "system-property")
  @XmlAccessorType(XmlAccessType.FIELD)
  public static final class Result {
    // **************************** Fields ********************************

    // --- members -------------------------------------------------------------

    @XmlElement
    private final String specification;

    /**
     * Holds the increment computed by the test endpoint, or the literal "<No match>" when the
     * specification yields null.
     */
    @XmlElement
    private final String increment;

    // **************************** Initializer ***************************

    private Result(final String specification, final String increment) {
      this.specification = specification;
      this.increment = increment;
    }

    // **************************** Getter / Setter ***********************

    public String getSpecification() {
      return specification;
    }

    public String getIncrement() {
      return increment;
    }
  }

  /**
   * In-memory access context used only by the test endpoint. Every content property read returns
   * the one sequence value given at construction, whatever the document or key. Writes throw, and
   * sequence updates do nothing, so a test run never persists anything. Documents exist only after
   * createDocument has registered them.
   */
  private static final class ProjectdocAccessContextStub extends
      AbstractProjectdocAccessContext {

    private final I18NBean i18n;
    private final String currentMaxValue;
    /**
     * Page ID to synthetic document; filled only by createDocument, so fetchDocument needs that
     * call to have run for the ID first.
     */
    private final Map<Long, PropertiesDocument> documents = new HashMap<>();

    private ProjectdocAccessContextStub(final I18NBean i18n,
        final String currentMaxValue) {
      this.i18n = i18n;
      this.currentMaxValue = currentMaxValue;
    }

    @Override
    public String renderAndFetchNormalizedValue(final DocumentProperty property) {
      // Returns the property's normalized original value without rendering, so the synthetic
      // documents need no page rendering.
      return property.getNormalizedOriginalValue();
    }

    @Override
    public ProjectdocDocument fetchDocument(
        final ConfluenceDocument confluenceDocument) {
      // The lookup uses only the ID of the given document; the test endpoint registers its single
      // parent under ID -1.
      return documents.get(confluenceDocument.getId()).getProjectdocDocument();
    }

    @Override
    public String fetchContentProperty(final PropertiesDocument document,
        final String key) {
      // Ignores both arguments, so every sequence key reads as the currentSequenceValue query
      // parameter, which is null when that parameter is absent.
      return currentMaxValue;
    }

    @Override
    public String fetchContentProperty(final Page page, final String key) {
      // Same behaviour as the document overload: the page and key are ignored.
      return currentMaxValue;
    }

    @Override
    public void writeContentProperty(final Page parentPage, final String key,
        final String value) {
      // A test run must not store a sequence value, so any attempt to write one fails.
      throw new UnsupportedOperationException(
          "Operation writeContentProperty not supported.");
    }

    /**
     * Builds an unsaved page with the given ID in a space with key "TEST" and wraps it in a
     * PageConfluenceDocument. It creates a ProjectdocDocument holding the doctype under
     * doctypeName and the property value under propertyName. It then registers the result in the
     * documents map, so fetchDocument can resolve it later by the same ID.
     */
    private PropertiesDocument createDocument(final long pageId,
        final String doctypeName, final String doctype,
        final String propertyName, final String propertyValue) {
      final Page page = new Page();
      page.setId(pageId);

      final Space space = new Space("TEST");
      page.setSpace(space);

      final ConfluenceDocument confluenceDocument = new PageConfluenceDocument(
          page);
      final ProjectdocDocument projectdocDocument = new ProjectdocDocument(
          page.getId());
      projectdocDocument.put(doctypeName, doctype);
      // With a null value the property is not put at all, so the parent document simply lacks it
      // instead of holding an empty value.
      if (propertyValue != null) {
        projectdocDocument.put(propertyName,
            createRenderedPropertyValue(propertyValue));
      }

      final PropertiesDocument parentDocument = new PropertiesDocument(
          confluenceDocument, projectdocDocument);
      documents.put(pageId, parentDocument);
      return parentDocument;
    }

    private DocumentPropertyValue createRenderedPropertyValue(
        final String value) {
      // Wraps the raw string as a DocumentPropertyValue created via fake, with no rendering
      // involved.
      return DocumentPropertyValue.fake(value);
    }

    @Override
    public String getText(final String key) {
      // Labels come from the requesting user's I18NBean, so they match what the rest of the
      // endpoint uses for property names.
      return i18n.getText(key);
    }

    /**
     * Left empty so that running an increment never changes a stored sequence.
     */
    @Override
    public void updateSequence(final Page parentPage,
        final ProjectdocDocument projectdocDocument, final String key,
        final Comparator<String> comparator) {
      // nop
    }
  }

  // **************************** Initializer ******************************

  public IncrementResource(final AddonDescriptor addonDescriptor,
      final ProjectdocUser user, final PageManager pageManager,
      final SpaceAdminCenter spaceAdminCenter,
      final ContentPropertyService contentPropertyService,
      final ProjectdocDocumentService documentService,
      final FragmentRendererService fragmentRenderer) {
    this.addonDescriptor = addonDescriptor;
    this.user = user;
    this.pageManager = pageManager;
    this.spaceAdminCenter = spaceAdminCenter;
    this.contentPropertyService = contentPropertyService;
    this.documentService = documentService;
    this.fragmentRenderer = fragmentRenderer;
  }

  // **************************** Annotated Methods *************************

  @GET
  @Path("/test")
  @Produces("application/json")
  @SuppressFBWarnings(value = "SECCRLFLOG", justification = "Sanitized!")
  public Response test(@QueryParam("specification") final String specification,
      @QueryParam("doctype") final String doctype,
      @QueryParam("currentSequenceValue") final String currentSequenceValue,
      @QueryParam("parentDoctype") final String parentDoctype,
      @QueryParam("parentPrefixValue") final String parentPrefixValue) {
    // The specification comes from the query string and is sanitized before it reaches the log.
    if (LOG.isDebugEnabled()) {
      LOG.debug("Start testing {} ...", LoggingUtils.sanitize(specification));
    }

    // Unauthenticated callers get not found rather than an authorization error, as in the other
    // two endpoints.
    if (!user.isAuthenticated()) {
      return addonDescriptor.respondWithNotFound();
    }

    // Only the two doctypes are checked here; specification, currentSequenceValue and
    // parentPrefixValue may be absent and flow on as null.
    if (StringUtils.isBlank(doctype)) {
      return addonDescriptor
          .respondWithBadRequest("The doctype of the new page is required, but missing. "
              + "Please specifiy a value for the 'doctype' parameter!");
    }

    if (StringUtils.isBlank(parentDoctype)) {
      return addonDescriptor
          .respondWithBadRequest("The doctype of the parent page is required, but missing. "
              + "Please specifiy a value for the 'parentDoctype' parameter!");
    }

    final I18NBean i18n = user.createI18n();

    try {
      // The localized name of the doctype property serves as the property key on the synthetic
      // parent and as the argument of selectDoctypeSpec.
      final String doctypeName = i18n.getText("projectdoc.doctype.common.doctype");
      final IncrementFunction.Factory functionFactory =
          new IncrementFunction.Factory();
      // The stub answers every sequence read with currentSequenceValue, so the increment is
      // computed as if the stored sequence held that value.
      final ProjectdocAccessContextStub accessContext =
          new ProjectdocAccessContextStub(i18n, currentSequenceValue);
      // Doctype specifications are built with the localized id-prefix property name, the function
      // factory and the stub as their access context.
      final DoctypesIncrementSpecification.Factory doctypesFactory =
          new DoctypesIncrementSpecification.Factory(
              i18n.getText("projectdoc.doctype.common.idPrefix"),
              functionFactory, accessContext);
      final String delimiter = " ";
      final IncrementSpecification.Factory factory = new IncrementSpecification.Factory(
          doctypeName, doctypesFactory, " ");
      // Parsing happens inside the try block, so an IllegalArgumentException raised here is
      // reported as a bad request together with its message.
      final IncrementSpecification specificationInstance = factory
          .fromString(specification);

      final DoctypesIncrementSpecification doctypeSpec = specificationInstance
          .selectDoctypeSpec(doctypeName);
      // Without a matching doctype specification, the parent's prefix is stored under the
      // localized id-prefix property name. Example: parentPrefixValue "REQ" becomes that
      // property's value on the parent.
      final String parentPropertyName = doctypeSpec != null
          ? doctypeSpec.getParentPropertyName()
          : i18n.getText("projectdoc.doctype.common.idPrefix");
      // Registers the synthetic parent under page ID -1 with doctype parentDoctype. The prefix
      // property is only set when parentPrefixValue is not null.
      final PropertiesDocument parentPropertiesDocument = accessContext
          .createDocument(-1, doctypeName, parentDoctype, parentPropertyName,
              parentPrefixValue);

      // Computes the next ID for a child page of the given doctype under the synthetic parent,
      // reading the current sequence through the stub.
      final String increment = specificationInstance
          .increment(parentPropertiesDocument, doctype);
      final Result incrementResult = new Result(
          specificationInstance.toString(),
          increment != null ? increment : "<No match>");

      // Both the specification's string form and the increment go out as JSON; a serialization
      // failure is logged and reported as an internal error.
      final ObjectMapper mapper = JsonMapperUtils.createStandardMapper();
      try {
        final String result = mapper.writeValueAsString(incrementResult);
        return Response.ok(result).build();
      } catch (final IOException e) {
        if (LOG.isErrorEnabled()) {
          LOG.error("Cannot run increment test.", e);
        }
        return addonDescriptor
            .respondWithInternalError("Internal error: Cannot run increment test.");
      }
    } catch (final IllegalArgumentException e) {
      // Parameter problems detected deeper in the specification code surface to the caller as a
      // bad request that includes the exception message.
      return addonDescriptor
          .respondWithBadRequest("Please check your request parameters: " + e.getMessage());
    } catch (final Exception e) {
      if (LOG.isErrorEnabled()) {
        LOG.error("Cannot run increment test.", e);
      }
      return addonDescriptor.respondWithInternalError(
          "Internal error: Cannot fetch Auto ID Bundle: " + e.getMessage());
    }
  }

  /**
   * Reads the current auto ID state of a page relative to its parent and returns it as JSON built
   * from AutoIdBundleEntity. The user needs view permission on both pages.
   */
  @GET
  @Path("/fetch")
  @Produces("application/json")
  @SuppressFBWarnings(value = "SECCRLFLOG", justification = "Sanitized!")
  public Response fetchAutoIdBundleFor(@QueryParam("page-id") final long pageId) {
    if (LOG.isDebugEnabled()) {
      LOG.debug("Fetching Auto ID information for page {} ...", pageId);
    }

    if (!user.isAuthenticated()) {
      return addonDescriptor.respondWithNotFound();
    }

    try {
      // A missing page and a page the user cannot view produce the same bad request, so the
      // response does not reveal whether the ID exists.
      final Page page = pageManager.getPage(pageId);
      if (page == null || !user.hasPermissionsToView(page)) {
        return addonDescriptor
            .respondWithBadRequest("Unknown page for ID=" + pageId);
      }

      // The auto ID is read against the parent's properties document, so a page without a viewable
      // parent is rejected before any document is loaded.
      final Page parentPage = page.getParent();
      if (parentPage == null || !user.hasPermissionsToView(parentPage)) {
        return addonDescriptor
            .respondWithBadRequest("Page with ID=" + pageId + " has no parent.");
      }

      // Each page gets its own conversion context built from its page context; the page's context
      // also locates the space console for the support object.
      final ConversionContext conversionContext = new DefaultConversionContext(
          page.toPageContext());
      final AutoIncrementSupport support = createAutoIncrementSupport(page,
          conversionContext);

      // createPropertiesDocument returns null when the document service finds no projectdoc
      // document; the result is passed to readCurrent without a check.
      final PropertiesDocument propertiesDocument = createPropertiesDocument(
          page, conversionContext);

      final ConversionContext parentConversionContext = new DefaultConversionContext(
          parentPage.toPageContext());
      final PropertiesDocument parentPropertiesDocument = createPropertiesDocument(
          parentPage, parentConversionContext);

      // The parent document comes first, then the page's document.
      final AutoIncrementSupport.AutoIdBundle autoIdBundle = support.readCurrent(parentPropertiesDocument, propertiesDocument);

      final ObjectMapper mapper = JsonMapperUtils.createStandardMapper();
      try {
        // The bundle is copied into a flat entity so the mapper only meets strings and longs.
        final String result = mapper
            .writeValueAsString(new AutoIdBundleEntity(autoIdBundle));
        return Response.ok(result).build();
      } catch (final IOException e) {
        if (LOG.isErrorEnabled()) {
          LOG.error("Cannot fetch Auto ID Bundle.", e);
        }
        return addonDescriptor
            .respondWithInternalError("Internal error: Cannot fetch Auto ID Bundle.");
      }
    } catch (final IllegalArgumentException e) {
      return addonDescriptor
          .respondWithBadRequest("Please check your request parameters: " + e.getMessage());
    } catch (final Exception e) {
      if (LOG.isErrorEnabled()) {
        LOG.error("Cannot fetch Auto ID Bundle.", e);
      }
      return addonDescriptor.respondWithInternalError(
          "Internal error: Cannot fetch Auto ID Bundle: " + e.getMessage());
    }
  }

  /**
   * Flat, read-only JSON view of an auto ID bundle, filled once by the constructor. The
   * specification and doctypes specification are kept as their string forms.
   */
  public static final class AutoIdBundleEntity {
    private final long parentId;
    private final long pageId;
    private final String doctype;
    private final String propertyName;
    private final String sequenceId;
    private final String sequenceValue;
    private final String specification;
    private final String doctypesSpec;

    private AutoIdBundleEntity(final AutoIncrementSupport.AutoIdBundle entity) {
      this.parentId = entity.getParentId();
      this.doctype = entity.getDoctype();
      this.pageId = entity.getPageId();
      this.propertyName = entity.getPropertyName();
      this.sequenceId = entity.getSequenceId();
      this.sequenceValue = entity.getSequenceValue();
      // Objects.toString with a null default keeps a missing specification as JSON null instead of
      // the text "null".
      this.specification = Objects.toString(entity.getSpecification(), null);
      this.doctypesSpec = Objects.toString(entity.getDoctypesSpec(), null);
    }

    public long getParentId() {
      return parentId;
    }

    public long getPageId() {
      return pageId;
    }

    public String getDoctype() {
      return doctype;
    }

    public String getPropertyName() {
      return propertyName;
    }

    public String getSequenceId() {
      return sequenceId;
    }

    public String getSequenceValue() {
      return sequenceValue;
    }

    public String getSpecification() {
      return specification;
    }

    public String getDoctypesSpec() {
      return doctypesSpec;
    }
  }

  /**
   * Overrides the current auto ID of a page with the given value. The user needs write permission
   * on both the page and its parent. Here a failed lookup or permission check yields not found,
   * while fetch answers a bad request in that case.
   */
  @POST
  @Path("/override")
  @Produces("application/json")
  @ReadOnlyAccessAllowed
  @SuppressFBWarnings(value = "SECCRLFLOG", justification = "Sanitized!")
  public Response overrideAutoId(@QueryParam("page-id") final long pageId,
      @QueryParam("value") final String value
  ) {
    if (LOG.isDebugEnabled()) {
      LOG.debug("Override Auto ID information for page {} with {} ...", pageId,
          LoggingUtils.sanitize(value));
    }

    if (!user.isAuthenticated()) {
      return addonDescriptor.respondWithNotFound();
    }

    try {
      final Page page = pageManager.getPage(pageId);
        // Write permission, not view, is required, because this call changes stored state.
        if (page == null || !user.hasPermissionsToWrite(page)) {
        return addonDescriptor.respondWithNotFound();
      }

      final Page parentPage = page.getParent();
        // The parent's write permission is checked as well, because the override is applied
        // against the parent's document.
        if (parentPage == null || !user.hasPermissionsToWrite(parentPage)) {
        return addonDescriptor.respondWithNotFound();
      }

      final ConversionContext conversionContext = new DefaultConversionContext(
          page.toPageContext());
      final AutoIncrementSupport support = createAutoIncrementSupport(page,
          conversionContext);

      final PropertiesDocument propertiesDocument = createPropertiesDocument(
          page, conversionContext);

      final ConversionContext parentConversionContext = new DefaultConversionContext(
          parentPage.toPageContext());
      final PropertiesDocument parentPropertiesDocument = createPropertiesDocument(
          parentPage, parentConversionContext);

      // The value is passed on as received; any validation happens inside overrideCurrent, where
      // an IllegalArgumentException becomes a bad request.
      support.overrideCurrent(parentPropertiesDocument, propertiesDocument,
          value);

      // On success, the response body echoes the submitted value as received.
      return Response.ok(value).build();
    } catch (final IllegalArgumentException e) {
      return addonDescriptor
          .respondWithBadRequest("Please check your request parameters: " + e.getMessage());
    } catch (final Exception e) {
      if (LOG.isErrorEnabled()) {
        LOG.error("Cannot override Auto ID Bundle.", e);
      }
      return addonDescriptor.respondWithInternalError(
          "Internal error: Cannot fetch Auto ID Bundle: " + e.getMessage());
    }
  }

  // **************************** Private Methods ***************************

  @Nullable
  private PropertiesDocument createPropertiesDocument(final Page page,
      final ConversionContext conversionContext) {
    // Loads the page's projectdoc document through the document service with a load context
    // derived from the conversion context. The method returns null when no document is found.
    final PropertiesLoadContext loadContext = PropertiesLoadContext
        .createWithContext(conversionContext);
    final ConfluenceDocument confluenceDocument = new PageConfluenceDocument(page);
    final ProjectdocDocument projectdocDocument = documentService
        .getDocumentFor(spaceAdminCenter, confluenceDocument, loadContext);
    if (projectdocDocument != null) {
      return new PropertiesDocument(confluenceDocument, projectdocDocument);
    }
    return null;
  }

  /**
   * Creates a fresh AutoIncrementSupport on each request. It first ensures the admin console for
   * the page's space, then wires a DefaultProjectdocAccessContext with the injected services, the
   * conversion context and a new I18NBean.
   */
  private AutoIncrementSupport createAutoIncrementSupport(final Page page,
      final ConversionContext conversionContext) {
    final SpaceAdminConsole console = spaceAdminCenter
        .ensureConsoleFor(conversionContext, page.getSpaceKey());
    // A new I18NBean is created on each call, separate from any bean created elsewhere in the same
    // request.
    final I18NBean i18n = user.createI18n();
    final ProjectdocAccessContext accessContext = new DefaultProjectdocAccessContext(
        spaceAdminCenter, contentPropertyService, documentService,
        conversionContext, fragmentRenderer, i18n);
    return AutoIncrementSupport.create(console, i18n, accessContext);
  }

}
