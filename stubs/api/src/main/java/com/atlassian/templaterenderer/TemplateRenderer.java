/* Stand-in for the Atlassian template renderer's TemplateRenderer (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.templaterenderer;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.log.JdkLogChute;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

/**
 * Renders Velocity templates loaded from the classpath of the parts.
 */
public class TemplateRenderer
{
  // ********************************* Constants ******************************

  private static final String ENCODING = "UTF-8";

  // ********************************* Fields *********************************

  private final VelocityEngine engine = new VelocityEngine();

  // ****************************** Initialization ****************************

  public TemplateRenderer()
  {
    engine.setProperty(RuntimeConstants.RESOURCE_LOADER, "classpath");
    engine.setProperty("classpath.resource.loader.class", ClasspathResourceLoader.class.getName());
    engine.setProperty(RuntimeConstants.RUNTIME_LOG_LOGSYSTEM_CLASS, JdkLogChute.class.getName());
    engine.init();
  }

  // ********************************* Methods ********************************

  public void render(final String templateName, final Writer writer) throws IOException
  {
    render(templateName, new HashMap<>(), writer);
  }

  public void render(final String templateName, final Map<String, Object> context,
      final Writer writer) throws IOException
  {
    // Only the caller's entries reach the template in this stub; the library's renderer also puts
    // its own helper objects, such as an i18n helper, into the context.
    engine.getTemplate(templateName, ENCODING).merge(new VelocityContext(new HashMap<>(context)),
        writer);
    writer.flush();
  }
}
