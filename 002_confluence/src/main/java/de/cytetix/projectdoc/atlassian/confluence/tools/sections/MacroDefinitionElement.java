/*
 * Reads and edits a Confluence storage-format macro held as a JSoup element. The macro name and id
 * come from the ac:name and ac:macro-id attributes. Parameters are ac:parameter children matched
 * by their ac:name attribute. explode collects the macro elements at and under this one, so
 * callers can update each in turn.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.sections;

import de.cytetix.projectdoc.atlassian.confluence.tools.jsoup.JSoupUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MacroDefinitionElement implements MacroDefinitionEntity {
    private static final Logger LOG = LoggerFactory.getLogger(MacroDefinitionElement.class);

    private final Element macro;

    public MacroDefinitionElement(final Element macro) {
        this.macro = macro;
    }


    @Override
    public String getName() {
        return macro.attr("ac:name");
    }

    @Override
    public String getId() {
        final String id = macro.attr("ac:macro-id");
        if (StringUtils.isBlank(id) && LOG.isDebugEnabled()) {
            LOG.debug("Cannot find attribute 'ac:macro-id' in  macro: {}", macro.outerHtml());
        }
        return id;
    }

    @Override
    public String getParameter(final String parameterName) {
        final Elements parameters = getMacroParameters();

        // The first parameter with a matching name wins and its text is returned; null means there
        // is no such parameter. parameterName must not be null, since equals is called on it.
        for (final Element parameter : parameters) {
            final String name = parameter.attr("ac:name");
            if (parameterName.equals(name)) {
                return parameter.text();
            }
        }

        return null;
    }

    private Elements getMacroParameters() {
        final Elements parameters = JSoupUtils.getChildElementsByTag(macro, "ac:parameter");
        return parameters;
    }

    @Override
    public void setParameter(final String parameterName, final String parameterValue) {
        final Elements parameters = getMacroParameters();

        for (final Element parameter : parameters) {
            final String name = parameter.attr("ac:name");
            if (parameterName.equals(name)) {
                parameter.text(parameterValue);
                return;
            }
        }

        // When no parameter matches, a new one is inserted as the first child of the macro rather
        // than added at the end.
        final Element newParameter = macro.prependElement("ac:parameter");
        newParameter.attr("ac:name", parameterName);
        newParameter.text(parameterValue);
    }

    @Override
    public List<MacroDefinitionEntity> explode() {
        // JSoup's getElementsByTag includes this element itself when its tag matches, as well as
        // every nested match, in document order. The list therefore holds the macro and any
        // structured macros inside it.
        final Elements macroElements = macro.getElementsByTag("ac:structured-macro");
        final List<MacroDefinitionEntity> macros = new ArrayList<>(macroElements.size());
        for (final Element macroElement : macroElements) {
            macros.add(new MacroDefinitionElement(macroElement));
        }
        return macros;
    }



}
