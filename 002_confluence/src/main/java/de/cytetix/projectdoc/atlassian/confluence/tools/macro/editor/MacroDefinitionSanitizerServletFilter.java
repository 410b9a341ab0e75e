/*
 * Cleans the definition request parameter before the request reaches later filters and servlets. A
 * blank or missing value passes the request through untouched. Otherwise
 * MacroParameterUtils.sanitizeMacro produces a replacement value, and a wrapper returns it in
 * place of the original while every other parameter comes from the wrapped request. If sanitizing
 * throws, the error is logged and the original request continues down the chain.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.macro.editor;

import de.cytetix.projectdoc.atlassian.confluence.tools.http.HttpUtils;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.MacroParameterUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestWrapper;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MacroDefinitionSanitizerServletFilter implements Filter {

  // ********************************* Fields *********************************

  /** The logger. */
  private static final Logger LOG = LoggerFactory
      .getLogger(MacroDefinitionSanitizerServletFilter.class);

  /**
   * Name of the one parameter this filter replaces.
   */
  private final static String REQP_DEFINITION = "definition";

  // ****************************** Initializer *******************************

  // ****************************** Constructors ******************************

  // ****************************** Instance Methods **************************

  // ********************************* Methods ********************************

  @Override
  public void init(FilterConfig filterConfig) throws ServletException {
  }

  @Override
  public void doFilter(ServletRequest request, ServletResponse response,
      FilterChain chain) throws IOException, ServletException {
    final String definition = request.getParameter(REQP_DEFINITION);

    // isBlank also treats values made only of whitespace as blank, so those skip sanitizing.
    final ServletRequest sanitizedRequest = StringUtils.isBlank(definition)
        ? request : sanitize(request, definition);

    // Called once on each path, with either the wrapper or the original request.
    chain.doFilter(sanitizedRequest, response);
  }

  private ServletRequest sanitize(final ServletRequest request,
      final String definition) {
    try {
      // The request's character encoding, as resolved by HttpUtils.getCharsetWithUtf8Default, is
      // passed along with the raw value.
      final String sanitizedDefinition = MacroParameterUtils
          .sanitizeMacro(HttpUtils.getCharsetWithUtf8Default(request), definition);
      return createRequestWrapper(request, sanitizedDefinition);
    } catch (Exception e) {
      if (LOG.isErrorEnabled()) {
        LOG.error(
            "Cannot wrap request in filter to sanitize the macro definition found as request parameter definition. Skipping ...",
            e);
      }
      // Returning the original request means downstream code then sees the raw definition value.
      return request;
    }
  }

  private ServletRequestWrapper createRequestWrapper(ServletRequest req,
      final String sanitizedDefinition) {
    // Wrapping as HttpServletRequestWrapper keeps the HttpServletRequest type, so later code that
    // casts the request still works. Other requests get a plain wrapper with the same three
    // overrides.
    if (req instanceof HttpServletRequest) {
      return new HttpServletRequestWrapper(
          (HttpServletRequest) req) {
        public String getParameter(String name) {
          if (!REQP_DEFINITION.equals(name)) {
            return super.getParameter(name);
          }

          return sanitizedDefinition;
        }

        public Map<String, String[]> getParameterMap() {
          // The parent map is copied before the replacement is put, so the wrapped request's own
          // map stays unchanged.
          final Map<String, String[]> copy = new HashMap<String, String[]>(
              super.getParameterMap());
          copy.put(REQP_DEFINITION, new String[] { sanitizedDefinition });
          return copy;
        }

        @Override
        public String[] getParameterValues(String name) {
          if (!REQP_DEFINITION.equals(name)) {
            return super.getParameterValues(name);
          }

          // Always a single-element array, even if the original request sent the parameter several
          // times.
          return new String[] { sanitizedDefinition };
        }
      };
    }

    return new ServletRequestWrapper(req) {
        public String getParameter(String name) {
          if (!REQP_DEFINITION.equals(name)) {
            return super.getParameter(name);
          }

          return sanitizedDefinition;
        }

        public Map<String, String[]> getParameterMap() {
          final Map<String, String[]> copy = new HashMap<String, String[]>(
              super.getParameterMap());
          copy.put(REQP_DEFINITION, new String[] { sanitizedDefinition });
          return copy;
        }

        @Override
        public String[] getParameterValues(String name) {
          if (!REQP_DEFINITION.equals(name)) {
            return super.getParameterValues(name);
          }

          return new String[] { sanitizedDefinition };
        }
      };
  }

  @Override
  public void destroy() {
  }

}
