/*
 * Works out the heading level at which the first heading in a macro's output should start. The
 * constructor reads the target heading level and the render-document-name-as-heading flag from the
 * macro parameters once. calcLevelBase then either parses the configured level as a fixed number
 * or, when no number is usable, asks the JSoup-based intra-page navigator for a level relative to
 * the macro's place on the page.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.sections;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;

import de.cytetix.projectdoc.atlassian.confluence.tools.pagenav.IntraPageNavigator;
import de.cytetix.projectdoc.atlassian.confluence.tools.pagenav.JSoupIntraPageNavigator;
import de.cytetix.projectdoc.atlassian.confluence.tools.pagenav.MacroDesc;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.MacroParameterContext;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility to calculate the target level of the first heading in a macro.
 *
 */
public class LevelBaseCalculator {
    /**
     * These are the parameter keys read from the macro. SectionMoverStorageFormatDocument writes
     * its adjusted levels to the same target heading level key.
     */
    public static final String PARAM_TARGET_HEADING_LEVEL = "taget-heading-level";
    public static final String RENDER_DOCUMENT_NAME_AS_HEADING =
            "render-document-name-as-heading";

    private static final Logger LOG = LoggerFactory
            .getLogger(LevelBaseCalculator.class);


    // --- members --------------------------------------------------------------

    private final MacroParameterContext macroContext;

    /**
     * The parameter configuring the base level.
     */
    private final String targetHeadingLevel;

    private final boolean renderDocNameAsHeading;


    // --- constructors ---------------------------------------------------------

    public LevelBaseCalculator(final MacroParameterContext macroContext) {
        this.macroContext = macroContext;
        targetHeadingLevel = macroContext.getParameter(
                PARAM_TARGET_HEADING_LEVEL, null);
        renderDocNameAsHeading = macroContext.getParameterAsBoolean(
                RENDER_DOCUMENT_NAME_AS_HEADING, false);
    }

    /**
     * A blank value or "0" counts as not specified. "*" and non-numeric text count as specified,
     * although calcLevelBase falls back to the relative level for them.
     */
    public boolean isTargetHeadingLevelSpecified() {
        return StringUtils.isNotBlank(targetHeadingLevel)
                && !"0".equals(targetHeadingLevel);
    }

    public boolean isRenderDocNameAsHeading() {
        return renderDocNameAsHeading;
    }

    public ConversionContext getConversionContext() {
        return macroContext.getConversionContext();
    }

    public MacroDesc.MacroLevel calcLevelBase() {
        MacroDesc.MacroLevel base;
        // Blank values and "*" both mean relative placement. For example, "3" gives a fixed level
        // 3, while "abc" logs a warning and also takes the relative path. A value of "0" parses to
        // a fixed level 0 here.
        if (!StringUtils.isBlank(targetHeadingLevel)
                && !"*".equals(targetHeadingLevel)) {
            try {
                final int baseInt = Integer.parseInt(targetHeadingLevel);
                base = new MacroDesc.MacroLevel(baseInt, true);
            } catch (final NumberFormatException e) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn(
                            "Cannot parse target heading level '{}'. Calculating relative level ...",
                            targetHeadingLevel);
                }

                base = calcLevel();
            }
        } else {
            base = calcLevel();
        }
        return base;
    }

    private MacroDesc.MacroLevel calcLevel() {
        final ConversionContext context = macroContext.getConversionContext();
        // The navigator is fetched from the conversion context, so the relative level depends on
        // the page being rendered.
        final IntraPageNavigator navigator =
                JSoupIntraPageNavigator.fetchFrom(context);
        final MacroDesc.MacroLevel base = navigator.calcLevel(context);

        if (LOG.isDebugEnabled()) {
            LOG.debug("JSoup-based navigator calculates base '" + base
                    + "' for section '"
                    + macroContext.getParameter("title", "n/a"));
        }

        return base;
    }

    @Override
    public String toString() {
        return "targetHeadingLevel=" + targetHeadingLevel
                + ", renderDocNameAsHeading=" + renderDocNameAsHeading;
    }
}
