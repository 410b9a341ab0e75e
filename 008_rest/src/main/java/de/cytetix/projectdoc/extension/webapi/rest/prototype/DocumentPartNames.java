/*
 * Resolves document part names from i18n keys, preferring a name registered with put over the
 * localized text, so overrides must be registered before getName is called.
 */
package de.cytetix.projectdoc.extension.webapi.rest.prototype;

import com.atlassian.confluence.util.i18n.I18NBean;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public class DocumentPartNames
{
    private final I18NBean i18n;
    
    private final Map<String, String> nameMapping = new HashMap<>();

    private DocumentPartNames(I18NBean i18n)
    {
        this.i18n = i18n;
    }

    public static DocumentPartNames create(I18NBean i18n)
    {
        return new DocumentPartNames(i18n);
    }

    public void put(String i18nKey, String name)
    {
        nameMapping.put(i18nKey, name);
    }

    @Nullable
    public String getName(String i18nKey)
    {
        String name = nameMapping.get(i18nKey);
        // A blank override (null, empty or whitespace only) counts as absent, and the I18NBean
        // text for the key is used instead.
        if (StringUtils.isBlank(name))
        {
            name = i18n.getText(i18nKey);
        }
        return name;
    }
}
