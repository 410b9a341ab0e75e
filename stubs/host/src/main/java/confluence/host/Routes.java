/* Host stand-in (not Confluence): the host's own routes (page view, editor, blueprints, actions) and its sign-in. */
package confluence.host;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.core.ContentPermissionManager;
import com.atlassian.confluence.core.DefaultDeleteContext;
import com.atlassian.confluence.core.DefaultSaveContext;
import com.atlassian.confluence.core.SaveContext;
import com.atlassian.confluence.event.events.admin.ReindexStageFinishedEvent;
import com.atlassian.confluence.event.events.admin.ReindexStageStartedEvent;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.actions.PageAware;
import com.atlassian.confluence.plugins.createcontent.ContentBlueprintManager;
import com.atlassian.confluence.plugins.createcontent.actions.BlueprintContentGenerator;
import com.atlassian.confluence.plugins.createcontent.api.events.SpaceBlueprintCreateEvent;
import com.atlassian.confluence.plugins.createcontent.api.events.SpaceBlueprintHomePageCreateEvent;
import com.atlassian.confluence.plugins.createcontent.api.services.ContentBlueprintService;
import com.atlassian.confluence.plugins.createcontent.impl.ContentBlueprint;
import com.atlassian.confluence.plugins.createcontent.impl.SpaceBlueprint;
import com.atlassian.confluence.plugins.createcontent.rest.entities.CreateBlueprintPageRestEntity;
import com.atlassian.confluence.plugins.createcontent.services.model.CreateBlueprintPageRequest;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.confluence.security.ContentPermission;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.themes.PageHelper;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.confluence.util.RequestCacheThreadLocal;
import com.atlassian.confluence.util.longrunning.LongRunningTaskId;
import com.atlassian.confluence.util.longrunning.LongRunningTaskManager;
import com.atlassian.core.task.longrunning.LongRunningTask;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.ModuleCompleteKey;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.opensymphony.webwork.ServletActionContext;
import com.opensymphony.webwork.interceptor.ServletRequestAware;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.w3c.dom.Element;

/**
 * Serves {@code GET /display/{spaceKey}/{title}}, {@code POST /pages/{spaceKey}/{title}} (with an
 * {@code operation}: what a user does to a page besides editing it, without a title: removes the
 * space), {@code POST /create-from-blueprint}, {@code GET /rest/api/longtask/{id}},
 * {@code POST /admin/search-indexes.action} and {@code /<namespace>/<action>.action}.
 */
final class Routes extends HttpServlet
{
  // ******************************* Constants *******************************

  private static final long serialVersionUID = 1L;

  // ******************************** Fields *********************************

  private final transient Host host;

  // ***************************** Initialization ****************************

  Routes(final Host host)
  {
    this.host = host;
  }

  // ******************************** Methods ********************************

  @Override
  protected void service(final HttpServletRequest request,
      final HttpServletResponse response) throws ServletException, IOException
  {
    final String path = request.getRequestURI();
    final String[] segments = path.split("/", 4);
    try
    {
      if ("GET".equals(request.getMethod()) && path.startsWith("/display/")
          && segments.length == 4)
      {
        display(request, response, segments[2], decode(segments[3]));
      }
      else if ("POST".equals(request.getMethod()) && path.startsWith("/pages/")
          && request.getParameter("operation") != null)
      {
        operate(request, response, segments[2], segments.length == 4 ? decode(segments[3]) : null,
            request.getParameter("operation"));
      }
      else if ("POST".equals(request.getMethod()) && path.startsWith("/pages/")
          && segments.length == 4)
      {
        final Page page = savePage(segments[2], decode(segments[3]),
            IOUtils.toString(request.getInputStream(), StandardCharsets.UTF_8),
            request.getParameter("parentTitle"), DefaultSaveContext.DEFAULT);
        answer(response, 200, "text/plain", String.valueOf(page.getId()));
      }
      else if ("POST".equals(request.getMethod())
          && "/create-from-blueprint".equals(path))
      {
        final Page page = createFromBlueprint(request);
        answer(response, 200, "text/plain", String.valueOf(page.getId()));
      }
      else if ("GET".equals(request.getMethod()) && path.startsWith("/rest/api/longtask/"))
      {
        longTask(response, path.substring("/rest/api/longtask/".length()));
      }
      else if ("POST".equals(request.getMethod()) && "/admin/search-indexes.action".equals(path))
      {
        final EventPublisher events = host.service(EventPublisher.class);
        events.publish(new ReindexStageStartedEvent(this));
        // The reindex runs inside the request, and the answer comes only when it ends, unlike
        // Confluence, which reindexes as a long running task in the background.
        reindex(host.service(SpaceManager.class).getAllSpaces());
        events.publish(new ReindexStageFinishedEvent(this));
        answer(response, 200, "text/plain", "success");
      }
      else if (path.endsWith(".action"))
      {
        action(request, response, path.substring(0, path.length() - ".action".length()));
      }
      else
      {
        answer(response, 404, "text/plain", "Not found: " + path);
      }
    }
    catch (final IOException | ServletException e)
    {
      throw e;
    }
    catch (final Exception e)
    {
      throw new ServletException(e);
    }
  }

