package de.cytetix.projectdoc.atlassian.confluence.doctypes.templates;

import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.confluence.plugins.createcontent.impl.ContentBlueprint;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.plugin.ModuleCompleteKey;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Every method runs inside an Active Objects transaction.
 */
@Transactional
public interface ProjectdocDoctypeService
{
    /**
     * Null when no doctype has that name.
     */
    @Nullable
    ProjectdocDoctype getDoctype(String name);

    List<ProjectdocDoctype> getDoctypes();

    List<DoctypeProperty> getDoctypeProperties(String name);

    /**
     * Returns a list of all doctypes besides doctypes generating a homepage.
     * Doctypes generating a homepage have the postfix '-home'.
     *
     * @return a list of all doctypes that do not generate a homepage.
     */
    List<ProjectdocDoctype> getDoctypesNoHomepages();

    void refreshCache();

    void refresh(ModuleCompleteKey moduleKey, Space space);

    void addDoctypesFromPlugin(String pluginKey);

    /**
     * Null when no blueprint is found for the key in that space.
     */
    @Nullable
    ContentBlueprint fetchContentBlueprint(ModuleCompleteKey key, Space space);

    String cleanName(String name, String pluginKey);

    String adjustName(String name, String pluginKey);
}
