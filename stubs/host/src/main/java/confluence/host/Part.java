/* Host stand-in (not Confluence): one part loaded from its atlassian-plugin.xml, with its own Spring context. */
package confluence.host;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.beans.factory.config.DependencyDescriptor;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.context.annotation.AnnotationConfigUtils;
import org.springframework.context.support.GenericApplicationContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A part: its descriptor, its Spring context (parent: the host services) and
 * the module objects created from it.
 */
public final class Part
{
  // ******************************** Fields *********************************

  final String key;

  final String name;

  final String version;

  final Element root;

  final GenericApplicationContext context;

  final List<String> publicBeans = new ArrayList<>();

  // ***************************** Initialization ****************************

  Part(final URL descriptor, final GenericApplicationContext hostContext,
      final List<Part> loaded) throws Exception
  {
    final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    final Document document =
        factory.newDocumentBuilder().parse(descriptor.openStream());
    this.root = document.getDocumentElement();
    this.key = root.getAttribute("key");
    this.name = root.getAttribute("name");
    final NodeList versions = root.getElementsByTagName("version");
    this.version =
        versions.getLength() > 0 ? versions.item(0).getTextContent().trim() : "1";
    this.context = new GenericApplicationContext(new PartBeanFactory(loaded));
    context.setParent(hostContext);
    context.setClassLoader(Part.class.getClassLoader());
    AnnotationConfigUtils.registerAnnotationConfigProcessors(context);
    for (final Element component : children(root, "component"))
    {
      final Class<?> type = Class.forName(component.getAttribute("class"));
      final RootBeanDefinition definition = new RootBeanDefinition(type);
      definition.setAutowireMode(hasOnlyDefaultConstructor(type)
          ? AutowireCapableBeanFactory.AUTOWIRE_BY_TYPE
          : AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR);
      context.registerBeanDefinition(component.getAttribute("key"), definition);
      if ("true".equals(component.getAttribute("public")))
      {
        publicBeans.add(component.getAttribute("key"));
      }
    }
    context.refresh();
  }

  // ******************************** Methods ********************************

  /**
   * Creates a module object of this part, its constructor autowired from the
   * part's context.
   */
  @SuppressWarnings("unchecked")
  <T> T create(final String className) throws ClassNotFoundException
  {
    final Class<?> type = Class.forName(className);
    final AutowireCapableBeanFactory factory =
        context.getAutowireCapableBeanFactory();
    return (T) factory.createBean(type, hasOnlyDefaultConstructor(type)
        ? AutowireCapableBeanFactory.AUTOWIRE_BY_TYPE
        : AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false);
  }

  /**
   * The beans of this part of the given type, public ones first.
   */
  <T> List<T> beansOfType(final Class<T> type)
  {
    final List<T> beans = new ArrayList<>();
    final Map<String, T> all =
        context.getBeanFactory().getBeansOfType(type, false, true);
    for (final Map.Entry<String, T> entry : all.entrySet())
    {
      if (publicBeans.contains(entry.getKey()))
      {
        beans.add(0, entry.getValue());
      }
      else
      {
        beans.add(entry.getValue());
      }
    }
    return beans;
  }

  static List<Element> children(final Element parent, final String tag)
  {
    final List<Element> elements = new ArrayList<>();
    final NodeList nodes = parent.getChildNodes();
    for (int i = 0; i < nodes.getLength(); i++)
    {
      final Node node = nodes.item(i);
      if (node instanceof Element && tag.equals(node.getNodeName()))
      {
        elements.add((Element) node);
      }
    }
    return elements;
  }

  private static boolean hasOnlyDefaultConstructor(final Class<?> type)
  {
    return type.getDeclaredConstructors().length == 1
        && type.getDeclaredConstructors()[0].getParameterCount() == 0
        && !type.isAnnotationPresent(
            org.springframework.context.annotation.Configuration.class);
  }

  /**
   * Beans that neither the part nor the host holds are taken from the parts
   * loaded before (the core's services for the add-ons), public ones first.
   */
  private static final class PartBeanFactory extends DefaultListableBeanFactory
  {
    private final List<Part> loaded;

    PartBeanFactory(final List<Part> loaded)
    {
      this.loaded = loaded;
    }

    @Override
    protected Map<String, Object> findAutowireCandidates(final String beanName,
        final Class<?> requiredType, final DependencyDescriptor descriptor)
    {
      final Map<String, Object> candidates =
          super.findAutowireCandidates(beanName, requiredType, descriptor);
      if (!candidates.isEmpty() || Collection.class.isAssignableFrom(requiredType)
          || Map.class.isAssignableFrom(requiredType))
      {
        return candidates;
      }
      final Map<String, Object> found = new LinkedHashMap<>();
      for (final Part part : loaded)
      {
        final List<?> beans = part.beansOfType(requiredType);
        if (!beans.isEmpty())
        {
          // Here the first earlier part that has a bean of the type supplies it, even a bean not
          // marked public, unlike the Atlassian plugin framework, where other plugins see only the
          // components a plugin marks public.
          found.put(part.key + ":" + requiredType.getName(), beans.get(0));
          return found;
        }
      }
      return found;
    }
  }

  static boolean hasEventListener(final Object bean)
  {
    for (final Method method : bean.getClass().getMethods())
    {
      if (method.isAnnotationPresent(com.atlassian.event.api.EventListener.class))
      {
        return true;
      }
    }
    return false;
  }
}
