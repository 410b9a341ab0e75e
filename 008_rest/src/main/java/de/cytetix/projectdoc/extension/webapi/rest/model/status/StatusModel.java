package de.cytetix.projectdoc.extension.webapi.rest.model.status;

import com.atlassian.plugins.rest.common.Link;
import com.atlassian.plugins.rest.common.Status;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Collection;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Status model to send problem details.
 */
@XmlRootElement
@SuppressFBWarnings("URF_UNREAD_FIELD")
public class StatusModel
{
  // ********************************* Fields *********************************

  /**
   * The plugin descriptor.
   */
  @XmlElement
  private Status.Plugin plugin;

  /**
   * The status code of the response.
   */
  @XmlElement(name = "status-code")
  private Integer code;

  /**
   * The sub-status code of the response.
   */
  @XmlElement(name = "sub-code")
  private Integer subCode;

  /**
   * A human readable message.
   */
  @XmlElement
  private String message;

  /**
   * The revision description for the resource changed.
   */
  @XmlElement(name = "etag")
  private String eTag;

  /**
   * Links to the REST resources that have been created as a result of the request.
   */
  @XmlElementWrapper(name = "resources-created")
  @XmlElement(name = "link")
  private Collection<Link> resourcesCreated;

  /**
   * Links to the REST resources that have been updated as a result of the request.
   */
  @XmlElementWrapper(name = "resources-updated")
  @XmlElement(name = "link")
  private Collection<Link> resourcesUpdated;

  /**
   * The logs of resources that have been processed successfully.
   */
  @XmlElementWrapper(name = "resources-succeeded")
  @XmlElement(name = "success")
  private Collection<ResourceModificationLogModel> resourcesSucceeded;

  /**
   * The logs of resources that have been not been processed successfully.
   */
  @XmlElementWrapper(name = "resources-failed")
  @XmlElement(name = "failure")
  private Collection<ResourceModificationLogModel> resourcesFailed;

  /**
   * Comma-separated document ids of the successful logs, for clients that only need the ids.
   */
  @XmlElement(name = "resources-succeeded-ids")
  private String resourcesSucceededIds;

  @XmlElement(name = "resources-failed-ids")
  private String resourcesFailedIds;

  // ****************************** Initializer *******************************

  public StatusModel()
  {
    // do nothing.
  }

  public StatusModel(Status status,
                     Collection<ResourceModificationLogModel> resourcesSucceeded,
                     Collection<ResourceModificationLogModel> resourcesFailed)
  {
    this.plugin = status.getPlugin();
    this.code = status.getCode();
    this.subCode = status.getSubCode();
    this.message = status.getMessage();
    this.eTag = status.getETag();
    // Only this constructor fills the created and updated links; the other leaves them null.
    this.resourcesCreated = status.getResourcesCreated();
    this.resourcesUpdated = status.getResourcesUpdated();
    this.resourcesSucceeded = resourcesSucceeded;
    this.resourcesSucceededIds = extractIds(resourcesSucceeded);
    this.resourcesFailed = resourcesFailed;
    this.resourcesFailedIds = extractIds(resourcesFailed);
  }

  public StatusModel(Status.Plugin plugin, Integer code, Integer subCode,
      String message, String eTag,
      Collection<ResourceModificationLogModel> resourcesSucceeded,
      Collection<ResourceModificationLogModel> resourcesFailed)
  {
    this.plugin = plugin;
    this.code = code;
    this.subCode = subCode;
    this.message = message;
    this.eTag = eTag;
    this.resourcesSucceeded = resourcesSucceeded;
    this.resourcesSucceededIds = extractIds(resourcesSucceeded);
    this.resourcesFailed = resourcesFailed;
    this.resourcesFailedIds = extractIds(resourcesFailed);
  }

  /**
   * Joins the document ids with commas, for example ids 5 and 7 give "5,7". An empty collection
   * gives an empty string and a null id appears as "null". A null collection throws a
   * NullPointerException.
   */
  private static String extractIds(
      Collection<ResourceModificationLogModel> models)
  {
    final StringBuilder buffer = new StringBuilder(models.size() * 16);
    for (final ResourceModificationLogModel model : models)
    {
      buffer.append(model.getDocumentId()).append(',');
    }
    if (buffer.length() > 0)
    {
      // Drops the trailing comma added after the last id.
      buffer.setLength(buffer.length() - 1);
    }
    return buffer.toString();
  }

  // ***************************** Accessors / Mutators ***********************

  public Integer getCode()
  {
    return code;
  }

  public String getETag()
  {
    return eTag;
  }
}
