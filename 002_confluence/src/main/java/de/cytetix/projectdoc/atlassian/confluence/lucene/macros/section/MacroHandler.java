/*
 * Base callback for section indexing. It reacts only to macros named exactly projectdoc-section
 * that have a non-blank title and a body the empty-check does not treat as empty. For those it
 * hands keyed title, intro and extro values to the subclass.
 */
package de.cytetix.projectdoc.atlassian.confluence.lucene.macros.section;

import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.MacroDefinitionHandler;

import de.cytetix.projectdoc.atlassian.confluence.tools.jsoup.EmptyPageBodyHelper;

import org.apache.commons.lang3.StringUtils;

abstract class MacroHandler implements MacroDefinitionHandler {
  private static final String SECTION_TITLE = "sectionTitle";
  private static final String SECTION_EXTRO = "sectionExtro";
  private static final String SECTION_INTRO = "sectionIntro";

  protected MacroHandler() {}

  public void handle(final MacroDefinition macroDefinition) {
    final String macroName = macroDefinition.getName();
    if ("projectdoc-section".equals(macroName)) {
      final String sectionTitle = macroDefinition.getParameter("title");
      if (StringUtils.isNotBlank(sectionTitle)) {
        // Boolean.parseBoolean yields false for a missing parameter, so both ignore options
        // default to off.
        final boolean ignoreTemplateButtons = Boolean.parseBoolean(macroDefinition.getParameter("ignore-template-buttons"));
        final boolean ignoreElements = Boolean.parseBoolean(macroDefinition.getParameter("ignore-elements"));
        final EmptyPageBodyHelper emptyHelper = EmptyPageBodyHelper.createIgnore(ignoreTemplateButtons, ignoreElements);

        final String body = macroDefinition.getBodyText();
        final boolean empty = emptyHelper.isEmpty(body);

        // Sections with an empty body yield nothing at all, not even their title. For a non-empty
        // section titled 'Scope' with intro text and a blank extro, handleText runs twice: first
        // with sectionTitle, then with sectionIntro.
        if (!empty) {
          handleText(SECTION_TITLE, sectionTitle);

          final String introText = macroDefinition.getParameter("intro-text");
          if (StringUtils.isNotBlank(introText)) {
            handleText(SECTION_INTRO, introText);
          }

          final String extroText = macroDefinition.getParameter("extro-text");
          if (StringUtils.isNotBlank(extroText)) {
            handleText(SECTION_EXTRO, extroText);
          }
        }
      }
    }
  }

  protected abstract void handleText(final String key, String textValue);

  public MacroDefinitionHandler toHandler() {
    return this;
  }
}
