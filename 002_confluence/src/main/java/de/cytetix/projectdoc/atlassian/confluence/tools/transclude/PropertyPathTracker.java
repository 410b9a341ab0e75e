package de.cytetix.projectdoc.atlassian.confluence.tools.transclude;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocPropertiesDocumentFacade;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * A trace of document properties that have been accessed. It allows to detect
 * recursions when property values reference each other.
 */
public class PropertyPathTracker
{
  private static final String DETECT_PROPERTY_RECURSION =
      "de.cytetix.projectdoc.toolbox.validate.detect-property-recursion";

  /**
   * One step of the traversal, a property of one document. Equality uses both the id and the name,
   * so the same name on two documents counts as two distinct steps.
   */
  private static final class PathElement
  {
    private final long   documentId;
    private final String propertyName;

    private PathElement(final long documentId, final String propertyName)
    {
      this.documentId = documentId;
      this.propertyName = propertyName;
    }

    @Override
    public int hashCode()
    {
      int result = 17;
      // This overwrites the seed 17 rather than combining with it. The hash is still consistent
      // with equals, because both the id and the name feed into it.
      result = Objects.hashCode(Long.valueOf(documentId));
      // The name is dereferenced without a null check, so a null property name throws here and in
      // equals.
      result = 37 * result + propertyName.hashCode();
      return result;
    }

    @Override
    public boolean equals(final Object object)
    {
      if (this == object)
      {
        return true;
      }
      if (object == null || getClass() != object.getClass())
      {
        return false;
      }
      final PathElement other = (PathElement) object;
      return documentId == other.documentId
          && propertyName.equals(other.propertyName);
    }

    @Override
    public String toString()
    {
      return String.valueOf(documentId) + ':' + propertyName;
    }
  }

  /**
   * The key used to store an instance in the conversion context.
   */
  public static final String                KEY =
      "de.cytetix.projectdoc.property.tracker";

  // ********************************* Fields *********************************

  private final List<PathElement>           traversedProperties =
      new ArrayList<PathElement>(32);

  // ****************************** Initializers ******************************

  /**
   * Creates an empty tracker.
   */
  public PropertyPathTracker()
  {
    super();
  }

  /**
   * Copies the contents into an independent object.
   * 
   * @param tracker
   *          the objet to copy.
   */
  public PropertyPathTracker(final PropertyPathTracker tracker)
  {
    // Only the list is copied; the elements are immutable, so the copy can grow independently of
    // the source.
    this.traversedProperties.addAll(tracker.traversedProperties);
  }

  // ****************************** Inner Classes *****************************

  // ********************************* Methods ********************************

  /**
   * Visits the specified property of the specified page.
   * 
   * @param pageId
   *          the id of the page, that is visited.
   * @param propertyName
   *          the name of the property, that is visited.
   * @return {@code true} if the property can be visited without introducing a
   *         recursion, {@code false} otherwise.
   */
  public boolean visit(final long pageId, final String propertyName)
  {
    final PathElement element = new PathElement(pageId, propertyName);
    // This is a linear scan. Paths are expected to be short, with an initial capacity of 32.
    if (traversedProperties.contains(element))
    {
      // A refused element is not appended, so the path still ends at the last accepted step when
      // it is rendered in the error page.
      return false;
    }
    else
    {
      traversedProperties.add(element);
      return true;
    }
  }

  /**
   * Checks whether a property value can be extraced without recursion
   * introduced.
   *
   * @param conversionContext
   *          the context to extract the tracker from.
   * @param document
   *          the document a property is to be extracted from.
   * @param propertyName
   *          the name of the property to extract.
   * @throws PropertyPathRecursionException
   *           if the property value is part of a recursion.
   */
  public static void checkPropertyRecursion(
      final ConversionContext conversionContext,
      final ProjectdocPropertiesDocumentFacade document,
      final String propertyName) throws PropertyPathRecursionException
  {
    // A null document is silently treated as recursion free and is not recorded.
    if (document != null)
    {
      final long documentId = document.getDocumentId();
      checkForPropertyRecursion(conversionContext, documentId, propertyName);
    }
  }

  /**
   * Checks whether a property value can be extraced without recursion
   * introduced.
   *
   * @param conversionContext
   *          the context to extract the tracker from.
   * @param document
   *          the document a property is to be extracted from.
   * @param propertyName
   *          the name of the property to extract.
   * @throws PropertyPathRecursionException
   *           if the property value is part of a recursion.
   */
  public static void checkPropertyRecursion(
      final ConversionContext conversionContext, final ConfluenceDocument document,
      final String propertyName)
  {
    if (document != null)
    {
      final long documentId = document.getId();
      checkForPropertyRecursion(conversionContext, documentId, propertyName);
    }
  }

