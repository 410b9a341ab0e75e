/*
 * Describes a resource by its last modification date and an optional JAX-RS entity tag.
 */
package de.cytetix.projectdoc.extension.webapi.rest.model;

import java.util.Date;

import javax.annotation.CheckForNull;
import javax.ws.rs.core.EntityTag;

public interface Model
{
  // ********************************* Feature ********************************

  Date getLastModified();

  /**
   * May return null when no tag is available.
   */
  @CheckForNull
  EntityTag getETag();

  // ****************************** Inner Classes *****************************

  // ********************************* Methods ********************************
}
