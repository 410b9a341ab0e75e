/* Host stand-in (not Confluence): the short program that does Confluence's part for the parts on the classpath. */
package confluence.host;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.atlassian.applinks.api.ReadOnlyApplicationLinkService;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.cache.CacheManager;
import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.api.service.content.ContentPropertyService;
import com.atlassian.confluence.api.service.content.ContentService;
import com.atlassian.confluence.core.ContentPermissionManager;
import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.event.events.plugin.PluginEnableEvent;
import com.atlassian.confluence.event.events.plugin.PluginFrameworkStartedEvent;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.labels.SpaceLabelManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.links.LinkManager;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroDefinitionDeserializer;
import com.atlassian.confluence.macro.browser.MacroIconManager;
import com.atlassian.confluence.macro.browser.MacroMetadataManager;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.DraftManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.templates.PageTemplate;
import com.atlassian.confluence.pages.templates.PageTemplateManager;
import com.atlassian.confluence.plugins.createcontent.ContentBlueprintManager;
import com.atlassian.confluence.plugins.createcontent.TemplateRendererHelper;
import com.atlassian.confluence.plugins.createcontent.actions.BlueprintContentGenerator;
import com.atlassian.confluence.plugins.createcontent.actions.BlueprintManager;
import com.atlassian.confluence.plugins.createcontent.api.contextproviders.AbstractBlueprintContextProvider;
import com.atlassian.confluence.plugins.createcontent.api.services.ContentBlueprintService;
import com.atlassian.confluence.plugins.createcontent.api.services.CreateButtonService;
import com.atlassian.confluence.plugins.createcontent.extensions.BlueprintModuleDescriptor;
import com.atlassian.confluence.plugins.createcontent.impl.ContentBlueprint;
import com.atlassian.confluence.plugins.createcontent.impl.ContentTemplateRef;
import com.atlassian.confluence.plugins.index.api.Extractor2;
import com.atlassian.confluence.renderer.ShortcutLinksManager;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.confluence.search.service.PredefinedSearchBuilder;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.breadcrumbs.BreadcrumbGenerator;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.confluence.util.longrunning.LongRunningTaskManager;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.ModuleCompleteKey;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.plugins.custom_apps.api.CustomAppService;
import com.atlassian.plugins.osgi.javaconfig.OsgiServices;
import com.atlassian.plugins.whitelist.OutboundWhitelist;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.net.RequestFactory;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;
import com.atlassian.sal.api.timezone.TimeZoneManager;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.user.GroupManager;
import com.atlassian.webresource.api.assembler.PageBuilderService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.http.HttpServlet;

import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.spi.container.servlet.ServletContainer;

import org.codehaus.jackson.jaxrs.JacksonJaxbJsonProvider;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.support.GenericApplicationContext;
import org.w3c.dom.Element;

/**
 * Starts the host: creates one instance of each host service, loads every part
 * found on the classpath from its {@code atlassian-plugin.xml}, loads the
 * spaces given and serves the parts' jobs on 127.0.0.1.
 * <p>
 * Settings (system properties): {@code host.user} the stand-in user (default
 * {@code admin}, a system administrator), {@code host.whitelist} the hosts
 * outbound requests may reach (default {@code 127.0.0.1,localhost}),
 * {@code host.tablePrefix} the ActiveObjects table prefix (default
 * {@code AO_63F547_}).
 * </p>
 */
public final class Host
{
  // ******************************* Constants *******************************

  private static final Logger LOG = LoggerFactory.getLogger(Host.class);

  /**
   * Counts the hosts started in this JVM. Each host takes the next number, so its in-memory
   * database name (host0, host1, ...) differs from the names of hosts started earlier.
   */
  private static int instances;

  // ******************************** Fields *********************************

  final GenericApplicationContext services = new GenericApplicationContext();

  /**
   * Parts in the order they loaded. The start-up steps and service() go through them in this
   * order. A part is added only after its constructor succeeded.
   */
  final List<Part> parts = new ArrayList<>();

