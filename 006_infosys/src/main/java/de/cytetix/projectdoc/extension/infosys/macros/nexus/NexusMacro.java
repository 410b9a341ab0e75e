package de.cytetix.projectdoc.extension.infosys.macros.nexus;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.renderer.ShortcutLinksManager;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.plugins.custom_apps.api.CustomAppService;
import com.atlassian.plugins.whitelist.OutboundWhitelist;
import com.atlassian.renderer.v2.RenderUtils;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.XhtmlContentHandler;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.ProjectdocMacroContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.service.creator.DocumentCreatorService;
import de.cytetix.projectdoc.atlassian.confluence.tools.service.replacer.PlaceholderReplacerService;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.MacroUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;
import de.cytetix.projectdoc.extension.infosys.macros.AbstractInformationSystemMacro;
import de.cytetix.projectdoc.extension.infosys.macros.InformationSystem;
import de.cytetix.projectdoc.extension.infosys.macros.InformationSystemFactory;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

import org.apache.commons.lang3.StringUtils;

/**
 * Renders a link to a maven artifact on an artifact server. If the artifact
 * descriptor is empty, the values from the properties
 * <code>project-group-id</code> (or <code>project.groupId</code>),
 * <code>project-artifact-id</code> (or <code>project.artifactId</code>) and
 * <code>project-version</code> (or <code>project.version</code>) will be
 * used, optionally with <code>project-type</code> and
 * <code>project-classifier</code>.
 * <p>
 * The macro accepts the following parameters beside the ones from the
 * information system macro:
 * </p>
 * <dl>
 * <dt>label</dt>
 * <dd><em>Optional.</em> The label to render.</dd>
 * <dd>- This can be any string.</dd>
 * <dd>- If the first character is '<code>?</code>', then a pattern is defined
 * to differentiate the parts of the maven descriptor ID to be rendered.</dd>
 * <dd>- The pattern can consist of the following characters:
 * <dl>
 * <dt>g</dt>
 * <dd>The group id.</dd>
 * <dt>a</dt>
 * <dd>The artifact id.</dd>
 * <dt>v</dt>
 * <dd>The version.</dd>
 * <dt>c</dt>
 * <dd>The classifier.</dd>
 * <dt>t</dt>
 * <dd>The type.</dd>
 * </dl>
 * </dd>
 * <dd>- The default value is '<code>?v</code>'.</dd>
 * <dd>- The rendered fields are separated by a <em>:</em>.</dd>
 * <dt>render-link</dt>
 * <dd><em>Optional.</em> If set to <code>true</code> a link to the maven repo
 * will be rendered.</dd>
 * <dd>The default value is <code>true</code>.</dd>
 * <dt>is-library</dt>
 * <dd><em>Optional.</em> Flag to indicate whether it is a plugin or
 * a library (dependency). The default value is <code>true</code>. Only used if
 * <code>render-xml-snippet</code> is set to <code>true</code>.</dd>
 * <dt>render-xml-snippet</dt>
 * <dd><em>Optional.</em> If set to <code>true</code> a sample XML snippet will
 * be rendered.</dd>
 * <dd>The default value is <code>false</code>.</dd>
 * <dt>plain-xml</dt>
 * <dd><em>Optional.</em> If set to <code>true</code> the snippet is displayed
 * as plain text. Only used if <code>render-xml-snippet</code> is set to
 * <code>true</code>.</dd>
 * <dd>The default value is <code>false</code>.</dd>
 * <dt>code-title</dt>
 * <dd><em>Optional.</em> Can be provided if <code>render-xml-snippet</code> is
 * set to <code>true</code> and <code>plain-xml</code> is not set to
 * <code>true</code>.</dd>
 * <dt>code-theme</dt>
 * <dd><em>Optional.</em> Can be provided if <code>render-xml-snippet</code> is
 * set to <code>true</code> and <code>plain-xml</code> is not set to
 * <code>true</code>.</dd>
 * <dt>code-linenumbers</dt>
 * <dd><em>Optional.</em> Can be provided if <code>render-xml-snippet</code> is
 * set to <code>true</code> and <code>plain-xml</code> is not set to
 * <code>true</code>.</dd>
 * <dd>The default value is <code>false</code>.</dd>
 * <dt>code-firstline</dt>
 * <dd><em>Optional.</em> Can be provided if <code>render-xml-snippet</code> is
 * set to <code>true</code> and <code>plain-xml</code> is not set to
 * <code>true</code>.</dd>
 * <dt>code-collapse</dt>
 * <dd><em>Optional.</em> Can be provided if <code>render-xml-snippet</code> is
 * set to <code>true</code> and <code>plain-xml</code> is not set to
 * <code>true</code>.</dd>
 * <dd>The default value is <code>false</code>.</dd>
 * </dl>
 */