  /**
   * Checks whether a property value can be extraced without recursion
   * introduced.
   * 
   * @param conversionContext
   *          the context to extract the tracker from.
   * @param documentId
   *          the id of the page a property is to be extracted from.
   * @param propertyName
   *          the name of the property to extract.
   * @throws PropertyPathRecursionException
   *           if the property value is part of a recursion.
   */
  public static void checkForPropertyRecursion(
      final ConversionContext conversionContext, final long documentId,
      final String propertyName) throws PropertyPathRecursionException
  {
    // Calling this has a side effect: on success the element is appended to the context's tracker.
    // Check each property access only once per traversal.
    if (!isPropertyRecursionFree(conversionContext, documentId, propertyName))
    {
      // The tracker is read again only to attach it to the exception. It is null when detection is
      // switched off, but then this branch is never reached.
      final PropertyPathTracker tracker =
          (PropertyPathTracker) conversionContext.getProperty(KEY);
      throw new PropertyPathRecursionException(tracker, documentId, propertyName);
    }
  }

  /**
   * Checks whether a property value can be extraced without recursion
   * introduced.
   * 
   * @param conversionContext
   *          the context to extract the tracker from.
   * @param documentId
   *          the id of the page a property is to be extracted from.
   * @param propertyName
   *          the name of the property to extract.
   * @return {@code true}, if recursion free (that is, no recursion could be
   *         detected), {@code false} otherwise.
   */
  public static boolean isPropertyRecursionFree(
      final ConversionContext conversionContext, final long documentId,
      final String propertyName)
  {
    final SpaceAdminConsole options =
        (SpaceAdminConsole) conversionContext.getProperty(SpaceAdminConsole.KEY);
    final boolean doRun;
    // Without space options, detection defaults to on, the same default used when the option is
    // present but unset.
    if (options != null)
    {
      doRun = options.getPropertyAsBoolean(DETECT_PROPERTY_RECURSION, true);
    }
    else
    {
      doRun = true;
    }
    if (doRun)
    {
      PropertyPathTracker tracker =
          (PropertyPathTracker) conversionContext.getProperty(KEY);
      // The first check in a conversion context creates the tracker lazily. All later checks in
      // that context then share this one path.
      if (tracker == null)
      {
        tracker = new PropertyPathTracker();
        conversionContext.setProperty(KEY, tracker);
      }

      return tracker.visit(documentId, propertyName);
    }
    else
    {
      // With detection disabled nothing is recorded, so a tracker may be missing when an error
      // page is later rendered.
      return true;
    }
  }

  /**
   * Renders an error page reporting the invalid recursion.
   *
   * @param bootstrapManager
   *          used to obtain the URL path for hyperlinks to documents.
   * @param pageManager
   *          used to get documents by their id to allow for proper framing.
   * @param i18n
   *          used for rendering the texts of the response.
   * @param conversionContext
   *          the context of the request.
   * @param offendingPageId
   *          the id of the page that would render a recursion.
   * @return a error page as HTML.
   */
  public static String renderRecursivePropertyReferencesErrorPage(
      final BootstrapManager bootstrapManager, final PageManager pageManager,
      final I18NBean i18n, final ConversionContext conversionContext,
      final long offendingPageId)
  {
    return renderRecursivePropertyReferencesErrorPage(bootstrapManager,
        pageManager, i18n, conversionContext, offendingPageId, null);
  }

  /**
   * Renders an error page reporting the invalid recursion.
   *
   * @param bootstrapManager
   *          used to obtain the URL path for hyperlinks to documents.
   * @param pageManager
   *          used to get documents by their id to allow for proper framing.
   * @param i18n
   *          used for rendering the texts of the response.
   * @param conversionContext
   *          the context of the request.
   * @param offendingPageId
   *          the id of the page that would render a recursion.
   * @param macroId
   *          the identifier of the macro that detected and reported the
   *          recursion.
   * @return a error page as HTML.
   */
  public static String renderRecursivePropertyReferencesErrorPage(
      final BootstrapManager bootstrapManager, final PageManager pageManager,
      final I18NBean i18n, final ConversionContext conversionContext,
      final long offendingPageId, final String macroId)
  {
    final PropertyPathTracker tracker =
        (PropertyPathTracker) conversionContext.getProperty(KEY);
    final String message =
        renderRecursivePropertyReferencesErrorPage(bootstrapManager,
            pageManager, i18n, tracker, offendingPageId, macroId);
    return message;
  }

  /**
   * Renders an error page reporting the invalid recursion.
   *
   * @param bootstrapManager
   *          used to obtain the URL path for hyperlinks to documents.
   * @param pageManager
   *          used to get documents by their id to allow for proper framing.
   * @param i18n
   *          used for rendering the texts of the response.
   * @param e
   *          the error descibing the recursion.
   * @param macroId
   *          the identifier of the macro that detected and reported the
   *          recursion.
   * @return a error page as HTML.
   */
  public static String renderRecursivePropertyReferencesErrorPage(
      final BootstrapManager bootstrapManager, final PageManager pageManager,
      final I18NBean i18n, final PropertyPathRecursionException e,
      final String macroId)
  {
    final String message =
        renderRecursivePropertyReferencesErrorPage(bootstrapManager,
            pageManager, i18n, e.getTracker(), e.getOffendingDocumentId(),
            macroId);
    return message;
  }

