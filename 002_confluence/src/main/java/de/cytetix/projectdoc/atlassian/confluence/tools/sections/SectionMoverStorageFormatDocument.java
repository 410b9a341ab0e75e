/*
 * Rewrites the heading levels and visibility of projectdoc macros inside a macro definition
 * document, shifting levels by a fixed corrector. update explodes the document into the macro
 * itself and its nested macros and passes each one to updateSingle, which picks the treatment by
 * macro name. Sections are hidden when the transclusion checker rejects them. Known
 * transclusion-like macros get their visibility and level adjusted, and content markers get only
 * their visibility adjusted. A level comes from the macro parameter, or from the intra-page
 * navigator when no number is given, and the result is written back as a parameter.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.sections;

import de.cytetix.projectdoc.atlassian.confluence.tools.pagenav.IntraPageNavigator;
import de.cytetix.projectdoc.atlassian.confluence.tools.pagenav.MacroDesc;
import de.cytetix.projectdoc.atlassian.confluence.tools.pagenav.MacroLocator;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.ProjectdocMacroContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.match.TranscludedContentAcceptanceChecker;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.match.TransclusionContext;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SectionMoverStorageFormatDocument {
    private static final Logger LOG = LoggerFactory.getLogger(SectionMoverStorageFormatDocument.class);

    private final class MacroHandler {
        private static final int HTML_MAX_HEADING_LEVEL = 6;

        private final String macroName;

        private MacroHandler(final String macroName) {
            this.macroName = macroName;
        }


        private void updateLevel(final MacroDefinitionEntity macroDefinition) {
            // projectdoc-section keeps its level in "level" and defaults to "*" when that
            // parameter is absent, which forces a lookup through the navigator. The other listed
            // macros use the target heading level parameter with no default. Any other name is
            // logged and left unchanged.
            switch (macroName) {
                case "projectdoc-section": {
                    updateLevel(macroDefinition, "level", "*");
                    break;
                }
                case "projectdoc-transclusion-macro":
                case "projectdoc-transclusion-ref-macro":
                case "projectdoc-section-compiler-by-reference-macro":
                case "projectdoc-aspect-sections-macro":
                case "projectdoc-transclude-documents-macro":
                case "projectdoc-index-card-macro": {
                    updateLevel(macroDefinition, LevelBaseCalculator.PARAM_TARGET_HEADING_LEVEL, null);
                    break;
                }
                default: {
                    if (LOG.isWarnEnabled()) {
                        LOG.warn("Cannot handle macro '{}'. Skipping ...", macroName);
                    }
                }
            }
        }

        private void updateLevel(final MacroDefinitionEntity macroDefinition, final String parameterName,
                final String defaultLevelString) {
            // Macros nested in a steps macro keep their level.
            final MacroLocator locator = fromMacroDefinitionDocument(macroDefinition);
            // When such a parent is found, the method returns before any parameter is read or
            // written.
            if (locator != null) {
                final boolean hasStepsMacroAsParent = navigator.hasParent(locator, "projectdoc-steps-macro");
                if (hasStepsMacroAsParent) {
                    return;
                }
            }

            final String levelString = getParameter(macroDefinition, parameterName, defaultLevelString);
            final String macroName = macroDefinition.getName();
            // A blank level skips the macro, except for projectdoc-transclude-documents-macro,
            // which is always adjusted and takes its base level from the navigator when no number
            // is set.
            if (!"projectdoc-transclude-documents-macro".equals(macroName) && StringUtils.isBlank(levelString)) {
                return;
            }

            final int level = calcLevel(macroDefinition, levelString);
            // The shifted level is capped at 6, the deepest HTML heading. For example, level 3
            // with corrector 2 becomes 5, and level 5 with corrector 3 becomes 6.
            final int newLevel = Math.min(level + levelCorrector, HTML_MAX_HEADING_LEVEL);

            if (LOG.isDebugEnabled()) {
                LOG.debug("Section '" + macroDefinition.getParameter("title") + "' has new level '" + newLevel
                        + "' due to corrector '" + levelCorrector + "' and level string '" + levelString + "'.");
            }
            macroDefinition.setParameter(parameterName, String.valueOf(newLevel));
        }

    }

    // --- members --------------------------------------------------------------

    private final ProjectdocMacroContext macroContext;
    private final IntraPageNavigator navigator;
    private final TranscludedContentAcceptanceChecker transclusionHelper;
    /**
     * Number of levels added to each adjusted macro's level before the cap is applied.
     */
    private final int levelCorrector;

    // --- construction ---------------------------------------------------------

    SectionMoverStorageFormatDocument(final ProjectdocMacroContext macroContext, final IntraPageNavigator navigator,
            final TransclusionContext context, final int levelCorrector,
            final TranscludedSectionLevelSupport transcludedLevelManager) {
        this.macroContext = macroContext;
        this.navigator = navigator;
        this.transclusionHelper = new TranscludedContentAcceptanceChecker(context);
        this.levelCorrector = levelCorrector;
    }

    // --- business ---------------------------------------------------------

    public MacroDefinitionDocument update(final MacroDefinitionDocument macroDefinition) {
        final List<MacroDefinitionEntity> macroDefinitions = macroDefinition.explode();
        for (final MacroDefinitionEntity single : macroDefinitions) {
            updateSingle(single);
        }
        // The same document is returned, now carrying the edited parameters, because every
        // exploded entity wraps an element of its tree.
        return macroDefinition;
    }

    /**
     * The returned entity is the same instance; changes are made in place on the underlying
     * element.
     */
    private MacroDefinitionEntity updateSingle(final MacroDefinitionEntity macroDefinition) {
        final String macroName = macroDefinition.getName();
        final MacroHandler handler = new MacroHandler(macroName);

        if ("projectdoc-section".equals(macroName)) {
            // A section rejected by the transclusion checker is hidden, and its level is not
            // changed.
            if (transclusionHelper.notExplicitlyRejected(macroDefinition)) {
                handleVisibility(macroDefinition);
                handler.updateLevel(macroDefinition);
            } else {
                macroDefinition.setParameter("hide", "true");
            }
        } else if ("projectdoc-transclusion-macro".equals(macroName)
                || "projectdoc-transclusion-ref-macro".equals(macroName)
                || "projectdoc-aspect-sections-macro".equals(macroName)
                || "projectdoc-section-compiler-by-reference-macro".equals(macroName)
                || "projectdoc-transclude-documents-macro".equals(macroName)
                || "projectdoc-index-card-macro".equals(macroName)) {
            handleVisibility(macroDefinition);
            handler.updateLevel(macroDefinition);
        } else if ("projectdoc-content-marker".equals(macroName)) {
            handleVisibility(macroDefinition);
        }

        return macroDefinition;
    }

    private void handleVisibility(final MacroDefinitionEntity macroDefinition) {
        // The force-show parameter can only turn visibility on. When it is false or missing, any
        // existing hide parameter stays as it is.
        final boolean showAll = macroContext.getParameterAsBoolean("force-show", false);
        if (showAll) {
            macroDefinition.setParameter("hide", "false");
        }
    }

    private static String getParameter(final MacroDefinitionEntity macroDefinition, final String parameterName,
            final String defaultLevelString) {
        final String value = macroDefinition.getParameter(parameterName);
        return value != null ? value : defaultLevelString;
    }

    private int calcLevel(final MacroDefinitionEntity macroDefinition, final String levelString) {
        // Non-numeric values such as "*" fall through to the navigator, and if it finds no valid
        // description of the macro, level 1 is used. For example, a section with no level
        // parameter resolves its "*" default this way.
        if (StringUtils.isNotBlank(levelString)) {
            try {
                return Integer.parseInt(levelString);
            } catch (final NumberFormatException e) {
                // ignore and use default
            }
        }

        final MacroLocator locator = fromMacroDefinitionDocument(macroDefinition);
        final MacroDesc macroDesc = navigator.getMacroDescBy(locator);
        final int level = macroDesc.isValid() ? macroDesc.getMacroLevel().getLevel() : 1;
        return level;
    }

    private MacroLocator fromMacroDefinitionDocument(final MacroDefinitionEntity macroDefinition) {
        return MacroLocator.from(macroDefinition.getName(), macroDefinition.getId(), null);
    }


}