  private void display(final HttpServletRequest request,
      final HttpServletResponse response, final String spaceKey, final String title)
      throws Exception
  {
    final Page page = host.service(PageManager.class).getPage(spaceKey, title);
    if (page == null)
    {
      answer(response, 404, "text/plain", "No page " + title + " in " + spaceKey);
      return;
    }
    request.setAttribute("view.page.action.helper", new PageHelper(page));
    final String view = host.service(XhtmlContent.class).convertStorageToView(
        page.getBodyAsString(), new DefaultConversionContext(page.toPageContext()));
    // Answers a bare HTML page with just the title and the converted body, unlike Confluence,
    // which renders the page inside its full layout and theme.
    answer(response, 200, "text/html", "<html><head><title>"
        + StringEscapeUtils.escapeHtml4(title) + "</title></head><body><h1>"
        + StringEscapeUtils.escapeHtml4(title) + "</h1>\n" + view + "\n</body></html>");
  }

  /**
   * Creates or updates a page as the editor does; the page manager publishes
   * the matching event unless the save context suppresses it.
   */
  Page savePage(final String spaceKey, final String title, final String body,
      final String parentTitle, final SaveContext saveContext)
  {
    final PageManager pageManager = host.service(PageManager.class);
    final Space space = space(spaceKey);
    final Page existing = pageManager.getPage(spaceKey, title);
    if (existing != null)
    {
      pageManager.saveNewVersion(existing, page -> page.setBodyAsString(body), saveContext);
      return existing;
    }
    final Page page = new Page();
    page.setSpace(space);
    page.setTitle(title);
    page.setBodyAsString(body);
    final Page parent =
        parentTitle != null ? pageManager.getPage(spaceKey, parentTitle) : null;
    if (parent != null)
    {
      parent.addChild(page);
    }
    if (space.getHomePage() == null)
    {
      space.setHomePage(page);
    }
    pageManager.saveContentEntity(page, saveContext);
    return page;
  }

  /**
   * Does to a page what a user does besides editing it, or removes the space (operation
   * {@code purge} without a title), through the stand-in managers, which publish the events;
   * {@code trash} and {@code purge} with a {@code file} act on that attachment of the page.
   * A missing label or file is refused, as is a parent page not found, before anything changes.
   */
  private void operate(final HttpServletRequest request, final HttpServletResponse response,
      final String spaceKey, final String title, final String operation) throws Exception
  {
    final PageManager pageManager = host.service(PageManager.class);
    final AttachmentManager attachments = host.service(AttachmentManager.class);
    final Space space = host.service(SpaceManager.class).getSpace(spaceKey);
    final Page page = space == null || title == null ? null : pageManager.getPages(space, false)
        .stream().filter(candidate -> title.equals(candidate.getTitle()))
        .reduce((found, next) -> found.isCurrent() ? found : next).orElse(null);
    final String file = request.getParameter("file");
    final Attachment attachment = file != null && page != null
        ? attachments.getAttachment(page, file) : null;
    if (space == null || page == null && (title != null || !"purge".equals(operation))
        || attachment == null && file != null && !"attach".equals(operation))
    {
      answer(response, 404, "text/plain",
          "No " + (file != null ? file : title) + " in " + spaceKey);
      return;
    }
    final String parentTitle = request.getParameter("parentTitle");
    final Page parent =
        "move".equals(operation) ? pageManager.getPage(spaceKey, parentTitle) : null;
    if ("move".equals(operation) && parent == null)
    {
      answer(response, 404, "text/plain", "No " + parentTitle + " in " + spaceKey);
      return;
    }
    final String label = request.getParameter("label");
    if (label == null && ("label".equals(operation) || "unlabel".equals(operation))
        || file == null && "attach".equals(operation))
    {
      answer(response, 400, "text/plain",
          "No " + ("attach".equals(operation) ? "file" : "label") + " given to " + operation);
      return;
    }
    switch (operation)
    {
      case "move":
        pageManager.movePageAsChild(page, parent);
        break;
      case "label":
        host.service(LabelManager.class).addLabel(page, new Label(label));
        break;
      case "unlabel":
        host.service(LabelManager.class).removeLabel(page, new Label(label));
        break;
      case "attach":
        attach(page, file, IOUtils.toByteArray(request.getInputStream()));
        break;
      case "trash":
        if (attachment != null)
        {
          attachments.trashAttachment(attachment);
        }
        else
        {
          pageManager.trashPage(page, DefaultDeleteContext.DEFAULT);
        }
        break;
      case "restore":
        pageManager.restorePage(page);
        break;
      case "purge":
        if (page == null)
        {
          removeSpace(space);
        }
        else if (attachment != null)
        {
          attachments.removeAttachment(attachment);
        }
        else
        {
          pageManager.removeContentEntity(page);
        }
        break;
      case "restrict":
        final String name = request.getParameter("user");
        final List<ContentPermission> restrictions = new ArrayList<>();
        if (name != null || request.getParameter("group") != null)
        {
          restrictions.add(new ContentPermission(ContentPermission.VIEW_PERMISSION,
              request.getParameter("group"), name != null ? user(name) : null));
        }
        host.service(ContentPermissionManager.class).setContentPermissions(restrictions, page,
            ContentPermission.VIEW_PERMISSION);
        break;
      default:
        answer(response, 400, "text/plain", "No operation " + operation);
        return;
    }
    answer(response, 200, "text/plain", page != null ? String.valueOf(page.getId()) : spaceKey);
  }

