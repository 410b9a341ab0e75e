/*
 * Wraps the top-level macro element of a parsed storage-format fragment. Reading, writing and
 * exploding parameters are handed to a MacroDefinitionElement around the same JSoup element, so
 * changes made through either view show up in that element. toXmlString then turns the changed
 * element back into markup.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.sections;

import de.cytetix.projectdoc.atlassian.confluence.util.CdataWorkaround;

import java.util.List;

import org.jsoup.nodes.Element;

public class MacroDefinitionDocument implements MacroDefinitionEntity {
    private final Element macroAsElement;
    private final MacroDefinitionElement macro;

    public MacroDefinitionDocument(final Element macro) {
        this.macroAsElement = macro;
        this.macro = new MacroDefinitionElement(macro);
    }

    public Element getMacroElement() {
        return macroAsElement;
    }


    @Override
    public String getName() {
        return macro.getName();
    }

    @Override
    public String getId() {
        return macro.getId();
    }

    @Override
    public String getParameter(final String parameterName) {
        return macro.getParameter(parameterName);
    }

    @Override
    public void setParameter(final String parameterName, final String parameterValue) {
        macro.setParameter(parameterName, parameterValue);
    }

    public String toXmlString() {
        // The outer HTML goes through CdataWorkaround.decodeFragment before it is returned as the
        // XML string.
        final String html = macroAsElement.outerHtml();
        final String unescaped = decode(html);
        return unescaped;
    }

    private String decode(final String fragment) {
        return CdataWorkaround.decodeFragment(fragment);
    }


    public void showTopLevelSectionTitle(final String value) {
        setParameter("show-title", value);
    }

    public boolean isShowTopLevelSectionTitle() {
        // Only the exact text "false" hides the title; a missing parameter, "False" or any other
        // value keeps it shown.
        final String stringValue = getParameter("show-title");
        return !"false".equals(stringValue);
    }

    @Override
    public List<MacroDefinitionEntity> explode() {
        return macro.explode();
    }
}
