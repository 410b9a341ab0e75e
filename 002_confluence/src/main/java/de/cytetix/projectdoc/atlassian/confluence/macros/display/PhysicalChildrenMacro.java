/*
 * Renders an inline, comma-separated list of links to the child pages of the page being rendered,
 * keeping only children that carry projectdoc document properties. licensedExecute first loads the
 * parent page's document, then walks the sorted children, loading each child's document and
 * filtering it by the optional doctype list and by a property matcher resolved against parent and
 * child. Each surviving child is recorded as a reference and handed to LinkCreator, which appends
 * its link to a shared buffer. A matcher with invalid syntax raises ParseException, which is
 * turned into a help-and-error page instead of the list.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.display;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.CopyConversionContextHelper;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesLoadContext;
import de.cytetix.projectdoc.atlassian.confluence.document.Utils;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.PageConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.document.RenderingPropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.expressions.property.PropertyExpressionBuilder;
import de.cytetix.projectdoc.atlassian.confluence.tools.link.LinkCreator;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.tools.phantom.ReferenceUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.LicenseMacro;
import de.cytetix.projectdoc.atlassian.confluence.util.MacroUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.text.ParseException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class PhysicalChildrenMacro extends LicenseMacro
{
  // ********************************* Constants *******************************

  public static final String MACRO_NAME = "projectdoc-physical-children-macro";

  /**
   * Name of the optional parameter holding the match expression that each child document is tested
   * against, with the parent document as context.
   */
  public static final String PARAM_PROPERTY_MATCHER = "property-matcher";

  // ***************************** Instance *****************************

  private final BootstrapManager bootstrapManager;

  private final ProjectdocUser user;

  // **************************** Initialization ****************************

  public PhysicalChildrenMacro(final CoreMacroServices core,
      final BootstrapManager bootstrapManager, final ProjectdocUser user)
  {
    super(core);
    this.bootstrapManager = bootstrapManager;
    this.user = user;
  }

  // ***************************** Rendering ****************************

  @Override
  public BodyType getBodyType()
  {
    return BodyType.NONE;
  }

  @Override
  public OutputType getOutputType()
  {
    return OutputType.INLINE;
  }

  /**
   * Returns an empty string when the rendered entity is not a Page, since only pages have children
   * to list.
   */
  @Override
  public String licensedExecute(final Map<String, String> parameters,
      final String body, final ConversionContext conversionContext)
      throws MacroExecutionException
  {
    try
    {
      final ContentEntityObject entity = conversionContext.getEntity();
      final StringBuilder buffer = new StringBuilder(128);
      if (entity instanceof Page)
      {
        final Page page = (Page) entity;

        final I18NBean i18n = i18nService.createI18n();

        // Runs before any parameter is read, so a subclass that changes the map also affects the
        // property name, doctype filter and matcher below.
        overrideParameters(i18n, body, parameters, conversionContext);

        final String propertyName = AbstractAncestorPropertyMacro
            .calcPropertyName(i18n, parameters);

        final PropertiesLoadContext loadContext = PropertiesLoadContext
            .createWithContext(conversionContext);
        final String doctypeName = i18n
            .getText("projectdoc.doctype.common.doctype");
        final String titleName = i18n.getText("projectdoc.doctype.common.title");

        final LinkCreator linkCreator = new LinkCreator(bootstrapManager,
            creatorService, i18n, propertyName);

        // An empty set means no doctype filtering at all.
        final Set<String> acceptedDoctypes = parseDoctypes(parameters);
        final CopyConversionContextHelper copyConversionContextHelper = CopyConversionContextHelper
            .createFromContext(conversionContext);

        final ConfluenceDocument parentConfluenceDocument = new PageConfluenceDocument(
            page, conversionContext.getSpaceKey());
        final ProjectdocDocument parentProjectdocDocument = storeService
            .getDocumentFor(spaceAdminCenter, parentConfluenceDocument,
                loadContext);
        final ConversionContext parentDocumentConversionContext = copyConversionContextHelper
            .create(parentConfluenceDocument.getPage());
        // Null when the parent page has no projectdoc document; the matcher still receives it as
        // the parent argument.
        final RenderingPropertiesDocument parentDocument = parentProjectdocDocument != null ? RenderingPropertiesDocument
            .create(spaceAdminCenter, i18n, parentConfluenceDocument,
                parentProjectdocDocument, parentDocumentConversionContext,
                creatorService, storeService) : null;

        final String matchSpecification = MacroUtils.getParameter(parameters,
            PARAM_PROPERTY_MATCHER, null);
        PropertyExpressionBuilder matcher = PropertyExpressionBuilder
            .create(matchSpecification);

        for (final Page child : page.getSortedChildren())
        {
          final ConversionContext childDocumentConversionContext = copyConversionContextHelper
              .create(child);
          final ConfluenceDocument childConfluenceDocument = new PageConfluenceDocument(
              child, childDocumentConversionContext.getSpaceKey());
          final ProjectdocDocument childProjectdocDocument = storeService
              .getDocumentFor(spaceAdminCenter, childConfluenceDocument,
                  loadContext);
          // Children without a projectdoc document produce no link and are never seen by the
          // filters.
          if (childProjectdocDocument == null)
          {
            continue;
          }

          final RenderingPropertiesDocument referencedDocument = RenderingPropertiesDocument
              .create(spaceAdminCenter, i18n, childConfluenceDocument,
                  childProjectdocDocument, childDocumentConversionContext,
                  creatorService, storeService);
          if (!acceptedDoctypes.isEmpty())
          {
            final DocumentProperty doctypeProperty = referencedDocument
                .getProperty(doctypeName);
            // A child without a doctype property passes; only a present doctype outside the set
            // excludes it, e.g. doctype=role,topic drops a child whose doctype renders as section.
            if (doctypeProperty != null
                && !acceptedDoctypes.contains(doctypeProperty
                    .getNormalizedRenderedValue()))
            {
              continue;
            }
          }

          // The matcher is reset on both the reject and accept paths so state from resolving one
          // child does not carry over to the next.
          if (!matcher.resolve(parentDocument, referencedDocument))
          {
            matcher.reset();
            continue;
          }
          matcher.reset();

          ReferenceUtils.handleReference(conversionContext, titleName,
              childConfluenceDocument.getSpaceKey(),
              childConfluenceDocument.getDisplayTitle());

          // The separator is appended only when a link was actually written, so children for which
          // addLink returns false leave no stray comma.
          if (linkCreator.addLink(buffer, conversionContext,
              referencedDocument))
          {
            buffer.append(", ");
          }
        }

        // Strips the final two-character separator, e.g. "A, B, " becomes "A, B"; an empty buffer
        // is left as is.
        if (buffer.length() > 0)
        {
          buffer.setLength(buffer.length() - 2);
        }
      }

      return buffer.toString();
    }
    catch (final ParseException e)
    {
      final I18NBean i18n = i18nService.createI18n();
      return MacroUtils
          .renderHelpAndErrorPageNoRef(
              i18n,
              "de.cytetix.atlassian.confluence.cytetix-projectdoc-confluence.projectdoc-physical-children-macro.invalidMatcherSyntax");
    }
  }

  /**
   * Extension hook that does nothing here; changes made to the map are seen by the rest of
   * licensedExecute.
   */
  protected void overrideParameters(final I18NBean i18n, final String body,
      final Map<String, String> parameters,
      final ConversionContext conversionContext)
  {
    // Use it to modify parameter settings depending on i18n, body and context.
  }

  /**
   * Reads the doctype parameter and splits it on commas, e.g. "role,topic" gives two entries; a
   * missing or blank value yields an empty set, which disables the doctype filter.
   */
  private Set<String> parseDoctypes(final Map<String, String> parameters)
  {
    final Set<String> doctypes = new HashSet<String>();
    final String doctypeString = MacroUtils.getParameter(parameters,
        "doctype", null);
    if (StringUtils.isNotBlank(doctypeString))
    {
      doctypes.addAll(Utils.splitByCommaToList(doctypeString));
    }
    return doctypes;
  }
}
