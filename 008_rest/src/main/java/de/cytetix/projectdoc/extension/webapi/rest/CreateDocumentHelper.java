/*
 * Creates projectdoc pages through the create-document service, either as a single page or as a
 * hierarchy of input models. A single page is validated first and, once created, is answered by
 * reading it back as a fetched document. Argument and blueprint problems map to bad-request
 * responses, and other runtime failures map to a generic internal error. A hierarchy is walked
 * depth-first, each created page becoming the location of its children. A failed node is recorded
 * instead of stopping the walk, and its children then fall back to the caller's location. Created
 * page ids and failures are collected into an XML-mapped result.
 */
package de.cytetix.projectdoc.extension.webapi.rest;

import com.atlassian.confluence.pages.Page;

import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.tools.projects.metadata.BlueprintException;
import de.cytetix.projectdoc.extension.webapi.rest.docs.CreateDocumentService;
import de.cytetix.projectdoc.extension.webapi.rest.docs.QueryHelper;
import de.cytetix.projectdoc.extension.webapi.rest.model.DocumentHierarchyInputModel;
import de.cytetix.projectdoc.extension.webapi.rest.model.DocumentInputModel;
import de.cytetix.projectdoc.extension.webapi.rest.model.DocumentsHierarchyInputModel;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The helper to create documents, single or as a hierarchy.
 */
class CreateDocumentHelper
{
  // ********************************* Fields *********************************

  // --- constants ------------------------------------------------------------

  private static final Logger LOG = LoggerFactory
      .getLogger(CreateDocumentHelper.class);

  // --- members --------------------------------------------------------------

  private final UriInfo uriInfo;

  private final AddonDescriptor addonDescriptor;

  private final CoreMacroServices core;

  private final QueryHelper queryHelper;

  private final CreateDocumentService createDocumentService;

  // ****************************** Initializer *******************************

  private CreateDocumentHelper(final UriInfo uriInfo,
      final AddonDescriptor addonDescriptor, final CoreMacroServices core,
      final QueryHelper queryHelper,
      final CreateDocumentService createDocumentService)
  {
    this.uriInfo = uriInfo;
    this.addonDescriptor = addonDescriptor;
    this.core = core;
    this.queryHelper = queryHelper;
    this.createDocumentService = createDocumentService;
  }

  /**
   * The only way to obtain an instance; the constructor is private.
   */
  static CreateDocumentHelper create(final UriInfo uriInfo,
      final AddonDescriptor addonDescriptor, final CoreMacroServices core,
      final QueryHelper queryHelper,
      final CreateDocumentService createDocumentService)
  {
    return new CreateDocumentHelper(uriInfo, addonDescriptor, core, queryHelper,
        createDocumentService);
  }

  // ********************************* Methods ********************************

  // --- business -------------------------------------------------------------

  Response createDocument(final Request request, final HttpHeaders headers,
      final String doctype, final String name, final String shortDescription,
      final String spaceKey, final String location, final String expand,
      final String resourceMode, final String navigation,
      final DocumentInputModel document)
  {
    try
    {
      // Validation runs before anything is created, so an invalid model never reaches the service;
      // the report text is computed up front because it becomes the bad-request message.
      final DocumentInputModel.ValidationReport report = DocumentInputModel
          .validate(document);
      final String message = report.toString();

      if (!report.isValid())
      {
        if (LOG.isTraceEnabled())
        {
          LOG.trace("Document failed to validate: {}", message);
        }
        return addonDescriptor.respondWithBadRequest(request, message);
      }

      // IllegalArgumentException and BlueprintException raised here are turned into bad-request
      // responses by the catches below.
      final Page page = createDocumentService.createDocument(doctype, name,
          shortDescription, spaceKey, location, document);

      final String propertyFilter = null;
      final GetDocumentHelper helper = GetDocumentHelper.create(uriInfo,
          addonDescriptor, core, queryHelper);
      // The new page is read back through GetDocumentHelper, so the response has the same shape as
      // a document fetch; the page id, expand, resource mode and navigation are forwarded, with no
      // property filter.
      final Response response = helper.getDocument(request, headers,
          page.getId(), expand, propertyFilter, resourceMode, 5, navigation);

      return response;
    }
    catch (final IllegalArgumentException e)
    {
      if (LOG.isTraceEnabled())
      {
        LOG.trace("User provided an illegal argument: {}", e.getMessage());
      }
      // The exception's own message is returned to the client as the bad-request message.
      return addonDescriptor.respondWithBadRequest(request, e.getMessage());
    }
    catch (final BlueprintException e)
    {
      if (LOG.isTraceEnabled())
      {
        LOG.trace("User encountered issues with the blueprint: {}",
            e.getMessage());
      }
      return addonDescriptor.respondWithBadRequest(request, e);
    }
    catch (final RuntimeException e)
    {
      if (LOG.isTraceEnabled())
      {
        LOG.trace("User encountered runtime issues on server: {}",
            e.getMessage());
      }
      // Any other runtime failure gets a fixed message; the exception detail only appears in the
      // trace log. The more specific catches above take precedence over this one.
      return addonDescriptor.respondWithInternalError(request,
          "Encountered internal issues.");
    }
  }

