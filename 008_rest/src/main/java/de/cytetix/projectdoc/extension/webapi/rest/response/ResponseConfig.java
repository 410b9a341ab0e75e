/*
 * Parses a short text specification into an immutable pair of flags that tell
 * DefaultResponseCreator whether to add Link headers for a document's properties and sections.
 * Builder.fromString reads the text, and build copies the flags into a new ResponseConfig.
 */
package de.cytetix.projectdoc.extension.webapi.rest.response;

import de.cytetix.projectdoc.atlassian.confluence.document.Utils;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResponseConfig
{
  // ********************************* Fields *********************************

  private static final Logger LOG = LoggerFactory
      .getLogger(ResponseConfig.class);

  private final boolean addLinksToProperties;

  private final boolean addLinksToSections;

  // ****************************** Constructors ******************************

  private ResponseConfig(final Builder builder)
  {
    this.addLinksToProperties = builder.addLinksToProperties;
    this.addLinksToSections = builder.addLinksToSections;
  }

  // ****************************** Inner Classes *****************************

  public static final class Builder
  {
    /**
     * Both flags start false, so anything fromString does not recognise leaves the links off.
     */
    private boolean addLinksToProperties;

    private boolean addLinksToSections;

    public static ResponseConfig fromString(
        @Nullable final String specification)
    {
      if (LOG.isDebugEnabled())
      {
        LOG.debug("Response Config Specification: " + specification);
      }

      final Builder builder = new Builder();
      // Null or blank text, like none, keeps both flags false.
      if (StringUtils.isNotBlank(specification))
      {
        final String trimmedSpecification = specification.trim();

        if (!"none".equals(trimmedSpecification))
        {
          // Matching is exact after trimming the whole string, so all and none must be the entire
          // specification; All in capitals is not recognised.
          if ("all".equals(trimmedSpecification))
          {
            builder.addLinksToProperties = true;
            builder.addLinksToSections = true;
          }
          else
          {
            // Otherwise the text is a comma-separated list in which property and section switch on
            // their flag and other tokens are ignored; property,section turns both on, while
            // property,foo turns on only the property links.
            for (final String addLinks : Utils
                .splitByComma(trimmedSpecification))
            {
              if ("property".equals(addLinks))
              {
                builder.addLinksToProperties = true;
              }
              else if ("section".equals(addLinks))
              {
                builder.addLinksToSections = true;
              }
            }
          }
        }
      }

      return builder.build();
    }

    public ResponseConfig build()
    {
      return new ResponseConfig(this);
    }
  }

  // ********************************* Methods ********************************

  // --- get&set --------------------------------------------------------------

  public boolean isAddLinksToProperties()
  {
    return addLinksToProperties;
  }

  public boolean isAddLinksToSections()
  {
    return addLinksToSections;
  }
}
