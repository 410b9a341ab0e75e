/*
 * Base for query macros that list documents. It adds a SpaceKeysHelper to the query services set
 * up by AbstractQueryMacro, fixes the macro shape to no body and block output, and leaves the
 * macro name to subclasses.
 */
package de.cytetix.projectdoc.atlassian.confluence.query;

import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.search.service.PredefinedSearchBuilder;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.setup.BootstrapManager;

import de.cytetix.projectdoc.atlassian.confluence.doctypes.templates.ProjectdocDoctypeService;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.tools.space.SpaceKeysHelper;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

/**
 * Collection macros that support collecting information about documents.
 *
 */
public abstract class AbstractDocumentListMacro extends AbstractQueryMacro
{
  // ********************************* Fields *********************************

  // --- construction --------------------------------------------------------

  protected final SpaceKeysHelper spaceKeyHelper;

  // ******************************* Constructors *****************************

  protected AbstractDocumentListMacro(final CoreMacroServices core,
      final BootstrapManager bootstrapManager, final ProjectdocUser user,
      final LabelManager labelManager,
      final FormatSettingsManager formatSettingsManager,
      final SearchManager searchManager,
      final PredefinedSearchBuilder predefinedSearchBuilder,
      final ProjectdocDoctypeService doctypeService)
  {
    // The superclass takes the user and the bootstrap manager in the opposite order from this
    // constructor, so any change to these arguments has to keep that mapping.
    super(core, user, bootstrapManager, formatSettingsManager,
        searchManager, predefinedSearchBuilder, doctypeService);
    // spaceAdminCenter and spaceManager are inherited fields filled by the superclass constructor
    // chain, so the helper can only be built after super returns.
    this.spaceKeyHelper =
        new SpaceKeysHelper(spaceAdminCenter, spaceManager, labelManager);
  }

  // ********************************* Methods ********************************

  @Override
  public Macro.BodyType getBodyType()
  {
    return Macro.BodyType.NONE;
  }

  @Override
  public Macro.OutputType getOutputType()
  {
    // Block output makes the macro render as its own block rather than inline within text.
    return Macro.OutputType.BLOCK;
  }

  // ******************************* Getter ***********************************

  protected abstract String getMacroName();
}
