package de.cytetix.projectdoc.atlassian.confluence.macros.display;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.macro.EditorImagePlaceholder;
import com.atlassian.confluence.macro.ImagePlaceholder;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.search.service.PredefinedSearchBuilder;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.renderer.v2.macro.ResourceAware;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;
import de.cytetix.projectdoc.atlassian.confluence.doctypes.templates.ProjectdocDoctypeService;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.macros.create.CreateButtonTxService;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.PropertyName;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.ProjectdocMacroContext;
import de.cytetix.projectdoc.atlassian.confluence.util.MacroUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Renders a list of labels of a document.
 */
public class TagListMacro extends DefaultTagListMacro
    implements EditorImagePlaceholder, ResourceAware
{
  // ********************************* Fields *********************************

  private static final Logger LOG = LoggerFactory.getLogger(TagListMacro.class);

  /** The name of the macro. */
  public static final String MACRO_NAME = "projectdoc-tag-list-macro";

  /**
   * The key to access the rendering context from the conversion context.
   */
  public static final String KEY_CONTEXT = ContextContainer.class.getName();

  // === Space Property Keys ===

  /**
   * The name of the macro parameter to exclude page labels.
   */
  private static final String PARAM_EXCLUDE_LABELS = "exclude-labels";

  /**
   * The key used to access the property left in a space key/property store.
   */
  public static final PropertyName SP_EXCLUDE_LABELS = new PropertyName(
      "projectdoc.projectdoc-tag-list-macro.param.exclude-labels",
      PARAM_EXCLUDE_LABELS, false, "false");

  // ****************************** Inner Classes *****************************

  /**
   * A container to inject the names from the page labels in the first pass
   * (body pass) to the second pass (render pass).
   */
  private static final class ContextContainer
  {
    // ********************************* Fields *******************************

    /**
     * A map of contexts per document in the current conversion context to
     * support for example includes of documents.
     */
    private final Map<Long, Context> contexts = new HashMap<Long, Context>();

    // ****************************** Initialization **************************

    private ContextContainer()
    {
      // nothing to do.
    }

    // ****************************** Methods *********************************

    /**
     * Sets the context for later access within the same conversion context.
     *
     * @param conversionContext the conversion context holding the property
     *          table data.
     * @param context the context from the first pass.
     */
    private static void setContext(final ConversionContext conversionContext,
        final TagListMacro.Context context)
    {
      // The container is created lazily and stored on the conversion context, so all tag list
      // macros rendered in the same conversion share one map of contexts.
      final ContextContainer contextContainer =
          ensure(conversionContext);

      // Keyed by the document id so that an included document does not overwrite the context of
      // the including page; a second call for the same id replaces the earlier context.
      final long id = context.document.getDocumentId();
      contextContainer.contexts.put(Long.valueOf(id), context);
    }

    /**
     * Removes the context for the current page from the context.
     *
     * @param conversionContext the conversion context of the page.
     * @return the context if one has been set in the first pass using
     *         {@link #setContext(ConversionContext, Context)} before. Otherwise
     *         <code>null</code> is returned.
     */
    @Nullable
    private static Context removeContext(
        final ConversionContext conversionContext)
    {
      // Returns null without creating a container, so a render pass that has no preceding body
      // pass leaves the conversion context untouched.
      final ContextContainer contextContainer =
          (ContextContainer) conversionContext.getProperty(KEY_CONTEXT);
      if (contextContainer != null)
      {
        // Looks up by the entity of the conversion context, which must carry the same id the body
        // pass stored under the document id, or the context is not found.
        final ContentEntityObject entity = conversionContext.getEntity();
        if (entity != null)
        {
          final long id = entity.getId();
          // Removing rather than reading means the gathered names are used once; a second render
          // of the same page within this conversion context gets null.
          return contextContainer.contexts.remove(Long.valueOf(id));
        }
      }

      // Null if no container exists, the entity is null, or no context was stored for this id.
      return null;
    }

    // ****************************** Internal Methods ************************

    /**
     * Ensures that a context for the given conversion context may be set.
     *
     * @param conversionContext the conversion context of the page.
     * @return an container for rendering context that may be extended.
     */
    private static ContextContainer ensure(
        final ConversionContext conversionContext)
    {
      // Reuses an existing container so that contexts stored by earlier macros in the same
      // conversion are kept.
      ContextContainer contextContainer =
          (ContextContainer) conversionContext.getProperty(KEY_CONTEXT);
      if (contextContainer == null)
      {
        contextContainer = new ContextContainer();
        conversionContext.setProperty(KEY_CONTEXT, contextContainer);
      }

      return contextContainer;
    }
  }

  /**
   * The context for later efficient rendering. Used to communicate between body
   * pass and render pass of the macro rendering.
   */
  private static final class Context
  {
    // ********************************* Fields *******************************

    /**
     * The context of the document under the body.
     */
    private final PropertiesDocument document;

    /**
     * The names gathered from the page labels.
     */
    private final List<Name> names;

    // ****************************** Initialization **************************

    /**
     * Creates a new instance with the given document.
     *
     * @param document the document to gather the names from.
     */
    private Context(final PropertiesDocument document)
    {
      this.document = document;
      final ConfluenceDocument confluenceDocument =
          document.getConfluenceDocument();
      // Names are computed eagerly here, so the labels are read once in the body pass and not
      // again in the render pass.
      this.names = calcNames(confluenceDocument);
    }

    // ****************************** Internal Methods ************************

    private List<Name> calcNames(final ConfluenceDocument confluenceDocument)
    {
      // The doctype label is passed to the validity check so that labels matching the document
      // type can be filtered out.
      final String doctypeLabel = document.getDoctype();

      // === Default Document Labels ===

      final Collection<String> labels = confluenceDocument.getLabels();
      if (LOG.isDebugEnabled())
      {
        LOG.debug("Found the following labels: " + labels);
      }
      final List<Name> names = new ArrayList<Name>(labels.size());

      if (LOG.isDebugEnabled())
      {
        LOG.debug("Found {} labels on document {}/{} of {}.", labels.size(),
            confluenceDocument.getId(), confluenceDocument.getDisplayTitle(),
            doctypeLabel);
      }
      for (final String label : labels)
      {
        // Labels with a namespace prefix are dropped, except those in the "global:" namespace,
        // which are the plain labels; the && binds tighter than ||, so a null label is always
        // skipped.
        if (label == null || label.indexOf(':') != -1 && !label.startsWith("global:"))
        {
          LOG.debug(
              "'{}' with namespace is not a valid label on document {}/{}.",
              label, confluenceDocument.getId(),
              confluenceDocument.getDisplayTitle());
          continue;
        }

        // Validation and the duplicate check run on the converted label text, so labels that
        // differ only in prefix collapse into one name.
        final String labelText = MacroUtils.toLabelText(label);
        if (MacroUtils.isValidLabel(doctypeLabel, labelText))
        {
          final Name name = new Name(labelText, "confluence-label");
          // Uses Name equality to keep the list free of duplicates while preserving label order;
          // this is a linear scan per label.
          if (names.contains(name))
          {
            LOG.debug(
                "'{}' is a valid label on document {}/{}, but already present. Skipping duplicate ...",
                labelText, confluenceDocument.getId(),
                confluenceDocument.getDisplayTitle());
          }
          else
          {
            LOG.debug("'{}' is a valid label on document {}/{}.", labelText,
                confluenceDocument.getId(),
                confluenceDocument.getDisplayTitle());
            // Every added name carries the "confluence-label" source marker.
            names.add(name);
          }
        }
        else
        {
          LOG.debug("'{}' is not a valid label on document {}/{}.", labelText,
              confluenceDocument.getId(),
              confluenceDocument.getDisplayTitle());
        }
      }

      return names;
    }

    // ****************************** Accessors *******************************

    /**
     * @return {@code true} if at least one name is present to add to the list.
     */
    private boolean hasNames()
    {
      return !names.isEmpty();
    }

  }

  // ****************************** Initialization ******************************

  /**
   * Creates a new instance of this macro.
   *
   * @param core the core services required to render with this macro.
   * @param user the current user to get separator settings for example.
   * @param bootstrapManager used to load documents.
   * @param labelManager used for autocompletion on labels.
   * @param formatSettingsManager used to get the date format.
   * @param searchManager used to find dashboards and lists.
   * @param predefinedSearchBuilder used to find dashboards and lists.
   * @param doctypeService the service to access doctypes.
   * @param createButtonService the service for create buttons.
   */
  public TagListMacro(final CoreMacroServices core, final ProjectdocUser user,
      final BootstrapManager bootstrapManager, final LabelManager labelManager,
      final FormatSettingsManager formatSettingsManager,
      final SearchManager searchManager,
      final PredefinedSearchBuilder predefinedSearchBuilder,
      final ProjectdocDoctypeService doctypeService,
      final CreateButtonTxService createButtonService)
  {
    super(core, user, bootstrapManager, labelManager, formatSettingsManager,
        searchManager, predefinedSearchBuilder, doctypeService,
        createButtonService);
  }

  // ********************************* Methods ********************************

  // === Abstract Methods ===

  @Override
  protected String getDoctypeParam(final Map<String, String> parameters)
  {
    return super.getDoctypeParam(parameters);
  }

  /**
   * Runs in the first pass; returning false means no page labels are added and no context is
   * stored.
   */
  @Override
  protected boolean hasNames(final ProjectdocMacroContext macroContext,
      final I18NBean i18n)
  {
    // The exclude-labels setting defaults to "false", so page labels are included unless the macro
    // parameter or space property explicitly enables exclusion.
    final boolean excludeLabels =
        macroContext.resolveParameterAsBoolean(SP_EXCLUDE_LABELS);
    if (excludeLabels)
    {
      if (LOG.isDebugEnabled())
      {
        LOG.debug("Tag List Macro is configured via {} to exclude labels.",
            SP_EXCLUDE_LABELS.getName());
      }
      return false;
    }

    if (LOG.isDebugEnabled())
    {
      final SpaceAdminConsole console = macroContext.getConsole();
      LOG.debug(
          "Tag List Macro is adding page labels as names for page {}, since {} is not set to 'true' using this delegate space closure for console {}: {}",
          macroContext.getEntityId(), SP_EXCLUDE_LABELS.getName(),
          console.getClass().getName(), console.calcDelegateSpaces());
    }

    final ConversionContext conversionContext =
        macroContext.getConversionContext();
    final PropertiesDocument document =
        creator.fetchDocument(conversionContext);
    // Without a document there are no labels to gather, so the macro reports no names.
    if (document == null)
    {
      return false;
    }

    final TagListMacro.Context context = new TagListMacro.Context(document);
    final boolean hasNames = context.hasNames();
    // A context is stored only when it has names, so addNames finds null for pages without valid
    // labels and leaves the list as is.
    if (hasNames)
    {
      ContextContainer.setContext(conversionContext, context);
    }
    return hasNames;
  }

  /**
   * Runs in the render pass and consumes the context stored by hasNames for the current entity.
   */
  @Override
  protected void addNames(final Map<String, String> parameters,
      final String body, final ConversionContext conversionContext,
      final List<Name> names)
  {
    if (LOG.isDebugEnabled() && !names.isEmpty())
    {
      LOG.debug("Names already contains: " + names);
    }

    final Context context = ContextContainer.removeContext(conversionContext);
    if (context != null)
    {
      if (!context.names.isEmpty())
      {
        for (final Name name : context.names)
        {
          // Skips labels already present among names supplied by other means, so the merged list
          // holds each name once.
          if (!names.contains(name))
          {
            names.add(name);
          }
        }
      }

      // Sorting happens only when a context was found; otherwise the incoming order of names is
      // kept.
      Collections.sort(names);
    }

    if (LOG.isDebugEnabled())
    {
      // The entity may be null, in which case null is logged as the id.
      final ContentEntityObject entity = conversionContext.getEntity();
      LOG.debug("Found tags in {}: {}",
          entity != null ? entity.getIdAsString() : null, names);
    }
  }

  // ********************** Implementation of Confluence Interfaces ***********

  // === Macro ===

  @Override
  public Macro.OutputType getOutputType()
  {
    return Macro.OutputType.INLINE;
  }

  // === ResourceAware ===

  @Override
  public String getResourcePath()
  {
    return "";
  }

  @Override
  public void setResourcePath(final String s)
  {
    // Ignore.
  }

  // === EditorImagePlaceholder ===

  public ImagePlaceholder getImagePlaceholder(final Map<String, String> params,
      final ConversionContext context)
  {
    String text = params.get("names");
    boolean isDefault = false;
    // An empty or missing names parameter shows the localized macro label and marks the
    // placeholder as default.
    if (StringUtils.isEmpty(text))
    {
      isDefault = true;
      final I18NBean i18n = user.createI18n();
      text = i18n.getText(
          "de.cytetix.atlassian.confluence.cytetix-projectdoc-confluence.projectdoc-tag-list-macro.label");
    }

    final String doctype = params.get("doctype");

    return calculateImagePlaceholder(text, isDefault, doctype, context,
        MACRO_NAME);
  }

  // ******************************* Abstract Methods ***************************

  @Override
  protected String getMacroName()
  {
    return MACRO_NAME;
  }
}
