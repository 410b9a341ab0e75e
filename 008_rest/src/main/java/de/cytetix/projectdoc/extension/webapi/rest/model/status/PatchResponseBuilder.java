/*
 * Accumulates per-document outcomes of a multi-document patch and turns them into a REST response.
 * Callers record results through the success and failure overloads, which wrap their arguments in
 * a ResourceModificationLogModel, append it to one of two lists and return the builder for
 * chaining. createStatus hands the plugin descriptor and both lists to a StatusModel, and
 * createResponse chooses 200 when nothing failed and multi-status otherwise, so every outcome
 * should be recorded before it is called. The report variant of createResponse ignores both lists
 * and wraps a property cleaner report instead.
 */
package de.cytetix.projectdoc.extension.webapi.rest.model.status;

import com.atlassian.plugins.rest.common.Status;

import de.cytetix.projectdoc.extension.webapi.rest.AddonDescriptor;
import de.cytetix.projectdoc.extension.webapi.rest.model.PropertyInputModel;
import de.cytetix.projectdoc.extension.webapi.rest.model.SectionInputModel;
import de.cytetix.projectdoc.extension.webapi.rest.types.AdditionalResponseStatusCodes;

import java.util.ArrayList;
import java.util.Collection;

import javax.ws.rs.core.Response;

/**
 * Builds the response for a multi-operation using the patch method.
 */
public class PatchResponseBuilder
{
  // **************************************** Fields **************************

  // *********************************** Plugin description *******************

  private final AddonDescriptor addonDescriptor;

  // *********************************** Documents ****************************

  private final Collection<ResourceModificationLogModel> successes =
      new ArrayList<ResourceModificationLogModel>();
  /**
   * Whether any entry exists here decides the overall status chosen by createStatus().
   */
  private final Collection<ResourceModificationLogModel> failures =
      new ArrayList<ResourceModificationLogModel>();

  // **************************************** Code ****************************

  // ********************************** Initializer ***************************

  public PatchResponseBuilder(AddonDescriptor addonDescriptor)
  {
    this.addonDescriptor = addonDescriptor;
  }

  // ****************************** Accessors / Mutators**********************

  public boolean hasFailures()
  {
    // True after the first failure call; successes do not affect it.
    return !failures.isEmpty();
  }

  // ****************************** Business Methods **************************

  public PatchResponseBuilder success(Long documentId, Integer code,
      String message, PropertyInputModel property)
  {
    final ResourceModificationLogModel log = new ResourceModificationLogModel(
        documentId, code, message, property);
    return success(log);
  }

  public PatchResponseBuilder success(Long documentId, Integer code,
      String message, SectionInputModel section)
  {
    final ResourceModificationLogModel log = new ResourceModificationLogModel(
        documentId, code, message, section);
    return success(log);
  }

  /**
   * Shorthand for a whole-document success, recorded with code 200 and a fixed message and without
   * property or section details.
   */
  public PatchResponseBuilder success(long documentId)
  {
    final ResourceModificationLogModel log = new ResourceModificationLogModel(
        Long.valueOf(documentId),
        Integer.valueOf(Response.Status.OK.getStatusCode()),
        "Document updated successfully.");
    return success(log);
  }

  public PatchResponseBuilder success(ResourceModificationLogModel log)
  {
    successes.add(log);
    return this;
  }

  public PatchResponseBuilder failure(Long documentId, Integer code,
      String message, PropertyInputModel property)
  {
    final ResourceModificationLogModel log = new ResourceModificationLogModel(
        documentId, code, message, property);
    return failure(log);
  }

  public PatchResponseBuilder failure(Long documentId, Integer code,
      String message, SectionInputModel section)
  {
    final ResourceModificationLogModel log = new ResourceModificationLogModel(
        documentId, code, message, section);
    return failure(log);
  }

  /**
   * Failure without property or section details; the caller supplies the code.
   */
  public PatchResponseBuilder failure(long documentId, Integer code,
      String message)
  {
    final ResourceModificationLogModel log = new ResourceModificationLogModel(
        Long.valueOf(documentId), code, message);
    return failure(log);
  }

  public PatchResponseBuilder failure(ResourceModificationLogModel log)
  {
    failures.add(log);
    return this;
  }

  /**
   * The status code comes from statusType, while subCode, message and eTag are passed through
   * unchanged, null included.
   */
  public StatusModel createStatus(Response.StatusType statusType,
      Integer subCode, String message, String eTag)
  {
    final Status.Plugin plugin = addonDescriptor.getPluginModel();
    final StatusModel model =
        new StatusModel(plugin, Integer.valueOf(statusType.getStatusCode()),
            subCode, message, eTag, successes, failures);
    return model;
  }

  /**
   * Status only: sub-code, message and entity tag are left null, so the resulting response carries
   * no ETag value.
   */
  public StatusModel createStatus(Response.StatusType statusType)
  {
    final Integer subCode = null;
    final String message = null;
    final String eTag = null;
    return createStatus(statusType, subCode, message, eTag);
  }

  public StatusModel createStatus()
  {
    // A single failure turns the whole result into multi-status, even if other documents
    // succeeded; with no entries at all the status is 200.
    final Response.StatusType status = failures.isEmpty()
        ? Response.Status.OK
        : AdditionalResponseStatusCodes.MULTI_STATUS;
    return createStatus(status);
  }

  public Response createResponse()
  {
    final StatusModel model = createStatus();
    // The HTTP status is taken from the model, so the response code and the serialized status-code
    // always match.
    return Response.status(model.getCode().intValue()).tag(model.getETag())
        .entity(model).build();
  }

  public Response createConflictResponse()
  {
    // Always answers 409, whatever was recorded, but still lists the successes and failures
    // gathered so far.
    final StatusModel model = createStatus(Response.Status.CONFLICT);
    return Response.status(model.getCode().intValue()).tag(model.getETag())
        .entity(model).build();
  }

  /**
   * Always returns 200 with the cleaner report and no sub-code, message or entity tag; recorded
   * successes and failures are not included.
   */
  public Response createResponse(PropertyCleanerReports report)
  {
    final Status.Plugin plugin = addonDescriptor.getPluginModel();
    final ReportModel model = new ReportModel(plugin,
        Integer.valueOf(Response.Status.OK.getStatusCode()), null, null, null,
        report);
    return Response.status(model.getCode().intValue()).tag(model.getETag())
        .entity(model).build();
  }
}
