/*
 * Output contract: SpaceListMacro calls renderHead once, then render for each sorted space, then
 * renderFoot.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.space;

import com.atlassian.confluence.spaces.Space;

interface SpaceListRenderer
{
    // ****************************** Methods **********************************

    void renderHead();

    void render(Space space);

    void renderFoot();

}