public class NexusMacro extends AbstractInformationSystemMacro
{
  // --- constants ------------------------------------------------------------

  public static final String MACRO_NAME = "projectdoc-information-system-nexus-macro";

  // macro parameters

  private static final String PARAM_NEXUS_REPO = "nexus-repo-id";

  private static final String PARAM_RENDER_LINK = "render-link";

  protected static final String PARAM_LABEL = "label";

  private static final String PARAM_IS_LIBRARY = "is-library";

  private static final String PARAM_RENDER_XML_SNIPPET = "render-xml-snippet";

  private static final String PARAM_XML_PLAIN = "plain-xml";

  private static final String PARAM_CODE_TITLE = "code-title";

  private static final String PARAM_CODE_THEME = "code-theme";

  private static final String PARAM_CODE_LINENUMBERS = "code-linenumbers";

  private static final String PARAM_CODE_FIRSTLINE = "code-firstline";

  private static final String PARAM_CODE_COLLAPSE = "code-collapse";

  // --- constructors ---------------------------------------------------------

  /**
   * The default constructor.
   */
  public NexusMacro(final ProjectdocUser user,
      final CustomAppService customAppService,
      final ShortcutLinksManager shortcutLinksManager,
      final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocDocumentService documentService,
      final PlaceholderReplacerService replacerService,
      final XhtmlContentHandler xhtmlContentNoMetrics,
      final DocumentCreatorService creator,
      final OutboundWhitelist outboundWhitelist)
  {
    super(user, customAppService, shortcutLinksManager,
        spaceAdminCenter, documentService, replacerService,
        xhtmlContentNoMetrics, creator, outboundWhitelist);
  }

  // --- macro ----------------------------------------------------------------

  @Override
  public Macro.BodyType getBodyType()
  {
    return Macro.BodyType.PLAIN_TEXT;
  }

  @Override
  public Macro.OutputType getOutputType()
  {
    return Macro.OutputType.INLINE;
  }

  @Override
  public String execute(final Map<String, String> parameters,
      final String body, final ConversionContext context)
      throws MacroExecutionException
  {
    // A non-empty body holds the artifact id; otherwise one is built from document properties.
    String artifactIdString = body;

    final ProjectdocMacroContext macroContext =
        createMacroContext(parameters, body, context);
    if (MacroUtils.isEmpty(artifactIdString))
    {
      artifactIdString = constructArtifactIdString(macroContext);
      // Null means a required group, artifact or version property is missing, so help is shown
      // instead of a link.
      if (artifactIdString == null)
      {
        return renderHelpAndErrorPage();
      }
    }

    try
    {
      final ArtifactDescriptor descriptor =
          ArtifactDescriptor.fromString(artifactIdString);

      final InformationSystemFactory factory =
          new InformationSystemFactory(customAppService, shortcutLinksManager,
              macroContext);
      final String systemId = getParameter(parameters, "system-id", "nexus");
      // The system id and the system type are read from their own parameters.
      final String systemType =
          getParameter(parameters, "system-type", "artifact-server");
      final String nexusRepoId = getParameter(parameters, PARAM_NEXUS_REPO, null);
      final InformationSystem system =
          createSystem(factory, systemId, systemType, nexusRepoId);
      final Nexus nexus = new Nexus(macroContext, system, nexusRepoId);

      final boolean renderLink =
          getParameterAsBoolean(parameters, PARAM_RENDER_LINK, "true");
      if (renderLink)
      {
        renderLink(parameters, nexus, descriptor);
      }

      final boolean renderXmlSnippet =
          getParameterAsBoolean(parameters, PARAM_RENDER_XML_SNIPPET,
              "false");
      if (renderXmlSnippet)
      {
        renderXmlSnippet(parameters, nexus, context, descriptor);
      }

      final String content = nexus.createContent();

      return content;
    }
    catch (final Exception e)
    {
      final I18NBean i18n = user.createI18n();
      final String message = e.getMessage();
      final String summary =
          RenderUtils.blockError(i18n.getText(
              "projectdoc.macros.infosys.nexus.error.cannotRenderMacro",
              new String[]
              { EncodingUtils.htmlEncode(message) }), "");
      return MacroUtils.renderHelpAndErrorPage(i18n,
          "projectdoc.macros.infosys.nexus.error.cannotRenderMacro.title",
          summary,
          "projectdoc.macros.infosys.nexus.error.cannotRenderMacro.contents",
          "projectdoc.macros.nexus.error.body.ref");
    }
  }