  /**
   * Renders an error page reporting the invalid recursion.
   *
   * @param bootstrapManager
   *          used to obtain the URL path for hyperlinks to documents.
   * @param pageManager
   *          used to get documents by their id to allow for proper framing.
   * @param i18n
   *          used for rendering the texts of the response.
   * @param tracker
   *          the tracker instance used to detect the recursion.
   * @param offendingDocumentId
   *          the id of the page that would render a recursion.
   * @param macroId
   *          the identifier of the macro that reports the error.
   * @return a error page as HTML.
   */
  private static String renderRecursivePropertyReferencesErrorPage(
      final BootstrapManager bootstrapManager, final PageManager pageManager,
      final I18NBean i18n, final PropertyPathTracker tracker,
      final long offendingDocumentId, final String macroId)
  {
    final StringBuilder buffer = new StringBuilder(1024);
    final String title =
        i18n.getText("projectdoc.macros.properties.recursionError.body.title");
    final String summary =
        i18n.getText("projectdoc.macros.properties.recursionError.body.summary");
    // A missing tracker switches to a text variant that does not promise a listed path.
    final String contents = i18n.getText(tracker != null
        ? "projectdoc.macros.properties.recursionError.body.contents"
        : "projectdoc.macros.properties.recursionError.body.contentsNoTracker");
    final String ref;
    if (StringUtils.isNotBlank(macroId))
    {
      // The macro id becomes part of a message key, so each reporting macro needs its own
      // "error.body.ref.<macroId>" entry.
      ref = i18n
          .getText("projectdoc.macros.properties.error.body.ref." + macroId);
    }
    else
    {
      ref = null;
    }
    // hasErrorMessageBox detects this opening class string literally. Keep the two in sync.
    buffer
        .append(
            "<div class=\"aui-message error projectdoc-box shadowed information-macro\" data-projectdoc-box-type=\"error\" data-projectdoc-no-property-value-but=\"recursion-detection\">\n")
        .append("  <div class=\"box-icon box-icon-error\"></div>\n")
        .append("  <div class=\"title\">").append(title)
        .append("</div>\n")
        .append("  <div class=\"message-content\"><p><strong><i>")
        .append(summary).append("</i></strong></p>\n").append("<p>")
        .append(contents).append("</p>");

    if (tracker != null)
    {
      buffer.append("<ol>");
      for (final PathElement element : tracker.traversedProperties)
      {
        final long pageId = element.documentId;
        // Pages that can no longer be loaded are listed by bare id, without a link or property
        // name.
        final Page page = pageManager.getPage(pageId);
        buffer.append("  <li>");
        if (page != null)
        {
          final String url =
              bootstrapManager.getWebAppContextPath() + page.getUrlPath();
          // Unlike the transclusion page, the URL here goes through the text encoder rather than
          // the attribute encoder.
          buffer.append("<a href=\"").append(EncodingUtils.htmlEncode(url))
              .append("\">")
              .append(EncodingUtils.htmlEncode(page.getDisplayTitle()))
              .append("</a>")
              .append(" (").append(pageId).append(':')
              .append(EncodingUtils.htmlEncode(element.propertyName))
              .append(')');
        }
        else
        {
          buffer.append('(').append(pageId).append(')');
        }
        buffer.append("  </li>\n");
      }
      buffer.append("</ol>\n");
    }

    buffer.append("<p>").append(i18n
        .getText("projectdoc.macros.properties.recursionError.body.offendingPageId",
            new Object[] {Long.valueOf(offendingDocumentId)}))
        .append("</p>");

    if (ref != null)
    {
      buffer.append("<p>").append(ref).append("</p>\n");
    }

    buffer.append("  </div>\n").append("</div>\n");

    final String error = buffer.toString();
    return error;
  }

  /**
   * Checks whether the specified content contains an error message box.
   *
   * @param content
   *          the content to check.
   * @return {@code true} if an error message box is detected, {@code false}
   *         otherwise.
   */
  public static final boolean hasErrorMessageBox(final String content)
  {
    // Only a prefix of the class attribute is matched, so any box starting with these classes
    // counts, including both recursion error pages.
    return content != null
        && content.contains("<div class=\"aui-message error projectdoc-box");
  }

  // **************************** Inherited Methods ***************************

  @Override
  public String toString()
  {
    return traversedProperties.toString();
  }

  // ******************************** Helpers *********************************

}
