/* Stand-in for Confluence's ImportFinishedEvent (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.event.events.admin;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.importexport.ImportContext;

/**
 * An import of a space or of the whole site has finished.
 */
public class ImportFinishedEvent extends ConfluenceEvent
{
  private static final long serialVersionUID = 1L;

  private final ImportContext importContext;

  private final boolean siteImport;

  public ImportFinishedEvent(final Object source, final ImportContext importContext,
      final boolean siteImport)
  {
    super(source);
    this.importContext = importContext;
    this.siteImport = siteImport;
  }

  public ImportContext getImportContext()
  {
    return importContext;
  }

  public boolean isSiteImport()
  {
    return siteImport;
  }
}
