/* Host stand-in (not Confluence): loads the spaces given on the command line from folders. */
package confluence.host;

import com.atlassian.confluence.event.events.admin.ImportFinishedEvent;
import com.atlassian.confluence.event.events.content.page.PageCreateEvent;
import com.atlassian.confluence.importexport.ImportContext;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.core.DefaultSaveContext;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

/**
 * A folder is a space (folder name = space key), {@code Title.xhtml} is a page
 * in storage format, a folder named like a page holds its children, other
 * files in that folder are the page's attachments (in the space's folder:
 * the home page's). The top-level page {@code Home} (else the first) is the
 * space's home page. The host user imports the space: once its pages are
 * saved, the import of the space finishes with its index rebuilt.
 */
final class Spaces
{
  private Spaces()
  {
  }

  static void load(final Host host, final File folder) throws IOException
  {
    final String spaceKey = folder.getName();
    final Routes routes = new Routes(host);
    final ConfluenceUser user = AuthenticatedUserThreadLocal.get();
    AuthenticatedUserThreadLocal.set(host.user);
    try
    {
      final Space space = routes.space(spaceKey);
      final File home = new File(folder, "Home.xhtml");
      if (home.isFile())
      {
        loadPage(host, routes, spaceKey, home, null);
      }
      loadChildren(host, routes, spaceKey, folder, null);
      host.service(PageManager.class).publish(
          new ImportFinishedEvent(routes, new ImportContext(spaceKey, true), false), null);
      routes.reindex(Collections.singletonList(space));
    }
    finally
    {
      AuthenticatedUserThreadLocal.set(user);
    }
  }

  private static void loadChildren(final Host host, final Routes routes,
      final String spaceKey, final File folder, final String parentTitle) throws IOException
  {
    final File[] files = folder.listFiles();
    Arrays.sort(files);
    for (final File file : files)
    {
      if (file.getName().endsWith(".xhtml") && !(parentTitle == null
          && "Home.xhtml".equals(file.getName())))
      {
        loadPage(host, routes, spaceKey, file, parentTitle);
      }
    }
  }

  private static void loadPage(final Host host, final Routes routes, final String spaceKey,
      final File file, final String parentTitle) throws IOException
  {
    final String title = file.getName().substring(0, file.getName().length() - 6);
    final Page page = routes.savePage(spaceKey, title,
        new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), parentTitle,
        DefaultSaveContext.builder().suppressEvents(true).build());
    final File children = new File(file.getParentFile(), title);
    final File attachments = parentTitle == null && page.getSpace().getHomePage() == page
        ? file.getParentFile() : children;
    final File[] files = attachments.listFiles();
    if (files != null)
    {
      for (final File attachment : files)
      {
        if (attachment.isFile() && !attachment.getName().endsWith(".xhtml"))
        {
          routes.attach(page, attachment.getName(), Files.readAllBytes(attachment.toPath()));
        }
      }
    }
    host.service(PageManager.class).publish(new PageCreateEvent(routes, page), page);
    if (children.isDirectory())
    {
      loadChildren(host, routes, spaceKey, children, title);
    }
  }
}
