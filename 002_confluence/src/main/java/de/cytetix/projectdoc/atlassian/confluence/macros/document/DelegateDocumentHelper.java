/*
 * Resolves the optional delegate-document macro parameter into a document and wraps the result, so
 * macro code can ask whether a delegate exists, get its page and render its references. create
 * reads the parameter and looks up the matching ConfluenceDocument through the
 * PropertiesDocumentCreator only when the value is not blank. The representative it returns is a
 * non-static inner instance, so its handleReferences uses the helper's PageManager. Callers get a
 * representative from create, then query it or call handleReferences; nothing is cached between
 * calls.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.document;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.MacroParameterConfig;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.PropertiesDocumentCreator;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.PageReferenceTitle;
import de.cytetix.projectdoc.atlassian.confluence.tools.phantom.PhantomReferenceHandler;
import de.cytetix.projectdoc.atlassian.confluence.tools.phantom.ReferenceUtils;

import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

/**
 * A helper to manage Projectdoc delegates.
 */
final class DelegateDocumentHelper
{
  // ********************************* Fields *********************************

  private final PropertiesDocumentCreator creator;
  private final PageManager pageManager;

  // ****************************** Constructors ******************************

  DelegateDocumentHelper(final PropertiesDocumentCreator creator,
      final PageManager pageManager)
  {
    this.creator = creator;
    this.pageManager = pageManager;
  }

  // ****************************** Inner Classes *****************************

  final class DelegateDocumentRepresentative
  {
    /**
     * Both values may be null: the reference is null when the parameter is absent, and the
     * document is null whenever the reference is blank.
     */
    @Nullable
    private final String delegateDocumentReference;
    @Nullable
    private final ConfluenceDocument delegateConfluenceDocument;

    public DelegateDocumentRepresentative(
        @Nullable final String delegateDocumentReference,
        @Nullable final ConfluenceDocument delegateConfluenceDocument)
    {
      this.delegateDocumentReference = delegateDocumentReference;
      this.delegateConfluenceDocument = delegateConfluenceDocument;
    }

    @Nullable
    public String getDelegateDocumentReference()
    {
      return delegateDocumentReference;
    }

    @Nullable
    public ConfluenceDocument getDelegateConfluenceDocument()
    {
      return delegateConfluenceDocument;
    }

    /**
     * Reports only whether a document object was produced, so a reference that was given but
     * yielded no document counts as no delegate.
     */
    public boolean hasDelegate()
    {
      return delegateConfluenceDocument != null;
    }

    @Nullable
    public Page getPage()
    {
      if (hasDelegate())
      {
        return delegateConfluenceDocument.getPage();
      }

      return null;
    }

    /**
     * Passes getPage() straight through, so without a delegate the title is created from a null
     * page.
     */
    public PageReferenceTitle getPageReference()
    {
      return PageReferenceTitle.create(getPage());
    }

    public void handleReferences(final I18NBean i18n,
        final ConversionContext context,
        final List<String> delegatePropertyNames)
    {
      // Without a delegate nothing is rendered, so callers may call this without checking
      // hasDelegate first.
      if (hasDelegate())
      {
        ReferenceUtils.standardDocumentReferences(i18n, context, getPage());

        final PhantomReferenceHandler phantomReferenceHandler =
            PhantomReferenceHandler.renderDirectPhantomReference(pageManager);
        // The property names are copied into an array, and an empty list passes an empty array.
        phantomReferenceHandler.renderDirectPhantomReference(context,
            getPageReference(), getDelegateConfluenceDocument(),
            delegatePropertyNames.toArray(new String[0]));
      }
    }
  }

  // ********************************* Methods ********************************

  DelegateDocumentRepresentative create(final MacroParameterConfig parameterConfig)
  {
    final String delegateDocumentReference =
        parameterConfig.getParameter("delegate-document", null);

    ConfluenceDocument delegateConfluenceDocument = null;
    // Blank values such as "" or "  " skip the lookup, which leaves the document null and makes
    // hasDelegate() false.
    if (StringUtils.isNotBlank(delegateDocumentReference))
    {
      final ConversionContext conversionContext = parameterConfig.getConversionContext();
      delegateConfluenceDocument =
          creator.createConfluenceDocument(conversionContext, "", delegateDocumentReference);
    }

    return new DelegateDocumentRepresentative(delegateDocumentReference,
        delegateConfluenceDocument);
  }
}