  /**
   * If the factory knows no such system and the id is "central", a built-in base URL matching the
   * repo id mode is used; for any other id the exception is rethrown.
   */
  private InformationSystem createSystem(
      final InformationSystemFactory factory, final String systemId,
      final String systemType, final String nexusRepoId)
      throws IllegalArgumentException
  {
    try
    {
      return factory.create(systemId, systemType);
    }
    catch (final IllegalArgumentException e)
    {
      if ("central".equals(systemId))
      {
        final String baseUrl;
        if ("*".equals(nexusRepoId))
        {
          baseUrl = "https://repo1.maven.org/maven2";
        }
        else if ("$".equals(nexusRepoId))
        {
          baseUrl = "https://search.maven.org";
        }
        else
        {
          baseUrl = "https://maven-repository.com";
        }

        final InformationSystem system =
            new InformationSystem(systemId, systemType, baseUrl);

        return system;
      }

      throw e;
    }
  }

  /**
   * Assembles group:artifact[:type]:version[:classifier]. The type comes before the version so
   * that fromId reads five parts as group:artifact:type:version:classifier, and four parts with a
   * digit-leading last part as group:artifact:type:version.
   */
  private String constructArtifactIdString(
      final ProjectdocMacroContext macroContext)
  {
    final StringBuilder buffer = new StringBuilder(32);

    final String groupId =
        getPropertyValue(macroContext, "project-group-id", "project.groupId");
    if (StringUtils.isBlank(groupId))
    {
      return null;
    }
    buffer.append(groupId);

    final String artifactId =
        getPropertyValue(macroContext, "project-artifact-id", "project.artifactId");
    if (StringUtils.isBlank(artifactId))
    {
      return null;
    }
    buffer.append(':').append(artifactId);

    final String type = macroContext.getPropertyAsString("project-type");
    if (StringUtils.isNotBlank(type))
    {
      buffer.append(':').append(type);
    }

    final String version =
        getPropertyValue(macroContext, "project-version", "project.version");
    if (StringUtils.isBlank(version))
    {
      return null;
    }
    buffer.append(':').append(version);

    final String classifier = macroContext.getPropertyAsString("project-classifier");
    if (StringUtils.isNotBlank(classifier))
    {
      buffer.append(':').append(classifier);
    }

    return buffer.toString();
  }

  /**
   * The hyphenated key wins; the dotted Maven-style key is the fallback.
   */
  private static String getPropertyValue(
      final ProjectdocMacroContext macroContext, final String key,
      final String defaultKey)
  {
    String value = macroContext.getPropertyAsString(key);
    if (StringUtils.isBlank(value))
    {
      value = macroContext.getPropertyAsString(defaultKey);
    }
    return value;
  }

  private String renderHelpAndErrorPage()
  {
    final I18NBean i18n = user.createI18n();
    return MacroUtils.renderHelpAndErrorPage(i18n,
        "projectdoc.macros.nexus.error.body.title",
        "projectdoc.macros.nexus.error.body.summary",
        "projectdoc.macros.nexus.error.body.contents",
        "projectdoc.macros.nexus.error.body.ref");
  }

  /**
   * The URI and label are both encoded before being written into the anchor.
   */
  private void renderLink(final Map<String, String> parameters,
      final Nexus nexus, final ArtifactDescriptor descriptor)
      throws IllegalArgumentException
  {
    final String label = renderLabel(parameters, descriptor);
    final URI uri = nexus.createUri(descriptor);

    // @formatter:off
    nexus.append("<a href=\"").
      append(EncodingUtils.encodeHtmlAttributeValue(uri.toString())).
      append("\" class=\"external-link information-system nexus\">").
      append(EncodingUtils.htmlEncode(label)).
      append("</a>");
    // @formatter:on
  }