  /**
   * Removes the space as the host's space removal task does, on a thread of its name.
   */
  private void removeSpace(final Space space) throws InterruptedException
  {
    final ConfluenceUser user = AuthenticatedUserThreadLocal.get();
    final Thread removal = new Thread(() ->
    {
      AuthenticatedUserThreadLocal.set(user);
      host.service(SpaceManager.class).removeSpace(space);
    }, "Long running task: Space removal long running task");
    removal.start();
    // Waits for the removal to end, so the request answers only after the space is gone, unlike
    // Confluence, which removes a space as a long running task and lets the request return while
    // it runs.
    removal.join();
  }

  /**
   * Attaches the file to the page, as the next version of its attachment of that name if any.
   */
  void attach(final Page page, final String fileName, final byte[] bytes) throws IOException
  {
    final AttachmentManager attachments = host.service(AttachmentManager.class);
    final String type = URLConnection.guessContentTypeFromName(fileName);
    final Attachment attachment = new Attachment(fileName,
        type != null ? type : "application/octet-stream", bytes.length, null);
    attachment.setContainer(page);
    attachments.saveAttachment(attachment, attachments.getAttachment(page, fileName),
        new ByteArrayInputStream(bytes));
  }

  /**
   * Indexes the pages of the spaces again: the current ones anew, the others leave the index.
   */
  void reindex(final Collection<Space> spaces)
  {
    final ConfluenceIndexer indexer = host.service(ConfluenceIndexer.class);
    indexer.holding(() -> spaces.forEach(space ->
        host.service(PageManager.class).getPages(space, false).forEach(indexer::reIndex)));
  }

  Space space(final String spaceKey)
  {
    final SpaceManager spaceManager = host.service(SpaceManager.class);
    Space space = spaceManager.getSpace(spaceKey);
    if (space == null)
    {
      // A space that does not exist yet is made on the spot, unlike Confluence, where a page can
      // only be saved into an existing space.
      space = new Space(spaceKey);
      spaceManager.saveSpace(space);
    }
    return space;
  }

  private Page createFromBlueprint(final HttpServletRequest request) throws Exception
  {
    final String key = request.getParameter("blueprint");
    final String spaceKey = request.getParameter("spaceKey");
    final String title = request.getParameter("title");
    final Map<String, Object> context = new HashMap<>();
    for (final Map.Entry<String, String[]> parameter : request.getParameterMap().entrySet())
    {
      context.put(parameter.getKey(), parameter.getValue()[0]);
    }
    final ContentBlueprint blueprint = host.service(ContentBlueprintManager.class)
        .getPluginBlueprint(new ModuleCompleteKey(key));
    if (blueprint == null)
    {
      throw new IllegalArgumentException("No blueprint " + key);
    }
    final String templateKey = blueprint.getFirstContentTemplateRef().getModuleCompleteKey();
    final Page parent = request.getParameter("parentTitle") != null ? host
        .service(PageManager.class).getPage(spaceKey, request.getParameter("parentTitle"))
        : null;
    if (parent != null)
    {
      context.put("parentPageId", String.valueOf(parent.getId()));
    }
    final Element module = (Element) host.module(key);
    if ("space-blueprint".equals(module.getTagName()))
    {
      return createSpace(blueprint, module, spaceKey, title, context);
    }
    return host.service(ContentBlueprintService.class).createPage(
        new CreateBlueprintPageRestEntity(spaceKey, null, null, templateKey, title, null,
            parent != null ? parent.getId() : null, key, context, 0L),
        AuthenticatedUserThreadLocal.get()).getPage();
  }

