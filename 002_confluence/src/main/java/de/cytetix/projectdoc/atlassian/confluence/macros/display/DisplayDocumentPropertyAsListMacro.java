/*
 * Renders one document property as a bullet list, a numbered list or a line of text, depending on
 * the representation parameter. createContent renders the property and hands the HTML to
 * transform. transform first tries handleListInput, which reuses the list items of any existing ul
 * or ol. If there are none, it falls back to handleTextInput, which splits the HTML on the
 * property's value separator character. A new Transformer is built for each call and reads the
 * representation once. The separator, id and css parameters are read later, while the output is
 * being built.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.display;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertyControls;
import de.cytetix.projectdoc.atlassian.confluence.document.Utils;
import de.cytetix.projectdoc.atlassian.confluence.tools.jsoup.EmptyPageBodyHelper;
import de.cytetix.projectdoc.atlassian.confluence.tools.jsoup.JSoupUtils;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.PropertyPathRecursionException;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.MacroUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Tag;
import org.jsoup.select.Elements;

/**
 * Renders a {@link List} of elements defined in a document property.
 * <p>
 * The property values must be separated by the value separator of the
 * property. The representation can be chosen by the macro parameter
 * {@code representation}.
 * </p>
 */
public class DisplayDocumentPropertyAsListMacro
    extends AbstractDisplayDocumentPropertyAsMacro
{
  // ***Parameter********************************************************

  private static final String PARAM_REPRESENTATION = "representation";

  /**
   * Accepted values of the representation parameter; any other value falls through to the plain
   * separator join in both switch statements.
   */
  private static final String PARAM_REPRESENTATION_VALUE_BULLET = "bullet";

  private static final String PARAM_REPRESENTATION_VALUE_ORDERED = "ordered";

  private static final String PARAM_REPRESENTATION_VALUE_SEPARATOR = "separator";

  private static final String PARAM_REPRESENTATION_VALUE_TEXT_OR = "text-or";

  private static final String PARAM_REPRESENTATION_VALUE_TEXT_AND = "text-and";

  // ********************************plumbing*********************************

  public DisplayDocumentPropertyAsListMacro(final CoreMacroServices core,
      final ProjectdocUser user, final BootstrapManager bootstrapManager)
  {
    super(core, user, bootstrapManager);
  }

  // ****************************Inner Classes********************************

  private static final class Transformer
  {
    private final ConversionContext conversionContext;
    private final Map<String, String> parameters;
    private final I18NBean i18n;

    private final String targetRepresentation;

    private Transformer(final ConversionContext conversionContext,
        final Map<String, String> parameters, final I18NBean i18n)
    {
      this.conversionContext = conversionContext;
      this.parameters = parameters;
      this.i18n = i18n;

      // With no representation parameter, the output is a bullet list.
      targetRepresentation = MacroUtils.getParameter(parameters,
          PARAM_REPRESENTATION, PARAM_REPRESENTATION_VALUE_BULLET);
    }

    private String handleListInput(final Element renderedValueElement)
    {
      // If at least one ul exists, ol elements are not looked at; ol is searched only when there
      // is no ul at all.
      Elements lists = renderedValueElement.getElementsByTag("ul");
      if (lists.isEmpty())
      {
        lists = renderedValueElement.getElementsByTag("ol");
        if (lists.isEmpty())
        {
          // A null result tells transform that there is no list markup and the value must be
          // handled as separated text.
          return null;
        }
      }

      final List<Element> lis = new ArrayList<>();
      for (final Element list : lists)
      {
        // Only direct li children are collected, so items of nested lists stay inside their parent
        // li instead of becoming separate entries.
        final Elements listLis = JSoupUtils.getChildElementsByTag(list, "li");
        for (final Element listLi : listLis)
        {
          lis.add(listLi);
        }
      }

      // For the text forms, the last separator is chosen by item count. With three items the base
      // key is used; with two items the key ending in '2' is used.
      switch (targetRepresentation)
      {
        case PARAM_REPRESENTATION_VALUE_BULLET:
          return toList("ul", lis);

        case PARAM_REPRESENTATION_VALUE_ORDERED:
          return toList("ol", lis);

        case PARAM_REPRESENTATION_VALUE_TEXT_AND:
          return toText(lis,
              calcLastSeparator(lis.size(), i18n,
                  "de.cytetix.atlassian.confluence.cytetix-projectdoc-confluence.textListWithAnd"));

        case PARAM_REPRESENTATION_VALUE_TEXT_OR:
          return toText(lis,
              calcLastSeparator(lis.size(), i18n,
                  "de.cytetix.atlassian.confluence.cytetix-projectdoc-confluence.textListWithOr"));

        // The separator value and any unknown value both join every item with the plain separator
        // parameter.
        case PARAM_REPRESENTATION_VALUE_SEPARATOR:
          //$FALL-THROUGH$
        default:
          return toText(lis, null);
      }
    }

    /**
     * Strips one character from each end, so a 5-character value keeps its characters 1 to 3. Null
     * and values of one or two characters come back unchanged.
     */
    private String removeFirstAndLastChar(final String input)
    {
      if (input != null && input.length() > 2)
      {
        return input.substring(1, input.length() - 1);
      }
      return input;
    }

    /**
     * Returns null for zero or one item, which makes toText use the plain separator. For two items
     * it appends '2' to the key, and for more it uses the base key. The localized text is then
     * passed through removeFirstAndLastChar.
     */
    private String calcLastSeparator(final int size, final I18NBean i18n,
        final String i18nBaseKey)
    {
      if (size <= 1)
      {
        return null;
      }

      final String i18nKey;
      if (size == 2)
      {
        i18nKey = i18nBaseKey + '2';
      }
      else
      {
        i18nKey = i18nBaseKey;
      }
      return removeFirstAndLastChar(i18n.getText(i18nKey));
    }

    private String toList(final String tagName, final List<Element> listElements)
    {
      // A fresh root carries the id and class attributes. The collected li elements are moved into
      // it from the parsed value, since a jsoup node can have only one parent.
      final Element root = new Element(Tag.valueOf(tagName), "");

      addAttributes(root);

      for (final Element li : listElements)
      {
        root.appendChild(li);
      }
      return root.outerHtml();
    }

    /**
     * Joins the inner HTML of the items. Items A, B, C with separator ", " and last separator L
     * give "A, B" + L + "C". When lastSeparator is null, every gap uses the separator, which
     * defaults to ", ".
     */
    private String toText(final List<Element> listElements,
        @Nullable final String lastSeparator)
    {
      final String separator =
          MacroUtils.getParameter(parameters, "separator", ", ");
      final StringBuilder buffer = new StringBuilder(4096);

      final int size = listElements.size();
      // With zero or one item no separator is written, so an empty list yields "".
      if (size < 2)
      {
        for (final Element li : listElements)
        {
          buffer.append(li.html());
        }
      }
      else
      {
        // Runs size minus 2 times, so every item except the last two is followed by the normal
        // separator. The final pair is joined separately.
        for (int i = 0; i < size - 2; i++)
        {
          final Element li = listElements.get(i);
          buffer.append(li.html()).append(separator);
        }
        buffer
            .append(listElements.get(size - 2).html())
            .append(lastSeparator != null ? lastSeparator : separator)
            .append(listElements.get(size - 1).html());
      }

      return buffer.toString();
    }

    /**
     * Splits the rendered HTML string itself on the separator character, so each fragment may
     * still contain markup. A blank value returns "" before any splitting.
     */
    public String handleTextInput(final char inputSeparator,
        final Element renderedValueElement)
    {
      final String text = renderedValueElement.html();
      if (StringUtils.isBlank(text))
      {
        return "";
      }

      final String[] elements = Utils.splitByChar(text, inputSeparator);

      switch (targetRepresentation)
      {
        case PARAM_REPRESENTATION_VALUE_BULLET:
          return toList("ul", elements);

        case PARAM_REPRESENTATION_VALUE_ORDERED:
          return toList("ol", elements);


        case PARAM_REPRESENTATION_VALUE_TEXT_AND:
          return toText(text, elements,
              calcLastSeparator(elements.length, i18n,
                  "de.cytetix.atlassian.confluence.cytetix-projectdoc-confluence.textListWithAnd"));

        case PARAM_REPRESENTATION_VALUE_TEXT_OR:
          return toText(text, elements,
              calcLastSeparator(elements.length, i18n,
                  "de.cytetix.atlassian.confluence.cytetix-projectdoc-confluence.textListWithOr"));

        case PARAM_REPRESENTATION_VALUE_SEPARATOR:
          //$FALL-THROUGH$
        default:
          return toText(text, elements, null);
      }
    }

    /**
     * Wraps each separated HTML fragment in its own li under a new root element that carries the
     * id and class attributes.
     */
    private String toList(final String tagName, final String[] htmlFragments)
    {
      final Element root = new Element(Tag.valueOf(tagName), "");

      addAttributes(root);

      for (final String htmlFragment : htmlFragments)
      {
        final Element li = root.appendElement("li");
        li.html(htmlFragment);
        root.appendChild(li);
      }
      return root.outerHtml();
    }

    private String toText(final String text, final String[] htmlFragments,
        @Nullable final String lastSeparator)
    {
      final String separator =
          MacroUtils.getParameter(parameters, "separator", ", ");
      // Initial capacity is the text length plus one separator length per fragment. This covers
      // the joined result when the last separator is no longer than the normal one.
      final StringBuilder buffer = new StringBuilder(
          text.length() + htmlFragments.length * separator.length());

      // Uses the same joining rule as the element-based toText, but on raw fragments, so the item
      // count and last-separator choice behave the same way for split text.
      final int size = htmlFragments.length;
      if (size < 2)
      {
        for (final String htmlFragment : htmlFragments)
        {
          buffer.append(htmlFragment);
        }
      }
      else
      {
        for (int i = 0; i < size - 2; i++)
        {
          final String li = htmlFragments[i];
          buffer.append(li).append(separator);
        }
        buffer
            .append(htmlFragments[size - 2])
            .append(lastSeparator != null ? lastSeparator : separator)
            .append(htmlFragments[size - 1]);
      }

      return buffer.toString();
    }

    @SuppressWarnings("unused")
    private void trimBuffer(final StringBuilder buffer, final String separator)
    {
      final int bufferLength = buffer.length();
      if (bufferLength > 0)
      {
        buffer.setLength(bufferLength - separator.length());
      }
    }

    /**
     * An id longer than one character that starts with '#' is used as given without the '#', so
     * "#intro" becomes "intro". Any other non-blank id, including "#" alone, is normalized through
     * EncodingUtils with the conversion context.
     */
    private void addAttributes(final Element root)
    {
      final String id = MacroUtils.getParameter(parameters, "id", null);
      if (StringUtils.isNotBlank(id))
      {
        final String uniqueId;
        if (id.length() > 1 && id.charAt(0) == '#')
        {
          uniqueId = id.substring(1);
        }
        else
        {
          uniqueId = EncodingUtils.normalizeHtmlElementId(conversionContext, id);
        }
        root.attr("id", uniqueId);
      }

      // The class attribute is set only when the css parameter resolves to non-blank text.
      final String css = MacroUtils.getParameterAsCss(parameters, "css", null);
      if (StringUtils.isNotBlank(css))
      {
        root.attr("class", css);
      }
    }
  }

  // ********************************Methods**********************************

  /**
   * {@inheritDoc}
   */
  @Override
  protected String createContent(final ConversionContext baseContext,
      final Map<String, String> parameters, final I18NBean i18n,
      final PropertiesDocument document, final String propertyName,
      final String defaultNotSet)
      throws PropertyPathRecursionException
  {
    // A missing property returns defaultNotSet. A property that exists but renders to a blank
    // value returns "" instead.
    final DocumentProperty property = document.getProperty(propertyName);
    if (property != null)
    {
      // Renders the value through the inherited creator and stores the result on the property.
      // Only the returned HTML is used below.
      final String renderedValue = property.renderAndSet(baseContext, creator);
      if (!EmptyPageBodyHelper.isBlankValue(renderedValue))
      {
        // The property's own value separator decides where plain text is split when the value has
        // no list markup.
        final char inputSeparator = PropertyControls.calcValueSeparator(property);
        final Transformer transformer =
            new Transformer(baseContext, parameters, i18n);
        return transform(transformer, inputSeparator, renderedValue);
      }
      return "";
    }

    return defaultNotSet;
  }

  /**
   * Parses the HTML into a body element so that both handlers work on the same tree. Text
   * splitting is used only when no ul or ol was found.
   */
  private static String transform(final Transformer transformer,
      final char inputSeparator, final String htmlString)
  {
    final Element renderedValueElement = JSoupUtils.parseForHtmlBody(htmlString);

    String content = transformer.handleListInput(renderedValueElement);
    if (content == null)
    {
      content = transformer.handleTextInput(inputSeparator,
          renderedValueElement);
    }
    return content;
  }
}