  /**
   * Filled by startParts from the xwork packages. The key is namespace, '/' and action name, so
   * namespace "/admin" and name "config" give "/admin/config". Each value holds the part, the
   * action's class name and its element, in that order. A later action with the same key replaces
   * the earlier one.
   */
  final Map<String, Object> actions = new HashMap<>();

  /**
   * Keys are the part key, ':' and the module key, or the class when there is no key. Insertion
   * order is kept. Most values are created objects, but blueprint keys map to their XML elements.
   */
  final Map<String, Object> modules = new LinkedHashMap<>();

  /**
   * The one user of this host; UserManager also makes it the only system administrator.
   */
  final ConfluenceUser user;

  /**
   * The lookup functions handed to OsgiServices: first the host services, then one per part in
   * load order. They are kept so that stop() can remove the very same instances.
   */
  private final List<Function<Class<?>, Collection<?>>> lookups = new ArrayList<>();

  private Server server;

  /**
   * Must be set before createServices, because baseUrl() reads it for the settings and application
   * properties.
   */
  private int port;

  // ***************************** Initialization ****************************

  private Host()
  {
    // One name serves as user name, full name and key, and the email is the name at localhost; the
    // default "admin" gives admin@localhost.
    final String name = System.getProperty("host.user", "admin");
    this.user = new ConfluenceUser(name, name, name + "@localhost", new UserKey(name));
  }

  /**
   * Starts the host: {@code --port N} (default 8090, 0 for any free port) and
   * the folders of the spaces to load.
   */
  public static void main(final String[] args) throws Exception
  {
    int port = 8090;
    final List<File> spaces = new ArrayList<>();
    for (int i = 0; i < args.length; i++)
    {
      // "--port" takes the next argument as its value. Every other argument is a space folder, so
      // "--port 0 spaces/a" gives any free port and one space.
      if ("--port".equals(args[i]))
      {
        port = Integer.parseInt(args[++i]);
      }
      else
      {
        spaces.add(new File(args[i]));
      }
    }
    final Host host = start(port, spaces.toArray(new File[0]));
    LOG.info("Host serves on {}", host.baseUrl());
    // Blocks the main thread until the server stops.
    host.server.join();
  }

  /**
   * Starts a host in this process with the spaces of the folders given; the
   * port 0 takes any free port.
   */
  public static Host start(final int port, final File... spaces) throws Exception
  {
    final Host host = new Host();
    host.port = port != 0 ? port : freePort();
    // The order matters. Services exist before parts are built, since each Part gets the services
    // context. Modules are created and listeners registered before serve() maps servlets and
    // filters. Spaces load last, so their page events reach listeners registered in startParts.
    host.createServices();
    host.loadParts();
    host.startParts();
    host.serve(host.port);
    for (final File space : spaces)
    {
      host.loadSpace(space);
    }
    return host;
  }

  /**
   * Loads a space from its folder as the host user: each page is saved with its create event;
   * the import finishes with its event and the index rebuilt.
   */
  public void loadSpace(final File folder) throws IOException
  {
    Spaces.load(this, folder);
  }

  // ******************************** Methods ********************************

  /**
   * A host service or a bean of a part, by type.
   */
  public <T> T service(final Class<T> type)
  {
    // Host services come first, then each part's beans in load order, and the first match is
    // returned. A host service therefore wins over a part bean of the same type. Only singletons
    // are searched (includeNonSingletons false), and eager initialization is allowed.
    final List<T> beans = new ArrayList<>(
        services.getBeanFactory().getBeansOfType(type, false, true).values());
    for (final Part part : parts)
    {
      beans.addAll(part.beansOfType(type));
    }
    if (beans.isEmpty())
    {
      throw new IllegalArgumentException("No service of type " + type.getName());
    }
    return beans.get(0);
  }

  /**
   * A module object the host created from a descriptor, by its complete key.
   */
  public Object module(final String completeKey)
  {
    return modules.get(completeKey);
  }