  private String renderLabel(final Map<String, String> parameters,
      final ArtifactDescriptor descriptor)
  {
    final LabelRenderer renderer = new LabelRenderer(descriptor);
    final String pattern = getParameter(parameters, PARAM_LABEL, "?v");
    return renderer.render(pattern);
  }

  private void renderXmlSnippet(final Map<String, String> parameters,
      final Nexus nexus, final ConversionContext context,
      final ArtifactDescriptor descriptor)
      throws XMLStreamException, XhtmlException, URISyntaxException
  {
    final boolean renderPlainXml =
        getParameterAsBoolean(parameters, PARAM_XML_PLAIN, "false");
    final boolean isLibrary =
        getParameterAsBoolean(parameters, PARAM_IS_LIBRARY, "true");

    if (renderPlainXml)
    {
      nexus.append("<pre>");
      nexus.append(EncodingUtils.htmlEncode(descriptor.toXml(isLibrary)));
      nexus.append("</pre>");
    }
    else
    {
      // Builds storage format for the code macro and converts it to view HTML. The CDATA body is
      // not escaped, so an XML value containing "]]>" would end it early.
      final StringBuilder fragmentBuffer = new StringBuilder(256);
      fragmentBuffer.append("<ac:structured-macro ac:name=\"code\">").append(
          "\n  <ac:parameter ac:name=\"language\">xml</ac:parameter>");
      renderTitle(parameters, nexus, fragmentBuffer, descriptor);
      renderParameter(parameters, fragmentBuffer, "theme");
      renderParameter(parameters, fragmentBuffer, "linenumbers", "false");
      renderParameter(parameters, fragmentBuffer, "firstline");
      renderParameter(parameters, fragmentBuffer, "collapse", "false");
      fragmentBuffer.append("\n  <ac:plain-text-body><![CDATA[").append(
          descriptor.toXml(isLibrary)).append("]]></ac:plain-text-body>").append(
          "\n  </ac:structured-macro>");
      final String fragment = fragmentBuffer.toString();

      final String content =
          xhtmlContentNoMetrics.convertStorageToView(fragment, context);
      nexus.append(content);
    }
  }

  private void renderTitle(final Map<String, String> parameters,
      final Nexus nexus, final StringBuilder fragmentBuffer,
      final ArtifactDescriptor descriptor)
      throws URISyntaxException
  {
    String pattern = getParameter(parameters, PARAM_CODE_TITLE, null);
    if (pattern != null)
    {
      final LabelRenderer renderer = new LabelRenderer(descriptor);
      final String title;
      final int patternLength = pattern.length();
      // a pattern in brackets renders the title as a link to the artifact
      if (patternLength > 2 && pattern.charAt(0) == '['
          && pattern.charAt(patternLength - 1) == ']')
      {
        pattern = pattern.substring(1, patternLength - 1);
        final String label = renderer.render(pattern);
        final URI uri = nexus.createUri(descriptor);
        title =
            new StringBuilder().append('[').append(label).append('|').append(
                "<![CDATA[").append(uri.toString()).append("]]>").append(']').toString();
      }
      else
      {
        title = renderer.render(pattern);
      }
      renderParameterValue(fragmentBuffer, "title", title);
    }
  }

  private void renderParameter(final Map<String, String> parameters,
      final StringBuilder fragmentBuffer, final String name)
  {
    renderParameter(parameters, fragmentBuffer, name, null);
  }

  private void renderParameter(final Map<String, String> parameters,
      final StringBuilder fragmentBuffer, final String name,
      final String defaultValue)
  {
    final String value =
        getParameter(parameters, "code-" + name, defaultValue);
    renderParameterValue(fragmentBuffer, name, value);
  }

  /**
   * A null value writes no parameter, so omitted optional settings keep the code macro's own
   * defaults.
   */
  private void renderParameterValue(final StringBuilder fragmentBuffer, final String name,
      final String value)
  {
    if (value != null)
    {
      // @formatter:off
      fragmentBuffer.append("\n  <ac:parameter ac:name=\"").
        append(EncodingUtils.encodeHtmlAttributeValue(name)).
        append("\">").
        append(EncodingUtils.htmlEncode(value)).
        append("</ac:parameter>");
      // @formatter:on
    }
  }

}
