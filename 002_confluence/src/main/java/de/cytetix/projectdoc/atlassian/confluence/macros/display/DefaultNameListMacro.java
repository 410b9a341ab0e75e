/*
 * Sets the name-list hooks of AbstractNameListMacro to contribute nothing: hasNames reports false
 * and addNames leaves the list as it was. Subclasses override both hooks when they have names to
 * supply, as DefaultTagListMacro does with page labels.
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
import de.cytetix.projectdoc.atlassian.confluence.macros.create.CreateButtonTxService;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.ProjectdocMacroContext;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.List;
import java.util.Map;

/**
 * Abstract name list macro that does not add any names.
 */
public abstract class DefaultNameListMacro extends AbstractNameListMacro {
  // --- initialization -------------------------------------------------------

  public DefaultNameListMacro(final CoreMacroServices core,
      final ProjectdocUser user, final BootstrapManager bootstrapManager,
      final LabelManager labelManager, FormatSettingsManager formatSettingsManager,
      final SearchManager searchManager,
      final PredefinedSearchBuilder predefinedSearchBuilder,
      final ProjectdocDoctypeService doctypeService, 
      final CreateButtonTxService createButtonService) {
    // Passes every service straight to AbstractNameListMacro; this class keeps no state of its
    // own.
    super(core, user, bootstrapManager, labelManager, formatSettingsManager,
        searchManager, predefinedSearchBuilder, doctypeService, createButtonService);
  }

  // --- business -------------------------------------------------------------

  @Override
  protected boolean hasNames(final ProjectdocMacroContext macroContext,
      final I18NBean i18n) {
    // Always false whatever the context or bundle, so a subclass that does not override this
    // method never reports any names.
    return false;
  }

  /**
   * Leaves the passed list untouched: whatever the caller placed in it remains, and nothing is
   * added.
   */
  @Override
  protected void addNames(final Map<String, String> parameters,
      final String body, final ConversionContext conversionContext,
      final List<Name> names) {
    // adds no names.
  }
}
