/*
 * Lists the labels of the current document as names, for a macro whose doctype defaults to tag.
 * hasNames fetches the document and builds a Context that filters its labels. Only if some labels
 * remain does it store that Context in the ConversionContext under KEY_CONTEXT. addNames later
 * removes the Context, appends its names and sorts the list, so the two hooks must run in that
 * order on the same conversion context. An addNames call without a stored Context adds nothing and
 * does not sort.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.display;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.search.service.PredefinedSearchBuilder;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.doctypes.templates.ProjectdocDoctypeService;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.macros.create.CreateButtonTxService;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.ProjectdocMacroContext;
import de.cytetix.projectdoc.atlassian.confluence.util.MacroUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The default tag list macro.
 */
public class DefaultTagListMacro extends DefaultNameListMacro {
  // --- constants ------------------------------------------------------------

  /**
   * The name of the macro.
   */
  public static final String MACRO_NAME = "projectdoc-tag-list-macro";

  /**
   * Key under which hasNames stores the Context and addNames removes it; it is taken from the
   * nested class's fully qualified name.
   */
  public static final String KEY_CONTEXT = Context.class.getName();

  // --- initialization -------------------------------------------------------

  public DefaultTagListMacro(final CoreMacroServices core,
      final ProjectdocUser user, final BootstrapManager bootstrapManager,
      final LabelManager labelManager,
      final FormatSettingsManager formatSettingsManager,
      final SearchManager searchManager,
      final PredefinedSearchBuilder predefinedSearchBuilder,
      final ProjectdocDoctypeService doctypeService,
      final CreateButtonTxService createButtonService) {
    super(core, user, bootstrapManager, labelManager, formatSettingsManager,
        searchManager, predefinedSearchBuilder, doctypeService, createButtonService);
  }

  /**
   * Holds one document's filtered labels, computed once in the constructor so that hasNames and
   * addNames share the same list.
   */
  private static final class Context {

    // --- members ------------------------------------------------------------

    private final I18NBean i18n;
    private final PropertiesDocument document;
    private final List<Name> names;

    // --- constructors -------------------------------------------------------

    private Context(final I18NBean i18n, final PropertiesDocument document) {
      this.document = document;
      this.i18n = i18n;

      final ConfluenceDocument confluenceDocument =
          document.getConfluenceDocument();
      // document must be assigned before calcNames runs, because calcNames reads the doctype from
      // that field.
      names = calcNames(confluenceDocument);
    }

    // --- business -----------------------------------------------------------

    private List<Name> calcNames(final ConfluenceDocument confluenceDocument) {
      final String doctypeLabel = document.getDoctype();
      final Collection<String> labels = confluenceDocument.getLabels();
      // Sized to the full label count as an upper bound; filtering may leave fewer entries.
      final List<Name> names = new ArrayList<Name>(labels.size());

      for (final String label : labels) {
        // Each label is converted with toLabelText, and the converted text, not the raw label, is
        // both checked against the doctype label and stored with type confluence-label.
        final String labelText = MacroUtils.toLabelText(label);
        if (MacroUtils.isValidLabel(doctypeLabel, labelText)) {
          names.add(new Name(labelText, "confluence-label"));
        }
      }

      return names;
    }

    private boolean hasNames() {
      return !names.isEmpty();
    }

  }

  // --- business -------------------------------------------------------------

  /**
   * {@inheritDoc} <p> Defaults to the doctype {@code tag} if no doctype is
   * specified.
   * </p>
   */
  @Override
  protected String getDoctypeParam(final Map<String, String> parameters) {
    final String doctype = super.getDoctypeParam(parameters);
    return doctype != null ? doctype : "tag";
  }

  @Override
  protected boolean hasNames(final ProjectdocMacroContext macroContext,
      final I18NBean i18n) {
    final ConversionContext conversionContext =
        macroContext.getConversionContext();
    final PropertiesDocument document =
        creator.fetchDocument(conversionContext);
    // A page without a properties document yields no names and stores nothing in the context.
    if (document == null) {
      return false;
    }

    final Context context = new Context(i18n, document);
    final boolean hasNames = context.hasNames();

    // Only non-empty results are stored, so when there were no labels to show, addNames finds no
    // Context and adds nothing.
    if (hasNames) {
      conversionContext.setProperty(KEY_CONTEXT, context);
    }

    return hasNames;
  }

  @Override
  protected void addNames(final Map<String, String> parameters,
      final String body, final ConversionContext conversionContext,
      final List<Name> names) {
    // removeProperty both reads and clears the entry, so the Context is used once; a second
    // addNames in the same conversion finds nothing.
    final Context context = (Context) conversionContext.removeProperty(KEY_CONTEXT);
    if (context != null) {
      if (!context.names.isEmpty()) {
        names.addAll(context.names);
      }

      // Sorting covers the whole list, including entries the caller added earlier, and relies on
      // Name's natural ordering.
      Collections.sort(names);
    }
  }

  @Override
  protected String getMacroName() {
    return MACRO_NAME;
  }
}
