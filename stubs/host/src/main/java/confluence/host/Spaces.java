/* Host stand-in (not Confluence): loads the spaces given on the command line from folders. */
package confluence.host;

import com.atlassian.confluence.event.events.content.page.PageCreateEvent;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.core.DefaultSaveContext;
import com.atlassian.event.api.EventPublisher;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * A folder is a space (folder name = space key), {@code Title.xhtml} is a page
 * in storage format, a folder named like a page holds its children, other
 * files in that folder are the page's attachments (in the space's folder:
 * the home page's). The top-level page {@code Home} (else the first) is the
 * space's home page.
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
    routes.space(spaceKey);
    final File home = new File(folder, "Home.xhtml");
    if (home.isFile())
    {
      loadPage(host, routes, spaceKey, home, null);
    }
    loadChildren(host, routes, spaceKey, folder, null);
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
          attach(host, page, attachment);
        }
      }
    }
    host.service(EventPublisher.class).publish(new PageCreateEvent(routes, page));
    if (children.isDirectory())
    {
      loadChildren(host, routes, spaceKey, children, title);
    }
  }

  private static void attach(final Host host, final Page page, final File file)
      throws IOException
  {
    final String type = URLConnection.guessContentTypeFromName(file.getName());
    final Attachment attachment = new Attachment(file.getName(),
        type != null ? type : "application/octet-stream", file.length(), null);
    attachment.setContainer(page);
    try (InputStream in = new FileInputStream(file))
    {
      host.service(AttachmentManager.class).saveAttachment(attachment, null, in);
    }
  }
}