  /**
   * Creates the space of a space blueprint with its home page.
   */
  private Page createSpace(final ContentBlueprint blueprint, final Element module,
      final String spaceKey, final String name, final Map<String, Object> context)
  {
    final Space space = new Space(spaceKey);
    space.setName(name);
    host.service(SpaceManager.class).saveSpace(space);
    final ConfluenceUser user = AuthenticatedUserThreadLocal.get();
    final EventPublisher events = host.service(EventPublisher.class);
    events.publish(new SpaceBlueprintCreateEvent(this, space,
        new SpaceBlueprint(blueprint.getModuleCompleteKey(),
            module.getAttribute("i18n-name-key")), context));
    final Page home = host.service(BlueprintContentGenerator.class)
        .generateBlueprintPageObject(new CreateBlueprintPageRequest(space, name, null, null,
            context, blueprint.getFirstContentTemplateRef(), user, blueprint));
    host.service(PageManager.class).saveContentEntity(home, DefaultSaveContext.DEFAULT);
    space.setHomePage(home);
    events.publish(new SpaceBlueprintHomePageCreateEvent(this, space, user, context));
    return home;
  }

  /**
   * Runs an action: request parameters are set through its setters, a
   * {@code pageId} sets its page, a request-aware action gets the request;
   * answers the action's velocity view of its result (with {@code $action} and
   * {@code $generalUtil}), else the result.
   */
  private void action(final HttpServletRequest request, final HttpServletResponse response,
      final String name) throws Exception
  {
    final Object[] declared = (Object[]) host.actions.get(name);
    if (declared == null)
    {
      answer(response, 404, "text/plain", "No action " + name);
      return;
    }
    final Object action = ((Part) declared[0]).create((String) declared[1]);
    if (action instanceof ServletRequestAware)
    {
      ((ServletRequestAware) action).setServletRequest(request);
    }
    for (final Map.Entry<String, String[]> parameter : request.getParameterMap().entrySet())
    {
      final String value = parameter.getValue()[0];
      if ("pageId".equals(parameter.getKey()) && action instanceof PageAware)
      {
        ((PageAware) action).setPage(
            host.service(PageManager.class).getAbstractPage(Long.parseLong(value)));
        continue;
      }
      // Only public one-argument String setters receive a parameter, and only its first value; a
      // parameter without such a setter is ignored, unlike WebWork in Confluence, which converts a
      // parameter to the setter's type.
      final String setter = "set" + Character.toUpperCase(parameter.getKey().charAt(0))
          + parameter.getKey().substring(1);
      for (final Method method : action.getClass().getMethods())
      {
        if (method.getName().equals(setter) && method.getParameterCount() == 1
            && method.getParameterTypes()[0] == String.class)
        {
          method.invoke(action, value);
        }
      }
    }
    final Object result = action.getClass().getMethod("execute").invoke(action);
    for (final Element view : Part.children((Element) declared[2], "result"))
    {
      if (view.getAttribute("name").equals(result) && "velocity".equals(view.getAttribute("type")))
      {
        final Map<String, Object> context = new HashMap<>();
        context.put("action", action);
        context.put("generalUtil", GeneralUtil.class);
        final StringWriter out = new StringWriter();
        host.service(TemplateRenderer.class).render(view.getTextContent().trim(), context, out);
        answer(response, 200, "text/html", out.toString());
        return;
      }
    }
    answer(response, 200, "text/plain", String.valueOf(result));
  }

  /**
   * Answers the progress of a long running task by its id, as Confluence's REST API does.
   */
  private void longTask(final HttpServletResponse response, final String id)
      throws IOException
  {
    final LongRunningTask task = host.service(LongRunningTaskManager.class)
        .getLongRunningTask(AuthenticatedUserThreadLocal.get(), LongRunningTaskId.valueOf(id));
    if (task == null)
    {
      answer(response, 404, "text/plain", "No task " + id);
      return;
    }
    final Map<String, Object> progress = new LinkedHashMap<>();
    progress.put("id", id);
    progress.put("name", task.getName());
    progress.put("percentageComplete", task.getPercentageComplete());
    progress.put("finished", task.isComplete());
    progress.put("successful", task.isSuccessful());
    progress.put("message", task.getCurrentStatus());
    answer(response, 200, "application/json", new ObjectMapper().writeValueAsString(progress));
  }

