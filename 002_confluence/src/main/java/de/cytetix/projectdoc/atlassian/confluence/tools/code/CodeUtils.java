/*
 * Maps file name extensions to the language display names used for code rendering, through a fixed
 * unmodifiable table built once at class load; isTextFormat treats any extension with an entry as
 * text.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.code;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

public final class CodeUtils
{
  /**
   * Lookups are case-sensitive: "C" and "c" both have entries, but "JAVA" or "Py" find nothing.
   * The empty string maps to "Plain Text", so a name without an extension counts as text when the
   * caller passes an empty extension.
   */
  private static final Map<String, String> EXTENSION_TO_LANGUAGE_MAPPING;

  static
  {
    final Map<String, String> map = new HashMap<String, String>();
    map.put("as", "ActionScript");
    map.put("scpt", "AppleScript");
    map.put("scptd", "AppleScript");
    map.put("applescript", "AppleScript");
    map.put("sh", "Bash");
    map.put("bash", "Bash");
    map.put("cs", "C#");
    map.put("C", "C++");
    map.put("cxx", "C++");
    map.put("c", "C++");
    map.put("cpp", "C++");
    map.put("c++", "C++");
    map.put("css", "CSS");
    map.put("cfc", "ColdFusion");
    map.put("cfm", "ColdFusion");
    map.put("pas", "Delphi");
    map.put("diff", "Diff");
    map.put("erl", "Erlang");
    map.put("groovy", "Groovy");
    map.put("gvy", "Groovy");
    map.put("gy", "Groovy");
    map.put("gsh", "Groovy");
    map.put("xml", "HTML and XML");
    map.put("html", "HTML and XML");
    map.put("java", "Java");
    map.put("javafx", "Java FX");
    map.put("jfx", "Java FX");
    map.put("js", "JavaScript");
    map.put("php", "PHP");
    map.put("php3", "PHP");
    map.put("php4", "PHP");
    map.put("php5", "PHP");
    map.put("php7", "PHP");
    map.put("phps", "PHP");
    map.put("php-s", "PHP");
    map.put("pl", "Perl");
    map.put("pm", "Perl");
    map.put("xs", "Perl");
    map.put("properties", "Plain Text");
    map.put("txt", "Plain Text");
    map.put("", "Plain Text");
    map.put("ps1", "PowerShell");
    map.put("py", "Python");
    map.put("pyw", "Python");
    map.put("rb", "Ruby");
    map.put("sql", "SQL");
    map.put("sass", "Sass");
    map.put("scss", "Sass");
    map.put("scala", "Scala");
    map.put("sc", "Scala");
    map.put("vb", "Visual Basic");

    EXTENSION_TO_LANGUAGE_MAPPING = Collections.unmodifiableMap(map);
  }

  private CodeUtils()
  {
    // prevent instantiation.
  }

  /**
   * Returns null for unknown extensions and for a null argument, since the backing HashMap accepts
   * null keys and has none stored.
   */
  @Nullable
  public static String getCodeNameFromExtension(
      final String filenameExtension)
  {
    return EXTENSION_TO_LANGUAGE_MAPPING.get(filenameExtension);
  }

  /**
   * True for every mapped extension, including source languages such as "java", not only
   * plain-text formats.
   */
  public static boolean isTextFormat(final String filenameExtension)
  {
    return getCodeNameFromExtension(filenameExtension) != null;
  }
}
