/*
 * Finds the page that the surrounding page view is showing, rather than the content a macro is
 * rendering, by reading the page helper that the view action stores on the current servlet
 * request. The helper keeps no state, so each call reads the request afresh.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.menu;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.themes.PageHelper;
import com.opensymphony.webwork.ServletActionContext;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;

/**
 * Helper to access the theme context.
 */
public class PageContextHelper {
    // --Constants------------------------------------------------------------

    private static final String THEME_PAGE_HELPER_KEY =
            "view.page.action.helper";

    // --Methods--------------------------------------------------------------

    /**
     * @return the primary page displayed in the theme context.
     */
    @Nullable public AbstractPage getPrimaryPage() {
        // Outside a WebWork request there is no request, so null is returned instead of failing.
        final HttpServletRequest request = ServletActionContext.getRequest();
        if (null != request) {
            final Object helper = request.getAttribute(THEME_PAGE_HELPER_KEY);
            if (helper instanceof PageHelper) {
                final PageHelper pageHelper = (PageHelper) helper;
                final AbstractPage page = pageHelper.getPage();
                return page;
            }
        }

        return null;
    }
}