  /**
   * A plain user of the name.
   */
  private static ConfluenceUser user(final String name)
  {
    return new ConfluenceUser(name, name, name + "@localhost", new UserKey(name));
  }

  private static String decode(final String segment)
  {
    return URLDecoder.decode(segment, StandardCharsets.UTF_8);
  }

  private static void answer(final HttpServletResponse response, final int status,
      final String type, final String body) throws IOException
  {
    response.setStatus(status);
    response.setContentType(type + ";charset=UTF-8");
    response.getWriter().write(body);
  }

  // ***************************** Inner classes *****************************

  /**
   * The sign-in stand-in: each request runs as the host's stand-in user;
   * the header {@code X-Host-User} names another (plain) user or
   * {@code anonymous}.
   */
  static final class UserFilter implements Filter
  {
    private final Host host;

    UserFilter(final Host host)
    {
      this.host = host;
    }

    @Override
    public void init(final FilterConfig config)
    {
      // nothing to do
    }

    @Override
    public void doFilter(final ServletRequest request, final ServletResponse response,
        final FilterChain chain) throws IOException, ServletException
    {
      final String name = ((HttpServletRequest) request).getHeader("X-Host-User");
      // The header takes the place of signing in: any name becomes a user with no password and no
      // directory lookup, unlike Confluence, which authenticates each request.
      AuthenticatedUserThreadLocal.set(name == null ? host.user
          : "anonymous".equals(name) ? null : user(name));
      RequestCacheThreadLocal.getRequestCache().put(RequestCacheThreadLocal.CONTEXT_PATH_KEY,
          "");
      ServletActionContext.setRequest((HttpServletRequest) request);
      ServletActionContext.setResponse((HttpServletResponse) response);
      RequestCacheThreadLocal.getRequestCache()
          .put(RequestCacheThreadLocal.REQUEST_CORRELATION_ID_KEY, UUID.randomUUID().toString());
      try
      {
        chain.doFilter(request, response);
      }
      finally
      {
        RequestCacheThreadLocal.getRequestCache().clear();
        ServletActionContext.setRequest(null);
        AuthenticatedUserThreadLocal.set(null);
      }
    }

    @Override
    public void destroy()
    {
      // nothing to do
    }
  }

  /**
   * Runs a part's filter with the servlet path and path info Confluence gives it: the mount of
   * the servlet serving the request ({@code /rest}, {@code /plugins/servlet}, {@code /display})
   * and the rest of the path, the blueprint route under {@code /plugins/createcontent}; the chain
   * behind the filter sees the host's own mapping.
   */
  static final class PartFilter implements Filter
  {
    private static final String[] MOUNTS = {"/rest", "/plugins/servlet", "/display"};

    private final Filter filter;

    PartFilter(final Filter filter)
    {
      this.filter = filter;
    }

    @Override
    public void init(final FilterConfig config) throws ServletException
    {
      filter.init(config);
    }

    @Override
    public void doFilter(final ServletRequest request, final ServletResponse response,
        final FilterChain chain) throws IOException, ServletException
    {
      final HttpServletRequest http = (HttpServletRequest) request;
      final String path = http.getRequestURI().substring(http.getContextPath().length());
      // The blueprint route stands for Confluence's create-content path.
      final String uri =
          "/create-from-blueprint".equals(path) ? "/plugins/createcontent" + path : path;
      String mount = uri;
      for (final String candidate : MOUNTS)
      {
        mount = uri.startsWith(candidate + '/') ? candidate : mount;
      }
      final String servletPath = mount;
      final String pathInfo = uri.length() > mount.length() ? uri.substring(mount.length()) : null;
      final boolean[] inFilter = {true};
      filter.doFilter(new HttpServletRequestWrapper(http)
      {
        @Override
        public String getServletPath()
        {
          return inFilter[0] ? servletPath : super.getServletPath();
        }

        @Override
        public String getPathInfo()
        {
          return inFilter[0] ? pathInfo : super.getPathInfo();
        }
      }, response, (next, nextResponse) -> {
        inFilter[0] = false;
        try
        {
          chain.doFilter(next, nextResponse);
        }
        finally
        {
          inFilter[0] = true;
        }
      });
    }

    @Override
    public void destroy()
    {
      filter.destroy();
    }
  }
}
