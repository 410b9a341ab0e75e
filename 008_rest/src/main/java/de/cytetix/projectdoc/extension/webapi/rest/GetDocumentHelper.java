package de.cytetix.projectdoc.extension.webapi.rest;

import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;
import de.cytetix.projectdoc.extension.webapi.rest.docs.QueryHelper;
import de.cytetix.projectdoc.extension.webapi.rest.model.DocumentModel;
import de.cytetix.projectdoc.extension.webapi.rest.model.PropertyModel;
import de.cytetix.projectdoc.extension.webapi.rest.response.DefaultResponseCreator;
import de.cytetix.projectdoc.extension.webapi.rest.response.PropertiesResponseCreator;
import de.cytetix.projectdoc.extension.webapi.rest.response.ResponseConfig;
import de.cytetix.projectdoc.extension.webapi.rest.response.ResponseCreator;
import de.cytetix.projectdoc.extension.webapi.rest.response.ResponseException;
import de.cytetix.projectdoc.extension.webapi.rest.types.ContentType;
import de.cytetix.projectdoc.extension.webapi.rest.types.HttpHeaderHelper;

import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper providing the projectdoc document data.
 */
class GetDocumentHelper {
  // --- members --------------------------------------------------------------

  private static final Logger LOG =
      LoggerFactory.getLogger(GetDocumentHelper.class);

  private final UriInfo uriInfo;

  private final AddonDescriptor addonDescriptor;

  private final CoreMacroServices core;

  private final ProjectdocUser user;

  private final QueryHelper queryHelper;

  // --- construction ---------------------------------------------------------

  /**
   * Creates a helper instance.
   * 
   * @param uriInfo the descriptor of the URI of the JAX-RS resource.
   * @param addonDescriptor the descriptor of the addon.
   * @param core the context for a macro.
   * @param queryHelper the helper for creating queries from request
   *          parameters.
   */
  private GetDocumentHelper(final UriInfo uriInfo,
      final AddonDescriptor addonDescriptor, final CoreMacroServices core,
      final QueryHelper queryHelper) {
    this.uriInfo = uriInfo;
    this.addonDescriptor = addonDescriptor;
    this.core = core;
    this.user = core.getUser();
    this.queryHelper = queryHelper;
  }

  static GetDocumentHelper create(final UriInfo uriInfo,
      final AddonDescriptor addonDescriptor, final CoreMacroServices core,
      final QueryHelper queryHelper) {
    return new GetDocumentHelper(uriInfo, addonDescriptor, core, queryHelper);
  }

  // --- API ------------------------------------------------------------------

  /**
   * Returns the projectdoc document.
   *
   * @param request the JAX-RS request.
   * @param headers the HTTP headers for the request.
   * @param id the ID of a page.
   * @param expand the comma separated list of additional elements to include.
   * @param propertyFilter if set, return only properties where name or value
   *          matches.
   * @param resourceMode the parameter to create a resource view or a view for
   *          forms.
   * @param retries the number of retries when no content is found.
   * @param navigation the parameter to create a view that contains navigation
   *          elements.
   * @return the response with the representation of the document.
   */
  Response getDocument(final Request request, final HttpHeaders headers,
      final Long id, final String expand, final String propertyFilter,
      final String resourceMode, final int retries,
      final String navigation) {
    if (LOG.isDebugEnabled()) {
      LOG.debug("Accessing projectdoc document with ID {}.", id);
    }

    try {
      // The i18n bean and processor are created once and reused across all retry attempts.
      final I18NBean i18n = user.createI18n();
      final ProjectdocDocumentResourceProcessor processor =
          createProcessor(request, headers);
      DocumentModel entity = null;
      // retries is the maximum number of lookups. With retries = 3 there are at most three
      // attempts, and a 2000 ms pause follows each miss, the last one included, so up to about 6 s
      // is spent before the 404. Zero or a negative value means one lookup with no waiting.
      if (retries > 0) {
        int retryCount = 0;
        do {
          entity = processor.getDocument(i18n, id, expand,
              propertyFilter, resourceMode);
          if (entity != null) {
            break;
          }
          try {
            final int millisBetweenRetries = 2000;
            // An interrupt only cuts the current pause short. The loop then goes on counting
            // attempts.
            Thread.sleep(millisBetweenRetries);
          } catch (final InterruptedException ex) {
            // do nothing
          }
          retryCount++;
        } while (retryCount < retries);
      } else {
        entity = processor.getDocument(i18n, id, expand, propertyFilter,
            resourceMode);
      }

      // A document still not found after all attempts, or not visible to the processor, is
      // answered with 404.
      if (entity == null) {
        return addonDescriptor.respondWithNotFound(request);
      }
      // Answer conditional requests according to their precondition.
      final HttpHeaderHelper headersHelper =
          new HttpHeaderHelper(addonDescriptor, request, headers);
      // A conditional request, such as one with If-None-Match, may be answered here with a
      // precondition response, and then no body is built.
      if (headersHelper.isConditionalRequest()) {
        final Response response = headersHelper.evaluatePrecondition(entity);
        if (response != null) {
          return response;
        }
      }

      // The entity is kept for building the response even when the output body is replaced by the
      // properties text below.
      Object output = entity;
      // /CLOVER:OFF
      if (ContentType.isPropertiesRequested(headers)) {
        // The properties text is headed by space key and title, for example "DOC.Overview". Each
        // document property becomes one name/value entry.
        final String comment = entity.getSpaceKey() + '.' + entity.getTitle();
        final PropertiesResponseCreator creator =
            new PropertiesResponseCreator(comment);
        for (final PropertyModel model : entity.getProperties()) {
          creator.put(model.getName(), model.getValue());
        }
        output = creator.toString();
      }
      // /CLOVER:ON

      final ResponseConfig responseConfig =
          ResponseConfig.Builder.fromString(navigation);
      final ResponseCreator responseCreator =
          new DefaultResponseCreator(uriInfo, request, responseConfig);
      return responseCreator.createResponse(entity, output);
    } catch (final IllegalArgumentException e) {
      return addonDescriptor.respondWithBadRequest(request, e);
    } catch (final ResponseException e) {
      return e.createResponse(request, addonDescriptor);
    }
  }

  private ProjectdocDocumentResourceProcessor createProcessor(
      @Context final Request request, @Context final HttpHeaders headers) {
    final HttpHeaderHelper headersHelper =
        new HttpHeaderHelper(addonDescriptor, request, headers);
    final ProjectdocDocumentResourceProcessor processor =
        ProjectdocDocumentResourceProcessor.create(uriInfo, addonDescriptor,
            core, headersHelper, queryHelper);
    return processor;
  }
}
