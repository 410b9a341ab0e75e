/*
 * Inline name-list macro that builds on DefaultNameListMacro and can add the name of the parent
 * page when that parent passes the doctype check of ParentPropertyOfSameDoctypeMacro. hasNames
 * reports whether add-parent-name is set, and addNames then runs a
 * ParentPropertyOfSameDoctypeMacro on a copied parameter map and a derived context, appending its
 * non-blank output as a Name. The class also supplies the editor image placeholder, which falls
 * back to a localized default label when no names parameter is given, and an empty, ignored
 * resource path.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.display;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.macro.EditorImagePlaceholder;
import com.atlassian.confluence.macro.ImagePlaceholder;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.search.service.PredefinedSearchBuilder;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.renderer.v2.macro.ResourceAware;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.CopyConversionContextHelper;
import de.cytetix.projectdoc.atlassian.confluence.doctypes.templates.ProjectdocDoctypeService;
import de.cytetix.projectdoc.atlassian.confluence.macros.create.CreateButtonTxService;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.ProjectdocMacroContext;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Macro to display a list of names separated by a comma.
 */
public class NameListMacro extends DefaultNameListMacro
    implements
      EditorImagePlaceholder,
      ResourceAware {
  // ********************************** Constants *****************************

  private static final Logger LOG = LoggerFactory.getLogger(NameListMacro.class);

  /**
   * The name of this macro.
   */
  public static final String MACRO_NAME = "projectdoc-name-list";

  /**
   * Renders the name of the parent whose document type matches the document
   * type of the current document.
   */
  private static final String PARAM_ADD_PARENT_NAME = "add-parent-name";

  // ********************************** Fields ********************************

  private final CoreMacroServices core;

  // ********************************** Initialization ************************

  public NameListMacro(final CoreMacroServices core, final ProjectdocUser user,
      final BootstrapManager bootstrapManager,
      final LabelManager labelManager,
      final FormatSettingsManager formatSettingsManager,
      final SearchManager searchManager,
      final PredefinedSearchBuilder predefinedSearchBuilder,
      final ProjectdocDoctypeService doctypeService,
      final CreateButtonTxService createButtonService) {
    // The parent receives the services in the same order they were passed here.
    super(core, user, bootstrapManager, labelManager, formatSettingsManager,
        searchManager, predefinedSearchBuilder, doctypeService,
        createButtonService);
    // Core is kept so that addNames can construct the nested ParentPropertyOfSameDoctypeMacro.
    this.core = core;
  }

  // ********************************* DefaultListMacro ***********************

  @Override
  protected boolean hasNames(final ProjectdocMacroContext macroContext,
      final I18NBean i18n) {
    // When add-parent-name is absent, this is false, meaning the macro contributes no extra names
    // of its own.
    final boolean appendParentName = macroContext
        .getParameterAsBoolean(PARAM_ADD_PARENT_NAME, false);
    // This result mirrors the same flag that addNames checks before it does any work.
    return appendParentName;
  }

  /**
   * Appends at most one Name, the parent's name, to the list it is given. Nothing is added when
   * the flag is off, when the nested macro yields a blank result, or when it fails.
   */
  @Override
  protected void addNames(final Map<String, String> parameters,
      final String body,
      final ConversionContext conversionContext,
      final List<AbstractNameListMacro.Name> names) {
    // Reads the same flag as hasNames, but here from the raw parameter map with a string default.
    final boolean appendParentName = getParameterAsBoolean(parameters,
        PARAM_ADD_PARENT_NAME, Boolean.toString(false));
    // With the flag off, the names list is left untouched.
    if (appendParentName) {
      // A new nested macro instance is created for each call and shares this macro's user and
      // bootstrap manager.
      final ParentPropertyOfSameDoctypeMacro macro =
          new ParentPropertyOfSameDoctypeMacro(core, user, bootstrapManager);
      // Only MacroExecutionException is caught; any other exception propagates to the caller.
      try {
        // The nested macro runs on a context created from the current one, not on the current
        // context itself.
        final ConversionContext copyConversionContext =
            CopyConversionContextHelper.createFromContext(conversionContext)
                .create();
        // The HashMap copy keeps the puts below, and any writes made by the nested macro, out of
        // the caller's parameter map.
        final Map<String, String> copyParameters = new HashMap<String, String>(
            parameters);
        // This is null when no doctype is given, in which case the parent-doctype entry is set to
        // null.
        final String doctypes = getParameter(parameters,
            "doctype", null);
        // Restricts the parent doctype check to the doctypes this list was asked for.
        copyParameters.put(
            ParentPropertyOfSameDoctypeMacro.PARAM_PARENT_DOCTYPE, doctypes);
        // Requests the parent's name without a link.
        copyParameters.put(
            "add-link",
            Boolean.toString(false));
        // Forces exclude-self to true, whatever the caller passed.
        copyParameters.put(
            "exclude-self",
            Boolean.toString(true));
        // The result is the rendered parent name, or the nested macro's fallback value when the
        // checks fail.
        final String nameLabel = macro.execute(copyParameters, body,
            copyConversionContext);
        // Null, empty or whitespace-only output is discarded, so no blank name enters the list.
        if (StringUtils.isNotBlank(nameLabel)) {
          // Wraps the rendered label as a name entry.
          final AbstractNameListMacro.Name name =
              new AbstractNameListMacro.Name(nameLabel);
          // The name is appended after any names already in the list.
          names.add(name);
        }
      } catch (final MacroExecutionException e) {
        // Failure is logged and swallowed, so the list still renders, just without the parent
        // name.
        if (LOG.isWarnEnabled()) {
          // Only the exception message is logged, not the stack trace.
          LOG.warn("Cannot calculate the name of the parent: {}", e.getMessage());
        }
      }
    }
  }

  // ********************************* XhtmlMacro *****************************

  /**
   * {@inheritDoc}
   */
  @Override
  public Macro.OutputType getOutputType() {
    // Output is inline, so the names can appear within text.
    return Macro.OutputType.INLINE;
  }

  // ********************************* ResourceAware **************************

  /**
   * {@inheritDoc}
   */
  public String getResourcePath() {
    // An empty resource path is returned, and setResourcePath discards whatever value it is given.
    return "";
  }

  /**
   * {@inheritDoc}
   */
  public void setResourcePath(final String resourcePath) {
    // ignore
  }

  // ********************************* EditorImagePlaceholder *****************

  /**
   * {@inheritDoc}
   */
  public ImagePlaceholder getImagePlaceholder(
      final Map<String, String> params,
      final ConversionContext context) {
    // The placeholder shows the names parameter when it is present.
    String text = params.get("names");
    // Records whether the text is the generic label rather than user-supplied names.
    boolean isDefault = false;
    // isEmpty, unlike isBlank, lets whitespace-only names through as the placeholder text.
    if (StringUtils.isEmpty(text)) {
      // Marks the text as the default label.
      isDefault = true;
      // The i18n bean follows the current user's language.
      final I18NBean i18n = user.createI18n();
      // The message key is built from a fixed prefix, MACRO_NAME and ".label".
      final String defaultText = i18n.getText(
          "de.cytetix.atlassian.confluence.cytetix-projectdoc-confluence."
              + MACRO_NAME + ".label");
      // The localized label replaces the missing text.
      text = defaultText;
    }

    // The doctype may be null when the parameter is absent; it is passed on as is.
    final String doctype = params.get("doctype");
    // Passes the text, the default flag and the doctype to the inherited placeholder builder.
    return calculateImagePlaceholder(text, isDefault, doctype, context,
        MACRO_NAME);
  }

  // ********************************* AbstractProjectdocMacro ************************

  @Override
  protected String getMacroName() {
    // Returns the shared MACRO_NAME constant, which is also used for the placeholder's label key.
    return MACRO_NAME;
  }
}
