/*
 * Renders Confluence page fragments for document properties by forwarding every call to one
 * PropertiesDocumentCreator. The constructor hands all eight injected services to that creator,
 * and the creator is the only state this class keeps. Each of the three methods passes its
 * arguments through unchanged and returns the creator's result. Any XMLStreamException or
 * XhtmlException raised there reaches the caller as is.
 */
package de.cytetix.projectdoc.atlassian.confluence.document;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.SpaceManager;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.XhtmlContentHandler;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.query.PropertiesDocumentCreator;
import de.cytetix.projectdoc.atlassian.confluence.tools.i18n.I18nService;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.TranscludedMacroDefinitions;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.match.TransclusionContext;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import javax.xml.stream.XMLStreamException;

public class CreatorService implements FragmentRendererService {
  // --- members --------------------------------------------------------------

  private final PropertiesDocumentCreator creator;

  // --- constructors ---------------------------------------------------------

  public CreatorService(final SpaceAdminCenter spaceAdminCenter,
      final SpaceManager spaceManager, final ProjectdocUser user,
      final I18nService i18nService, final PageManager pageManager,
      final AttachmentManager attachmentManager,
      final XhtmlContentHandler xhtmlContent,
      final ProjectdocDocumentService projectdocDocumentService)
  {
    // Built once and reused by every call, so all rendering shares one creator. That creator holds
    // the collaborators given to this constructor, passed on in the same order.
    creator =
        new PropertiesDocumentCreator(spaceAdminCenter, spaceManager, user,
            i18nService, pageManager, attachmentManager, xhtmlContent,
            projectdocDocumentService);
  }

  // --- business -------------------------------------------------------------

  @Override
  public RenderResult render(final ConversionContext conversionContext,
      final String confluencePageFragment, final DocumentProperty property)
      throws XMLStreamException, XhtmlException
  {
    // The result and any exception come straight from the creator; this method adds no handling or
    // caching.
    return creator.render(conversionContext, confluencePageFragment, property);
  }

  @Override
  public TranscludedMacroDefinitions getMacroDefinitions(
      final ConversionContext conversionContext,
      final TransclusionContext transclusionContext,
      final String confluencePageFragment)
  {
    // Collects the transclusion macro definitions found in the fragment. Unlike the two other
    // methods, this path declares no checked exceptions.
    return creator.getMacroDefinitions(conversionContext, transclusionContext,
        confluencePageFragment);
  }

  @Override
  public DocumentPropertyValue renderTransclusion(
      final ConversionContext conversionContext, final String elementId,
      final Page page, final PageFragmentNormalizer normalizer)
      throws XMLStreamException, XhtmlException
  {
    // The normalizer is handed on with the page, and whatever the creator returns, including null,
    // is passed back unchanged.
    return creator.renderTransclusion(conversionContext, elementId, page,
        normalizer);
  }
}
