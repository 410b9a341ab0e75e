/*
 * Renders a single macro of a page from storage format to view HTML. GET identifies the macro only
 * by its ac:macro-id in the stored page body. POST may also send a MacroModel, which must match
 * the found element's name and otherwise serves as the fallback source. Requests need an
 * authenticated user with write permission on an existing page. Otherwise they get not-found; a
 * missing macro specification gets a bad request.
 */
package de.cytetix.projectdoc.atlassian.confluence.webapi.rest;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.CopyConversionContextHelper;
import de.cytetix.projectdoc.atlassian.confluence.document.ConfluenceDocumentParserHelper;
import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.XhtmlContentHandler;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;
import de.cytetix.projectdoc.atlassian.confluence.webapi.model.MacroModel;

import javax.annotation.Nullable;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;
import javax.xml.stream.XMLStreamException;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Support for AJS calls to render content.
 */
@Path("/render-content")
public class ContentRendererResource
{
  // ********************************* Fields *********************************

  // --- constants ------------------------------------------------------------

  private static final Logger LOG = LoggerFactory
      .getLogger(ContentRendererResource.class);

  // --- members --------------------------------------------------------------

  @Context
  private UriInfo uriInfo;

  private final AddonDescriptor addonDescriptor;
  private final ProjectdocUser user;
  private final PageManager pageManager;
  private final XhtmlContentHandler xhtmlContent;

  // **************************** Initialization ******************************

  public ContentRendererResource(final AddonDescriptor addonDescriptor,
      final ProjectdocUser user, final PageManager pageManager,
      final XhtmlContentHandler xhtmlContent)
  {
    this.addonDescriptor = addonDescriptor;
    this.user = user;
    this.pageManager = pageManager;
    this.xhtmlContent = xhtmlContent;
  }

  // ********************************** API ***********************************

  @GET
  @Path("/{page-id}")
  @Produces(MediaType.TEXT_HTML)
  public Response renderById(@PathParam("page-id") final Long pageId,
      @QueryParam("macro-id") final String macroId)
  {
    return handleRequest(pageId, macroId, null);
  }

  @POST
  @Path("/{page-id}")
  @Produces(MediaType.TEXT_HTML)
  @Consumes(MediaType.APPLICATION_JSON)
  public Response render(@PathParam("page-id") final Long pageId,
      @QueryParam("macro-id") final String macroId, final MacroModel macro)
  {
    return handleRequest(pageId, macroId, macro);
  }

  private Response handleRequest(final Long pageId, final String macroId,
      final MacroModel macro)
  {
    // Anonymous callers get not-found rather than a permission error.
    if (!user.isAuthenticated())
    {
      return addonDescriptor.respondWithNotFound();
    }

    // At least one of macro-id or a posted macro body is required; GET calls always pass a null
    // body, so they depend on macro-id alone.
    if (StringUtils.isBlank(macroId) && macro == null)
    {
      return addonDescriptor
          .respondWithBadRequest(
              "Specification of macro to be rendered is required.");
    }

    final Page page = pageManager.getPage(pageId.longValue());
    // A missing page and a page without write permission fall through to the same not-found
    // response at the end.
    if (page != null && user.hasPermissionsToWrite(page))
    {
      try
      {
        final String html = renderPage(page, macroId, macro);
        return Response.ok(html).build();
      }
      catch (final IllegalArgumentException e)
      {
        // Raised by renderPage when neither the id lookup nor the posted model can supply a macro.
        return addonDescriptor.respondWithBadRequest(e.getMessage());
      }
      catch (final Exception e)
      {
        LOG.error("Cannot render content for page with identifier " + pageId
            + ": " + e.getMessage(), e);
        return addonDescriptor.respondWithInternalError(
            "Cannot render content for page with identifier " + pageId + ".");
      }
    }

    return addonDescriptor.respondWithNotFound();
  }

  /**
   * Tries the stored macro first, then the posted model. Example: a macro-id that matches two
   * elements, or a posted name that differs from the element's ac:name, skips the stored macro. If
   * a model was posted, that model is then rendered instead. Otherwise the call fails with
   * IllegalArgumentException.
   */
  private String renderPage(final Page page, final @Nullable String macroId,
      final @Nullable MacroModel macro)
      throws XMLStreamException, XhtmlException, IllegalArgumentException
  {
    if (StringUtils.isNotBlank(macroId))
    {
      final String pageBody = page.getBodyAsString();
      final Element jsoupDocument = ConfluenceDocumentParserHelper
          .parseForXmlBody(pageBody);
      if (jsoupDocument != null)
      {
        final Elements macroElements = jsoupDocument
            .getElementsByAttributeValue("ac:macro-id", macroId);
        // Zero or several matches are both treated as not found, so an ambiguous id never picks an
        // arbitrary element.
        if (macroElements.size() == 1)
        {
          final Element macroElement = macroElements.first();
          if (isValid(macro, macroElement))
          {
            // outerHtml keeps the macro element itself, not only its body, so the converter
            // receives a complete storage-format macro.
            final String storageFormat = macroElement.outerHtml();
            // The conversion context is derived from the page so the macro renders as if it were
            // part of that page.
            final ConversionContext conversionContext = CopyConversionContextHelper
                .createFrom(page);
            return xhtmlContent.convertStorageToView(storageFormat,
                conversionContext);
          }
        }
      }
    }

    if (macro != null)
    {
      final String storageFormat = macro.toStorageFormat();
      final ConversionContext conversionContext = CopyConversionContextHelper
          .createFrom(page);
      return xhtmlContent.convertStorageToView(storageFormat,
          conversionContext);
    }

    throw new IllegalArgumentException(
        "Cannot render macro due to invalid arguments.");
  }

  /**
   * Returns true when no model was posted or the model has a blank name. Only a non-blank name is
   * compared, exactly, with the element's ac:name attribute.
   */
  private boolean isValid(final @Nullable MacroModel macro,
      final Element macroElement)
  {
    if (macro != null)
    {
      final String macroName = macro.getName();
      if (StringUtils.isNotBlank(macroName))
      {
        final String macroElementName = macroElement.attr("ac:name");
        return macroName.equals(macroElementName);
      }
    }

    return true;
  }
}
