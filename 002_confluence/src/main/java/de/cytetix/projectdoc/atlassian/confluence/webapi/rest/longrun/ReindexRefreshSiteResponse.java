/*
 * JAXB-mapped response that carries the status URLs of the reindex and refresh tasks as reindex
 * and refresh elements under a reindex-refresh-site root. The create factory turns each task's
 * serialised id into a location URI through RestHelper. The constructor then normalizes each URI
 * into an ASCII string. Either URL may be null when its task result has no id.
 */
package de.cytetix.projectdoc.atlassian.confluence.webapi.rest.longrun;

import de.cytetix.projectdoc.atlassian.confluence.webapi.rest.tools.RestHelper;

import java.net.URI;

import javax.annotation.Nullable;
import javax.ws.rs.core.UriInfo;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Response containing the URLs of the reindex and refresh long running tasks.
 */
@XmlRootElement(name = "reindex-refresh-site")
@XmlAccessorType(XmlAccessType.NONE)
public class ReindexRefreshSiteResponse
{
  // ********************************* Fields *********************************

  // --- members --------------------------------------------------------------

	@XmlElement(name = "reindex")
  private String reindexLongRunningTaskUrl;

	@XmlElement(name = "refresh")
  private String refreshLongRunningTaskUrl;

  // ****************************** Initializer *******************************

  // ****************************** Constructors ******************************

  public ReindexRefreshSiteResponse()
  {
    // needed for JAXB
  }

  public ReindexRefreshSiteResponse(@Nullable URI reindexUrl, @Nullable URI refreshUrl)
  {
    // Each URI is normalized and ASCII-encoded as in LongRunningTaskResponse. A null URI stays
    // null, and with JAXB's defaults a null field is left out of the output.
    this.reindexLongRunningTaskUrl = reindexUrl != null ? reindexUrl.normalize().toASCIIString() : null;
    this.refreshLongRunningTaskUrl = refreshUrl != null ? refreshUrl.normalize().toASCIIString() : null;
  }

  // ****************************** Inner Classes *****************************

  // ********************************* Methods ********************************

  public static ReindexRefreshSiteResponse create(UriInfo uriInfo, ReindexRefreshSiteToken token)
  {
    final RestHelper helper = new RestHelper(uriInfo);

    // Both results in the token must be non-null, because getIdAsString is called on each one
    // directly. An error result gives a null id, and so a null URL, for that task only; the other
    // task's URL is still built.
    final String reindexId = token.getLongRunningTaskReindexId().getIdAsString();
    final URI reindexUri = reindexId != null ? helper.calcLocationUri(reindexId) : null;
    
    final String refreshId = token.getLongRunningTaskRefreshId().getIdAsString();
    final URI refreshUri = refreshId != null ? helper.calcLocationUri(refreshId) : null;
    
    final ReindexRefreshSiteResponse response = new ReindexRefreshSiteResponse(reindexUri, refreshUri);
    return response;
  }

  // --- get&set --------------------------------------------------------------

  public String getReindexLongRunningTaskUrl()
  {
		return reindexLongRunningTaskUrl;
	}

	public String getRefreshLongRunningTaskUrl()
  {
		return refreshLongRunningTaskUrl;
	}
  
}
