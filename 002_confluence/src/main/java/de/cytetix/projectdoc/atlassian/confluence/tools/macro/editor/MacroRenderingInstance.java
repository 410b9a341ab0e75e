/*
 * Draws the placeholder image from prepared text and sizes.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.macro.editor;

import java.awt.image.BufferedImage;

import javax.servlet.http.HttpServletRequest;

interface MacroRenderingInstance
{
  BufferedImage createImage(HttpServletRequest request);
}