  /**
   * Pairs a hierarchy node that could not be created with its exception message, serialized under
   * the element names document and problem.
   */
  @XmlRootElement(name = "result")
  @XmlAccessorType(XmlAccessType.FIELD)
  public static final class Failure
  {
    // ********************************* Fields *********************************

    @XmlElement(name = "document")
    private final DocumentHierarchyInputModel document;

    @XmlElement(name = "problem")
    private final String exceptionMessage;

    // ****************************** Initializer *******************************

    public Failure(final DocumentHierarchyInputModel document,
        final Exception e)
    {
      this.document = document;
      // Only the message is kept, not the exception; it can be null.
      this.exceptionMessage = e.getMessage();
    }

    // ********************************* Methods ********************************

    // --- get&set --------------------------------------------------

    public DocumentHierarchyInputModel getDocument()
    {
      return document;
    }

    public String getExceptionMessage()
    {
      return exceptionMessage;
    }
  }

  /**
   * Holds the state of one hierarchy run: created pages and failures accumulate across the
   * recursive calls. As an inner class it uses the enclosing helper's createDocumentService, and
   * each createDocuments call builds its own instance.
   */
  private final class Traverser
  {
    // ********************************* Fields *********************************
    // --- members --------------------------------------------------------------

    private final List<Page> pages = new ArrayList<>(128);

    private final String spaceKey;

    private final String location;

    private final List<Failure> failures = new ArrayList<>(32);

    // ****************************** Initializer *******************************

    private Traverser(final String spaceKey, final String location)
    {
      this.spaceKey = spaceKey;
      this.location = location;
    }

    // ********************************* Methods ********************************

    // --- business -------------------------------------------------------------

    private void traverse(final DocumentsHierarchyInputModel documents)
    {
      // Top-level nodes are handled with a null parent id, so they are created at the location
      // given to the traverser.
      for (final DocumentHierarchyInputModel document : documents)
      {
        final Long id = handle(document, null);
        // Children are visited right after their parent is created (pre-order), so the parent's id
        // is known; if the parent failed, the id is null.
        traverse(document, id);
      }
    }

    private void traverse(final DocumentHierarchyInputModel parentDocument,
        final Long parentDocumentId)
    {
      for (final DocumentHierarchyInputModel child : parentDocument)
      {
        // The child's new id becomes the parent id for its own children, one level deeper per
        // recursion.
        final Long newParentId = handle(child, parentDocumentId);
        traverse(child, newParentId);
      }
    }

    private Long handle(final DocumentHierarchyInputModel document,
        final Long parentId)
    {
      try
      {
        final String location;
        if (parentId != null)
        {
          // The parent id is wrapped in braces as the location string, for example id 42 gives
          // "{42}".
          location = "{" + parentId + '}';
        }
        else
        {
          // With no parent id, covering top-level nodes and children of a failed parent, the
          // traverser's location is used.
          location = this.location;
        }

        final Page page = createDocumentService.createDocument(spaceKey,
            location, document);
        pages.add(page);
        return page.getId();
      }
      catch (final Exception e)
      {
        if (LOG.isWarnEnabled())
        {
          LOG.warn(e.getMessage(), e);
        }

        failures.add(new Failure(document, e));
        // Returning null makes this node's children fall back to the top-level location rather
        // than being skipped.
        return null;
      }
    }

    private Result createResult()
    {
      return new Result(pages, failures);
    }
  }

  @XmlRootElement(name = "result")
  @XmlAccessorType(XmlAccessType.FIELD)
  public static final class Result
  {
    // ********************************* Fields *********************************

    @XmlElement(name = "successes")
    private final List<Long> successfulPageIds;

    @XmlElement(name = "failures")
    private final List<Failure> failures;

    // ****************************** Initializer *******************************

    private Result(final List<Page> pages, final List<Failure> failures)
    {
      // Pages are reduced to their ids here; the failures list is stored as passed in, the same
      // instance the traverser filled.
      this.successfulPageIds = successfulPageIds(pages);
      this.failures = failures;
    }

    // ********************************* Methods ********************************

    // --- business -------------------------------------------------------------

    private List<Long> successfulPageIds(final List<Page> pages)
    {
      // Sized to the page count, since exactly one id is added per page.
      final List<Long> ids = new ArrayList<>(pages.size());

      for (final Page page : pages)
      {
        // Boxes the page id so it fits the list of Long that is serialized as successes.
        ids.add(Long.valueOf(page.getId()));
      }

      return ids;
    }

    // --- get&set --------------------------------------------------

    public List<Long> getSuccessfulPageIds()
    {
      return successfulPageIds;
    }

    public List<Failure> getFailures()
    {
      return failures;
    }
  }

  Result createDocuments(final String spaceKey, final String location,
      final DocumentsHierarchyInputModel document)
  {
    final Traverser traverser = new Traverser(spaceKey, location);
    // The traversal must finish before the result is built, because the result reads the
    // traverser's accumulated pages and failures; pages created before a failure remain and are
    // reported as successes.
    traverser.traverse(document);
    return traverser.createResult();
  }
}
