/*
 * Builds a blueprint document from HTML page metadata that the caller has stored in the context
 * under HtmlMetadata.KEY. The document name and short description come from that metadata, with
 * localized fallback texts. Each metadata entry becomes a page property whose name is translated
 * through the Dictionary found in the same context. The created page is written back into the
 * context under PAGE_KEY for later steps to read.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.page.fromurl;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.plugins.createcontent.ContentBlueprintManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.ProjectDocContext;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocMarkerSupport;
import de.cytetix.projectdoc.atlassian.confluence.tools.document.ProjectdocDocumentCreationEventService;
import de.cytetix.projectdoc.atlassian.confluence.tools.html.parser.HtmlMetadata;
import de.cytetix.projectdoc.atlassian.confluence.tools.page.PageManipulator;
import de.cytetix.projectdoc.atlassian.confluence.tools.page.PropertyLocator;
import de.cytetix.projectdoc.atlassian.confluence.tools.projects.metadata.BlueprintException;
import de.cytetix.projectdoc.atlassian.confluence.tools.projects.metadata.CreateDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.projects.metadata.ProjectdocBlueprintService;

import java.util.Map;

import javax.annotation.CheckForNull;

import org.apache.commons.lang3.StringUtils;

/**
 * Creates a document from the metadata of an HTML page.
 */
public class CreateFromUrl extends CreateDocument
{

  // --- members --------------------------------------------------------------

  public static final String PAGE_KEY = CreateFromUrl.class.getName() + ".page";

  // --- construction ---------------------------------------------------------
  public CreateFromUrl(final I18NBean i18n,
      final ContentBlueprintManager contentBlueprintManager,
      final ProjectdocBlueprintService contentBlueprintService,
      final SpaceManager spaceManager,
      final PageManager pageManager,
      final ProjectdocMarkerSupport contentMarkerSupport,
      final ProjectdocDocumentCreationEventService documentCreationEventService)
  {
    super(i18n, contentBlueprintManager, contentBlueprintService, spaceManager,
        pageManager, contentMarkerSupport, documentCreationEventService);
  }

  // --- abstract implementation ----------------------------------------------

  @Override
  protected String calcDocumentName(final ProjectDocContext context)
  {
    final HtmlMetadata metadata = (HtmlMetadata) context
        .get(HtmlMetadata.KEY);

    // The name is taken from a non-blank "title", then a non-blank "h1", and otherwise from the
    // localized "name not set" text. For example, a page with a blank title but the h1 "Release
    // Notes" is named "Release Notes".
    if (metadata != null)
    {
      final String title = metadata.getMetadata("title");
      if (StringUtils.isNotBlank(title))
      {
        return title;
      }

      final String h1 = metadata.getMetadata("h1");
      if (StringUtils.isNotBlank(h1))
      {
        return h1;
      }
    }

    return i18n.getText("projectdoc.createFromUrl.nameNotSet");
  }

  @Override
  protected String calcDocumentShortDescription(final ProjectDocContext context)
  {
    final HtmlMetadata metadata = (HtmlMetadata) context
        .get(HtmlMetadata.KEY);

    // Only a non-blank "description" is used; a missing context entry or blank value both give the
    // localized "short description not set" text.
    if (metadata != null)
    {
      final String description = metadata.getMetadata("description");
      if (StringUtils.isNotBlank(description))
      {
        return description;
      }
    }

    return i18n.getText("projectdoc.createFromUrl.shortDescriptionNotSet");
  }

  @Override
  public Page create(final ProjectDocContext context,
      final String blueprintKey, final Page parentPage)
      throws BlueprintException
  {
    // Delegates to the four-argument form with no template key.
    return create(context, blueprintKey, null, parentPage);
  }

  @Override
  public Page create(final ProjectDocContext context,
      final String blueprintKey, final String templateKey,
      final Page parentPage)
      throws BlueprintException
  {
    final Page page = internalCreatePage(context, blueprintKey, templateKey,
        null);


    // Only a created page is published to the context. A null result leaves any earlier PAGE_KEY
    // value in place.
    if (page != null)
    {
      context.put(PAGE_KEY, page);
    }

    return page;
  }

  @CheckForNull
  @Override
  protected PageManipulator manipulate(final ProjectDocContext context,
      final Page page)
  {
    final HtmlMetadata metadata = (HtmlMetadata) context.get(HtmlMetadata.KEY);

    // Without metadata no manipulator is returned at all.
    if (metadata != null)
    {
      final PageManipulator manipulator = PageManipulator.from(page);

      // The dictionary may be absent from the context; translate then keeps every key unchanged.
      final Dictionary dictionary = (Dictionary) context
          .get(Dictionary.KEY);

      // Each metadata entry yields one property. The translated key serves both as the locator and
      // as the property name, and the value is passed through unchanged.
      for (final Map.Entry<String, String> entry : metadata)
      {
        final String key = translate(dictionary, entry.getKey());

        final PropertyLocator locator = new PropertyLocator(key);
        manipulator.addProperty(locator, key, entry.getValue());
      }

      return manipulator;
    }

    return null;
  }

  /**
   * Example: with "author" mapped to "Author", the entry "author" becomes the property "Author".
   * An unmapped "keywords", or a key whose translation is blank, stays "keywords".
   */
  private String translate(final Dictionary dictionary, final String key)
  {
    if (dictionary != null)
    {
      final String translation = dictionary.get(key);
      if (StringUtils.isNotBlank(translation))
      {
        return translation;
      }
    }

    return key;
  }

}
