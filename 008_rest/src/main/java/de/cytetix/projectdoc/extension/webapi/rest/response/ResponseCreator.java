/*
 * Declares one response-building method per REST model, each returning a complete JAX-RS Response.
 */
package de.cytetix.projectdoc.extension.webapi.rest.response;

import de.cytetix.projectdoc.extension.webapi.rest.model.DocumentModel;
import de.cytetix.projectdoc.extension.webapi.rest.model.DocumentsModel;
import de.cytetix.projectdoc.extension.webapi.rest.model.PropertyModel;
import de.cytetix.projectdoc.extension.webapi.rest.model.SectionModel;

import javax.ws.rs.core.Response;

public interface ResponseCreator
{
  Response createResponse(final DocumentsModel documentsModel);

  Response createResponse(final DocumentModel entity);

  /**
   * Separates the model that supplies tags and links from the object sent as the body.
   */
  Response createResponse(final DocumentModel model, final Object entity);

  Response createResponse(final PropertyModel propertyModel);

  Response createResponse(final SectionModel sectionModel);
}
