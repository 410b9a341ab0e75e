/* Stand-in for Confluence's BlueprintContentGenerator (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.plugins.createcontent.actions;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.plugins.createcontent.api.contextproviders.AbstractBlueprintContextProvider;
import com.atlassian.confluence.plugins.createcontent.api.contextproviders.BlueprintContextKeys;
import com.atlassian.confluence.plugins.createcontent.impl.ContentTemplateRef;
import com.atlassian.confluence.plugins.createcontent.services.model.CreateBlueprintPageRequest;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Creates the page object of a blueprint page: runs the template's context provider on the
 * request's context and renders the template with it. Each
 * <code>&lt;at:var at:name="key"/&gt;</code> of the template is replaced by the context value of
 * the key, XML-escaped unless the element has <code>at:rawxhtml="true"</code>; a missing value
 * gives the empty string.
 */
public class BlueprintContentGenerator
{
  private static final Pattern VARIABLE = Pattern.compile("<at:var\\b([^>]*?)/>");

  private static final Pattern NAME = Pattern.compile("at:name=\"([^\"]*)\"");

  /**
   * @return the page, not yet saved, in the request's space, with the rendered template as body
   *         and the context's page title, else the request's title.
   */
  public Page generateBlueprintPageObject(final CreateBlueprintPageRequest request)
  {
    final ContentTemplateRef templateRef = request.getContentTemplateRef();
    Map<String, Object> context = request.getContext();
    if (!context.containsKey(BlueprintContextKeys.SPACE_KEY.key()))
    {
      context.put(BlueprintContextKeys.SPACE_KEY.key(), request.getSpace().getKey());
    }
    final String templateKey = templateRef.getModuleCompleteKey();
    context.put("contentTemplateKey", templateKey.substring(templateKey.indexOf(':') + 1));
    if (request.getContentBlueprint() != null)
    {
      context.put(BlueprintContextKeys.TEMPLATE_LABEL.key(),
          request.getContentBlueprint().getIndexKey());
    }
    final AbstractBlueprintContextProvider contextProvider = templateRef.getContextProvider();
    if (contextProvider != null)
    {
      context = contextProvider.getContextMap(context);
    }

    final Object contextTitle = context.get(BlueprintContextKeys.CONTENT_PAGE_TITLE.key());
    final Page page = new Page();
    page.setSpace(request.getSpace());
    page.setTitle(contextTitle != null && !contextTitle.toString().trim().isEmpty()
        ? contextTitle.toString() : request.getTitle());
    page.setBodyAsString(render(templateRef.getPageTemplate().getContent(), context));
    page.setCreator(request.getCreator());
    return page;
  }

  static String render(final String template, final Map<String, Object> context)
  {
    final Matcher matcher = VARIABLE.matcher(template);
    final StringBuffer buffer = new StringBuffer(template.length());
    while (matcher.find())
    {
      final String attributes = matcher.group(1);
      final Matcher name = NAME.matcher(attributes);
      final Object value = name.find() ? context.get(name.group(1)) : null;
      String text = value != null ? value.toString() : "";
      if (!attributes.contains("at:rawxhtml=\"true\""))
      {
        text = StringEscapeUtils.escapeXml10(text);
      }
      matcher.appendReplacement(buffer, Matcher.quoteReplacement(text));
    }
    matcher.appendTail(buffer);
    return buffer.toString();
  }
}
