/* Stand-in for the plugin framework's Status (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.plugins.rest.common;

import java.util.Collection;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The status body of a REST response: the HTTP status code, a message and the plugin answering.
 */
@XmlRootElement(name = "status")
@XmlAccessorType(XmlAccessType.FIELD)
public class Status
{
  // ********************************* Types **********************************

  /**
   * The plugin that answers, by key and version.
   */
  @XmlAccessorType(XmlAccessType.FIELD)
  public static class Plugin
  {
    private String key;

    private String version;

    Plugin()
    {
      // for JAXB
    }

    public Plugin(final String key, final String version)
    {
      this.key = key;
      this.version = version;
    }

    public String getKey()
    {
      return key;
    }

    public String getVersion()
    {
      return version;
    }
  }

  /**
   * Builds a status and the response carrying it.
   */
  public static class StatusResponseBuilder
  {
    private final Status status;

    private StatusResponseBuilder(final int code)
    {
      this.status = new Status(code);
    }

    public StatusResponseBuilder plugin(final String key, final String version)
    {
      status.plugin = new Plugin(key, version);
      return this;
    }

    public StatusResponseBuilder message(final String message)
    {
      status.message = message;
      return this;
    }

    /**
     * The status as JSON, whatever the resource produces otherwise.
     */
    public Response.ResponseBuilder responseBuilder()
    {
      return Response.status(status.code.intValue()).entity(status)
          .type(MediaType.APPLICATION_JSON_TYPE);
    }

    public Response response()
    {
      return responseBuilder().build();
    }
  }

  // ********************************* Fields *********************************

  private Plugin plugin;

  private Integer code;

  private Integer subCode;

  private String message;

  private String eTag;

  private Collection<Link> resourcesCreated;

  private Collection<Link> resourcesUpdated;

  // ****************************** Constructors ******************************

  Status()
  {
    // for JAXB
  }

  private Status(final int code)
  {
    this.code = Integer.valueOf(code);
  }

  public static StatusResponseBuilder badRequest()
  {
    return new StatusResponseBuilder(400);
  }

  public static StatusResponseBuilder forbidden()
  {
    return new StatusResponseBuilder(403);
  }

  public static StatusResponseBuilder notFound()
  {
    return new StatusResponseBuilder(404);
  }

  public static StatusResponseBuilder error()
  {
    return new StatusResponseBuilder(500);
  }

  // ********************************* Methods ********************************

  public Plugin getPlugin()
  {
    return plugin;
  }

  public Integer getCode()
  {
    return code;
  }

  public Integer getSubCode()
  {
    return subCode;
  }

  public String getMessage()
  {
    return message;
  }

  public String getETag()
  {
    return eTag;
  }

  public Collection<Link> getResourcesCreated()
  {
    return resourcesCreated;
  }

  public Collection<Link> getResourcesUpdated()
  {
    return resourcesUpdated;
  }
}