  /**
   * Sends a request to the host as a browser or caller would; headers are
   * given as name, value pairs.
   */
  public HttpResponse<String> send(final String method, final String path, final String body,
      final String... headers) throws IOException, InterruptedException
  {
    final HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(baseUrl() + path))
        .method(method, body == null ? HttpRequest.BodyPublishers.noBody()
            : HttpRequest.BodyPublishers.ofString(body));
    // Headers are read as pairs, and a trailing name without a value is ignored; three strings
    // give one header.
    for (int i = 0; i + 1 < headers.length; i += 2)
    {
      request.header(headers[i], headers[i + 1]);
    }
    // A new client is built for each call, and the whole body is read as a string.
    return HttpClient.newHttpClient().send(request.build(),
        HttpResponse.BodyHandlers.ofString());
  }

  public String baseUrl()
  {
    return "http://127.0.0.1:" + port;
  }

  public void stop() throws Exception
  {
    // The server stops first, so no request reaches a part that is closing. The part contexts
    // close before the host services.
    server.stop();
    for (final Function<Class<?>, Collection<?>> lookup : lookups)
    {
      OsgiServices.removeServiceLookup(lookup);
    }
    for (final Part part : parts)
    {
      part.context.close();
    }
    services.close();
  }

  private void createServices()
  {
    // The number is taken before any service exists, and names this host's database.
    final int instance = instances++;
    final String baseUrl = baseUrl();
    // The construction order follows the constructor arguments: each service is created after the
    // services it takes.
    final GroupManager groupManager = add(new GroupManager());
    add(new UserAccessor(groupManager, user));
    final PermissionManager permissionManager = add(new PermissionManager(groupManager));
    final PageManager pageManager = add(new PageManager());
    final SpaceManager spaceManager = add(new SpaceManager(pageManager));
    add(new AttachmentManager(pageManager));
    add(new DraftManager(pageManager));
    final LabelManager labelManager = add(new LabelManager(spaceManager, pageManager));
    add(new SpaceLabelManager(labelManager));
    add(new LinkManager(pageManager, spaceManager));
    add(new ContentPropertyManager());
    add(new ContentPermissionManager(pageManager));
    final LocaleManager localeManager = add(new LocaleManager(Locale.ENGLISH));
    final I18NBeanFactory i18n = add(new I18NBeanFactory(localeManager));
    add(new PageTemplateManager(i18n, localeManager));
    add(new SettingsManager(baseUrl));
    add(new BootstrapManager(""));
    add(new FormatSettingsManager());
    add(new BandanaManager());
    add(new CacheManager());
    add(new TimeZoneManager());
    add(new ShortcutLinksManager());
    add(new AccessModeService());
    add(new ContentPropertyService());
    add(new ContentService());
    add(new BreadcrumbGenerator());

    final XhtmlContent xhtmlContent = add(new XhtmlContent());
    // The host's code macro is registered before any part macro.
    xhtmlContent.registerMacro("code", new CodeMacro());
    add(new TemplateRenderer());
    add(new PluginAccessor());
    add(new PageBuilderService());
    add(new MacroMetadataManager(xhtmlContent));
    add(new MacroIconManager());
    // Registered directly rather than through add(), so its bean name is this fixed name instead
    // of one derived from the class name.
    services.getBeanFactory().registerSingleton("macroDefinitionRequestDeserializer",
        new MacroDefinitionDeserializer(xhtmlContent));

    final ConfluenceIndexer indexer = add(new ConfluenceIndexer());
    // The indexer and event publisher are set on the page manager after construction, because both
    // are created after it.
    pageManager.setIndexer(indexer);
    add(new SearchManager(indexer, pageManager, permissionManager));
    add(new PredefinedSearchBuilder());
    final EventPublisher eventPublisher = add(new EventPublisher());
    pageManager.setEventPublisher(eventPublisher);
    add(new LongRunningTaskManager());
    final ContentBlueprintManager blueprints = add(new ContentBlueprintManager());
    final BlueprintContentGenerator generator = add(new BlueprintContentGenerator());
    add(new BlueprintManager(pageManager));
    add(new ContentBlueprintService(blueprints, generator, pageManager, spaceManager,
        eventPublisher));
    add(new CreateButtonService(i18n, localeManager, blueprints));
    add(new TemplateRendererHelper());

    // A named in-memory H2 database; DB_CLOSE_DELAY=-1 keeps it while no connection is open. The
    // data therefore survives the executor's one-connection-per-call use. ActiveObjects and the
    // executor factory get the same URL, so they see the same tables; the second host started uses
    // jdbc:h2:mem:host1.
    final String jdbcUrl = "jdbc:h2:mem:host" + instance + ";DB_CLOSE_DELAY=-1";
    final ActiveObjects activeObjects =
        add(new ActiveObjects(jdbcUrl, System.getProperty("host.tablePrefix", "AO_63F547_")));
    add(new TransactionalExecutorFactory(jdbcUrl));
    add(new TransactionTemplate(activeObjects));
    add(new PluginSettingsFactory());
    add(new ApplicationProperties(baseUrl, "1.0"));
    // The list is split on commas without trimming, so "a, b" yields "a" and " b".
    final OutboundWhitelist whitelist = add(new OutboundWhitelist(Arrays.asList(
        System.getProperty("host.whitelist", "127.0.0.1,localhost").split(","))));
    add(new RequestFactory(whitelist));
    add(new UserManager(Collections.singletonList(user.getKey())));
    add(new LoginUriProvider());
    add(new I18nResolver(i18n));
    add(new CustomAppService(new ArrayList<>()));
    add(new ReadOnlyApplicationLinkService(new ArrayList<>()));
    add(new PluginLicenseManager());
    // Starts the context once every singleton is registered.
    services.refresh();

    // Exposes the host services to OsgiServices by type.
    lookups.add(type -> services.getBeanFactory().getBeansOfType(type, false, true).values());
    OsgiServices.addServiceLookup(lookups.get(0));
    // A static setting: the host started last in the JVM is the one ContainerManager answers for.
    ContainerManager.setBeanFactory(services.getBeanFactory());
  }

  private <T> T add(final T service)
  {
    // The bean name is the simple class name with its first letter lowered, so TimeZoneManager
    // becomes "timeZoneManager". Registering a second object of the same class fails, because
    // Spring rejects a second singleton of the same name.
    final String name = service.getClass().getSimpleName();
    services.getBeanFactory().registerSingleton(
        Character.toLowerCase(name.charAt(0)) + name.substring(1), service);
    return service;
  }

  /**
   * Loads every part on the classpath; a part whose context cannot start yet
   * (it needs a part not loaded yet) is tried again after the others.
   */
  private void loadParts() throws IOException
  {
    final List<URL> pending = new ArrayList<>();
    final Enumeration<URL> descriptors =
        Host.class.getClassLoader().getResources("atlassian-plugin.xml");
    while (descriptors.hasMoreElements())
    {
      pending.add(descriptors.nextElement());
    }
    // Sorting by URL text gives the same load order on every run.
    pending.sort(Comparator.comparing(URL::toString));
    final Map<URL, Exception> failures = new LinkedHashMap<>();
    boolean progress = true;
    // Rounds repeat while the last round loaded at least one part. For A that needs B, listed A
    // then B: round one fails A and loads B, and round two loads A. The loop ends when pending is
    // empty or a round loads nothing.
    while (!pending.isEmpty() && progress)
    {
      progress = false;
      // Cleared each round, so only the errors of the last round are reported.
      failures.clear();
      for (final URL descriptor : new ArrayList<>(pending))
      {
        try
        {
          // The part receives the parts loaded so far.
          final Part part = new Part(descriptor, services, parts);
          parts.add(part);
          lookups.add(type -> part.beansOfType(type));
          // Registered at once, before the next descriptor is tried.
          OsgiServices.addServiceLookup(lookups.get(lookups.size() - 1));
          pending.remove(descriptor);
          progress = true;
          LOG.info("Loaded part {} ({} components)", part.key,
              part.context.getBeanDefinitionCount());
        }
        catch (final Exception e)
        {
          failures.put(descriptor, e);
        }
      }
    }
    // Parts that never loaded are logged and left out; start-up goes on without them.
    for (final Map.Entry<URL, Exception> failure : failures.entrySet())
    {
      LOG.error("Part " + failure.getKey() + " not loaded", failure.getValue());
    }
  }

  private void startParts() throws Exception
  {
    final PluginAccessor pluginAccessor = service(PluginAccessor.class);
    final XhtmlContent xhtmlContent = service(XhtmlContent.class);
    final ConfluenceIndexer indexer = service(ConfluenceIndexer.class);
    final I18NBeanFactory i18n = service(I18NBeanFactory.class);
    final EventPublisher eventPublisher = service(EventPublisher.class);
    final List<Plugin> plugins = new ArrayList<>();
    for (final Part part : parts)
    {
      final List<ModuleDescriptor<?>> descriptors = new ArrayList<>();
      for (final Element resource : Part.children(part.root, "resource"))
      {
        if ("i18n".equals(resource.getAttribute("type")))
        {
          // A classpath location becomes a bundle name, so "i18n/messages" gives "i18n.messages".
          i18n.addBundle(resource.getAttribute("location").replace('/', '.'));
        }
      }
      for (final Element macro : Part.children(part.root, "xhtml-macro"))
      {
        final Object created = createModule(part, macro);
        // Failed creations return null and are skipped, like objects that are not macros.
        if (created instanceof Macro)
        {
          xhtmlContent.registerMacro(macro.getAttribute("name"), (Macro) created);
        }
      }
      for (final Element extractor : Part.children(part.root, "extractor2"))
      {
        final Object created = createModule(part, extractor);
        if (created != null)
        {
          indexer.addExtractor((Extractor2) created);
        }
      }
      for (final Element transformer : Part.children(part.root, "web-resource-transformer"))
      {
        // Transformers are only created, which records them in modules.
        createModule(part, transformer);
      }
      for (final Element xwork : Part.children(part.root, "xwork"))
      {
        for (final Element pack : Part.children(xwork, "package"))
        {
          for (final Element action : Part.children(pack, "action"))
          {
            actions.put(pack.getAttribute("namespace") + '/' + action.getAttribute("name"),
                new Object[] {part, action.getAttribute("class"), action});
          }
        }
      }
      migrate(part);
      // Must run before the Plugin is built, because it fills the descriptor list the plugin
      // receives.
      registerBlueprints(part, descriptors);
      final Plugin plugin = new Plugin(part.key, part.name, part.version,
          Part.class.getClassLoader(), descriptors);
      pluginAccessor.addPlugin(plugin);
      plugins.add(plugin);
    }
    // Listeners are registered only after every part has its modules. getBean creates each defined
    // bean, lazy ones included, so the upgrade tasks and enable events below reach all listeners.
    for (final Part part : parts)
    {
      for (final String name : part.context.getBeanDefinitionNames())
      {
        final Object bean = part.context.getBean(name);
        if (Part.hasEventListener(bean))
        {
          eventPublisher.register(bean);
        }
      }
    }
    for (final Part part : parts)
    {
      final List<PluginUpgradeTask> tasks = part.beansOfType(PluginUpgradeTask.class);
      // Runs in ascending build number on every start, with no stored build number checked. An
      // exception thrown by a task ends start-up.
      tasks.sort(Comparator.comparingInt(PluginUpgradeTask::getBuildNumber));
      for (final PluginUpgradeTask task : tasks)
      {
        task.doUpgrade();
      }
    }
    for (final Plugin plugin : plugins)
    {
      // Each plugin gets both enable events, in load order; the framework-started event follows
      // once, after all plugins.
      eventPublisher.publish(new PluginEnabledEvent(plugin));
      eventPublisher.publish(new PluginEnableEvent(this, plugin.getKey()));
    }
    eventPublisher.publish(new PluginFrameworkStartedEvent(this));
  }

  private Object createModule(final Part part, final Element module)
  {
    try
    {
      final Object created = part.create(module.getAttribute("class"));
      // Without a key attribute the class name stands in the key, e.g. "part:com.example.Foo".
      modules.put(part.key + ':' + (module.hasAttribute("key") ? module.getAttribute("key")
          : module.getAttribute("class")), created);
      return created;
    }
    catch (final Exception | LinkageError e)
    {
      LOG.error("Module " + part.key + ':' + module.getAttribute("key")
          + " not created", e);
      return null;
    }
  }

  @SuppressWarnings("unchecked")
  private void migrate(final Part part) throws Exception
  {
    final ActiveObjects activeObjects = service(ActiveObjects.class);
    for (final Element ao : Part.children(part.root, "ao"))
    {
      final List<Class<?>> entities = new ArrayList<>();
      for (final Element entity : Part.children(ao, "entity"))
      {
        // Entities load by name, and a class that cannot be found ends start-up.
        entities.add(Class.forName(entity.getTextContent().trim()));
      }
      activeObjects.migrate(entities.toArray(new Class[0]));
      // Upgrade tasks run in document order, each receiving the version the previous task
      // reported. For tasks reporting 1 and then 2, the first gets "0" and the second gets "1".
      ModelVersion current = ModelVersion.valueOf("0");
      for (final Element task : Part.children(ao, "upgradeTask"))
      {
        final ActiveObjectsUpgradeTask upgrade = part.create(task.getTextContent().trim());
        upgrade.upgrade(current, activeObjects);
        current = upgrade.getModelVersion();
      }
    }
  }

  /**
   * Registers the blueprints of the part: each content template with its
   * context provider, each blueprint and space blueprint with its templates.
   */
  private void registerBlueprints(final Part part,
      final List<ModuleDescriptor<?>> descriptors) throws Exception
  {
    final ContentBlueprintManager blueprints = service(ContentBlueprintManager.class);
    // Keyed by the template key inside the part, which is the form the blueprints refer to.
    final Map<String, ContentTemplateRef> templates = new HashMap<>();
    for (final Element template : Part.children(part.root, "content-template"))
    {
      final String key = part.key + ':' + template.getAttribute("key");
      String content = "";
      for (final Element resource : Part.children(template, "resource"))
      {
        try (InputStream in = Part.class.getClassLoader()
            .getResourceAsStream(resource.getAttribute("location")))
        {
          // Each resource overwrites the last, so the last one wins; with no resource the content
          // stays empty.
          content = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
      }
      AbstractBlueprintContextProvider provider = null;
      for (final Element context : Part.children(template, "context-provider"))
      {
        // With several providers the last wins; a failed one leaves null.
        provider = (AbstractBlueprintContextProvider) createModule(part, context);
      }
      final ModuleCompleteKey moduleKey = new ModuleCompleteKey(key);
      templates.put(template.getAttribute("key"),
          new ContentTemplateRef(key, template.getAttribute("i18n-name-key"),
              new PageTemplate(template.getAttribute("key"), content, moduleKey, null),
              provider));
    }
    final List<Element> all = new ArrayList<>(Part.children(part.root, "blueprint"));
    all.addAll(Part.children(part.root, "space-blueprint"));
    for (final Element blueprint : all)
    {
      final List<ContentTemplateRef> refs = new ArrayList<>();
      // The content-template-key attribute comes first, then the nested references. Unknown keys
      // give null and are dropped below.
      if (templates.containsKey(blueprint.getAttribute("content-template-key")))
      {
        refs.add(templates.get(blueprint.getAttribute("content-template-key")));
      }
      for (final Element ref : Part.children(blueprint, "content-template"))
      {
        refs.add(templates.get(ref.getAttribute("ref")));
      }
      refs.removeIf(ref -> ref == null);
      final String key = part.key + ':' + blueprint.getAttribute("key");
      // Blueprints and space blueprints register alike.
      blueprints.register(new ContentBlueprint(key, null, blueprint.getAttribute("index-key"),
          null, true, refs, null));
      modules.put(key, blueprint);
      descriptors.add(new BlueprintModuleDescriptor(new ModuleCompleteKey(key)));
    }
  }

  private void serve(final int requestedPort) throws Exception
  {
    server = new Server();
    final ServerConnector connector = new ServerConnector(server);
    connector.setHost("127.0.0.1");
    connector.setPort(requestedPort);
    server.addConnector(connector);
    final ServletContextHandler handler = new ServletContextHandler();
    handler.setContextPath("/");
    // Added first, so it runs before any part filter for every request.
    handler.addFilter(new FilterHolder(new Routes.UserFilter(this)), "/*",
        EnumSet.of(DispatcherType.REQUEST));
    final List<Object[]> filters = new ArrayList<>();
    for (final Part part : parts)
    {
      for (final Element rest : Part.children(part.root, "rest"))
      {
        final DefaultResourceConfig config = new DefaultResourceConfig();
        config.getSingletons().add(new JacksonJaxbJsonProvider());
        for (final Element resource : Part.children(rest, "resource"))
        {
          addSingleton(part, resource, config);
        }
        for (final Element provider : Part.children(rest, "provider"))
        {
          addSingleton(part, provider, config);
        }
        handler.addServlet(new ServletHolder(new ServletContainer(config)),
            "/rest" + rest.getAttribute("path") + '/' + rest.getAttribute("version") + "/*");
      }
      for (final Element servlet : Part.children(part.root, "servlet"))
      {
        final Object created = createModule(part, servlet);
        for (final Element pattern : Part.children(servlet, "url-pattern"))
        {
          if (created != null)
          {
            // Part servlets sit under "/plugins/servlet", e.g. pattern "/x" gives
            // "/plugins/servlet/x". Each pattern of a failed servlet is skipped.
            handler.addServlet(new ServletHolder((HttpServlet) created),
                "/plugins/servlet" + pattern.getTextContent().trim());
          }
        }
      }
      for (final Element filter : Part.children(part.root, "servlet-filter"))
      {
        final Object created = createModule(part, filter);
        if (created != null)
        {
          filters.add(new Object[] {filter, created});
        }
      }
    }
    // Sorted by ascending weight, an empty weight counting as 100; a weight that is not a number
    // throws. The sort is stable, so equal weights keep part order.
    filters.sort(Comparator.comparingInt(
        filter -> Integer.parseInt(((Element) filter[0]).getAttribute("weight").isEmpty()
            ? "100" : ((Element) filter[0]).getAttribute("weight"))));
    for (final Object[] filter : filters)
    {
      for (final Element pattern : Part.children((Element) filter[0], "url-pattern"))
      {
        handler.addFilter(new FilterHolder(new Routes.PartFilter((Filter) filter[1])),
            pattern.getTextContent().trim(), EnumSet.of(DispatcherType.REQUEST));
      }
    }
    handler.addServlet(new ServletHolder(new Routes(this)), "/*");
    server.setHandler(handler);
    server.start();
  }

  private static int freePort() throws IOException
  {
    // Binds port 0 on loopback to learn a free port number, then releases it for Jetty to bind.
    try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
    {
      return socket.getLocalPort();
    }
  }

  private void addSingleton(final Part part, final Element module,
      final DefaultResourceConfig config)
  {
    final Object created = createModule(part, module);
    // Modules that failed to create are left out of the REST configuration.
    if (created != null)
    {
      config.getSingletons().add(created);
    }
  }
}
