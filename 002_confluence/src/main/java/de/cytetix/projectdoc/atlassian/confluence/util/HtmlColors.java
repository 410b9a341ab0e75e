/*
 * Defines a fixed palette of named, opaque java.awt.Color constants that callers read and never
 * change. Each value is created once, when the interface is initialized, and the same instance is
 * shared by every caller. As interface fields they are public, static and final whether or not the
 * modifiers are written, so a class can write HtmlColors.NAME or implement the interface and use
 * the bare names. Every constant uses the single-int Color constructor, which reads the low 24
 * bits as red, green and blue and sets alpha to 255. The interface declares no methods, so there
 * is no call order to respect.
 */
package de.cytetix.projectdoc.atlassian.confluence.util;

import java.awt.Color;

/**
 * Adding a constant here makes it visible in every class that implements the interface, so a new
 * name can clash with a field already declared in such a class.
 */
public interface HtmlColors {
  /**
   * Worked example of how each value is read: 0xF0F8FF splits into red 0xF0 (240), green 0xF8
   * (248) and blue 0xFF (255), with alpha 255.
   */
  public static final Color ALICEBLUE = new Color(0xF0F8FF);

  public static final Color ANTIQUEWHITE = new Color(0xFAEBD7);

  /**
   * Has the same RGB value as CYAN but is a separate object, so compare colors with equals, which
   * compares the packed value, rather than with ==.
   */
  public static final Color AQUA = new Color(0x00FFFF);

  public static final Color AQUAMARINE = new Color(0x7FFFD4);

  public static final Color AZURE = new Color(0xF0FFFF);

  public static final Color BEIGE = new Color(0xF5F5DC);

  public static final Color BISQUE = new Color(0xFFE4C4);

  /**
   * The uppercase 0X prefix used from here on is the same Java hex literal as 0x, so the mixed
   * spelling does not change any value.
   */
  public static final Color BLACK = new Color(0X000000);

  public static final Color BLANCHEDALMOND = new Color(0XFFEBCD);

  /**
   * Only the low byte is set, so this gives red 0, green 0 and blue 255.
   */
  public static final Color BLUE = new Color(0x0000FF);

  public static final Color BLUEVIOLET = new Color(0x8A2BE2);

  public static final Color BROWN = new Color(0XA52A2A);

  public static final Color BURLYWOOD = new Color(0XDEB887);

  public static final Color CADETBLUE = new Color(0X5F9EA0);

  public static final Color CHARTREUSE = new Color(0X7FFF00);

  public static final Color CHOCOLATE = new Color(0XD2691E);

  public static final Color CORAL = new Color(0XFF7F50);

  public static final Color CORNFLOWERBLUE = new Color(0X6495ED);

  public static final Color CORNSILK = new Color(0XFFF8DC);

  public static final Color CRIMSON = new Color(0XDC143C);

  /**
   * Equal to AQUA under equals, because both wrap 0x00FFFF.
   */
  public static final Color CYAN = new Color(0X00FFFF);

  /**
   * From here on, some names put an underscore after a DARK_ or LIGHT_ prefix, while others such
   * as DEEPPINK or MEDIUMBLUE join the words, so search for both forms when looking a color up.
   */
  public static final Color DARK_BLUE = new Color(0X00008B);

  public static final Color DARK_CYAN = new Color(0X008B8B);

  public static final Color DARK_GOLDENROD = new Color(0XB8860B);

  /**
   * The constant stands exactly as declared; its components are 0xA9 (169) each, which is higher
   * than the 0x80 (128) used by GRAY.
   */
  public static final Color DARK_GRAY = new Color(0XA9A9A9);

  public static final Color DARK_GREEN = new Color(0X006400);

  public static final Color DARK_KHAKI = new Color(0XBDB76B);

  public static final Color DARK_MAGENTA = new Color(0X8B008B);

  public static final Color DARK_OLIVEGREEN = new Color(0X556B2F);

  public static final Color DARK_ORANGE = new Color(0XFF8C00);

  public static final Color DARK_ORCHID = new Color(0X9932CC);

  public static final Color DARK_RED = new Color(0X8B0000);

  public static final Color DARK_SALMON = new Color(0XE9967A);

  public static final Color DARK_SEAGREEN = new Color(0X8FBC8F);

  public static final Color DARK_SLATEBLUE = new Color(0X483D8B);

  public static final Color DARK_SLATEGRAY = new Color(0X2F4F4F);

  public static final Color DARK_TURQUOISE = new Color(0X00CED1);

  public static final Color DARK_VIOLET = new Color(0X9400D3);

  public static final Color DEEPPINK = new Color(0XFF1493);

  public static final Color DEEPSKYBLUE = new Color(0X00BFFF);

  public static final Color DIMGRAY = new Color(0X696969);

  public static final Color DODGERBLUE = new Color(0X1E90FF);

  public static final Color FIREBRICK = new Color(0XB22222);

  public static final Color FLORALWHITE = new Color(0XFFFAF0);

  public static final Color FORESTGREEN = new Color(0X228B22);

  /**
   * Has the same RGB value as MAGENTA, so the two are equal under equals but are not the same
   * object.
   */
  public static final Color FUCHSIA = new Color(0XFF00FF);

  public static final Color GAINSBORO = new Color(0XDCDCDC);

  public static final Color GHOSTWHITE = new Color(0XF8F8FF);

  public static final Color GOLD = new Color(0XFFD700);

  public static final Color GOLDENROD = new Color(0XDAA520);

  public static final Color GRAY = new Color(0X808080);

  public static final Color GREEN = new Color(0X008000);

  public static final Color GREENYELLOW = new Color(0XADFF2F);

  public static final Color HONEYDEW = new Color(0XF0FFF0);

  public static final Color HOTPINK = new Color(0XFF69B4);

  public static final Color INDIANRED = new Color(0XCD5C5C);

  public static final Color INDIGO = new Color(0X4B0082);

  public static final Color IVORY = new Color(0XFFFFF0);

  public static final Color KHAKI = new Color(0XF0E68C);

  public static final Color LAVENDER = new Color(0XE6E6FA);

  public static final Color LAVENDERBLUSH = new Color(0XFFF0F5);

  public static final Color LAWNGREEN = new Color(0X7CFC00);

  public static final Color LEMONCHIFFON = new Color(0XFFFACD);

  public static final Color LIGHT_BLUE = new Color(0XADD8E6);

  public static final Color LIGHT_CORAL = new Color(0XF08080);

  public static final Color LIGHT_CYAN = new Color(0XE0FFFF);

  public static final Color LIGHT_GOLDENRODYELLOW = new Color(0XFAFAD2);

  public static final Color LIGHT_GREEN = new Color(0X90EE90);

  /**
   * Spelled GREY, unlike GRAY, DIMGRAY and the SLATEGRAY variants, so a lookup by name must use
   * this exact spelling.
   */
  public static final Color LIGHT_GREY = new Color(0XD3D3D3);

  public static final Color LIGHT_PINK = new Color(0XFFB6C1);

  public static final Color LIGHT_SALMON = new Color(0XFFA07A);

  public static final Color LIGHT_SEAGREEN = new Color(0X20B2AA);

  public static final Color LIGHT_SKYBLUE = new Color(0X87CEFA);

  public static final Color LIGHT_SLATEGRAY = new Color(0X778899);

  public static final Color LIGHT_STEELBLUE = new Color(0XB0C4DE);

  public static final Color LIGHT_YELLOW = new Color(0XFFFFE0);

  public static final Color LIME = new Color(0X00FF00);

  public static final Color LIMEGREEN = new Color(0X32CD32);

  public static final Color LINEN = new Color(0XFAF0E6);

  /**
   * Equal to FUCHSIA under equals, because both wrap 0xFF00FF.
   */
  public static final Color MAGENTA = new Color(0XFF00FF);

  public static final Color MAROON = new Color(0X800000);

  public static final Color MEDIUMAQUAMARINE = new Color(0X66CDAA);

  public static final Color MEDIUMBLUE = new Color(0X0000CD);

  public static final Color MEDIUMORCHID = new Color(0XBA55D3);

  public static final Color MEDIUMPURPLE = new Color(0X9370DB);

  public static final Color MEDIUMSEAGREEN = new Color(0X3CB371);

  public static final Color MEDIUMSLATEBLUE = new Color(0X7B68EE);

  public static final Color MEDIUMSPRINGGREEN = new Color(0X00FA9A);

  public static final Color MEDIUMTURQUOISE = new Color(0X48D1CC);

  public static final Color MEDIUMVIOLETRED = new Color(0XC71585);

  public static final Color MIDNIGHTBLUE = new Color(0X191970);

  public static final Color MINTCREAM = new Color(0XF5FFFA);

  public static final Color MISTYROSE = new Color(0XFFE4E1);

  public static final Color MOCCASIN = new Color(0XFFE4B5);

  public static final Color NAVAJOWHITE = new Color(0XFFDEAD);

  public static final Color NAVY = new Color(0X000080);

  public static final Color OLDLACE = new Color(0XFDF5E6);

  public static final Color OLIVE = new Color(0X808000);

  public static final Color OLIVEDRAB = new Color(0X6B8E23);

  public static final Color ORANGE = new Color(0XFFA500);

  public static final Color ORANGERED = new Color(0XFF4500);

  public static final Color ORCHID = new Color(0XDA70D6);

  public static final Color PALEGOLDENROD = new Color(0XEEE8AA);

  public static final Color PALEGREEN = new Color(0X98FB98);

  public static final Color PALETURQUOISE = new Color(0XAFEEEE);

  public static final Color PALEVIOLETRED = new Color(0XDB7093);

  public static final Color PAPAYAWHIP = new Color(0XFFEFD5);

  public static final Color PEACHPUFF = new Color(0XFFDAB9);

  public static final Color PERU = new Color(0XCD853F);

  public static final Color PINK = new Color(0XFFC0CB);

  public static final Color PLUM = new Color(0XDDA0DD);

  public static final Color POWDERBLUE = new Color(0XB0E0E6);

  public static final Color PURPLE = new Color(0X800080);

  /**
   * Only the top byte of the 24 bits is set, giving red 255, green 0 and blue 0.
   */
  public static final Color RED = new Color(0XFF0000);

  public static final Color ROSYBROWN = new Color(0XBC8F8F);

  public static final Color ROYALBLUE = new Color(0X4169E1);

  public static final Color SADDLEBROWN = new Color(0X8B4513);

  public static final Color SALMON = new Color(0XFA8072);

  public static final Color SANDYBROWN = new Color(0XF4A460);

  public static final Color SEAGREEN = new Color(0X2E8B57);

  public static final Color SEASHELL = new Color(0XFFF5EE);

  public static final Color SIENNA = new Color(0XA0522D);

  public static final Color SILVER = new Color(0XC0C0C0);

  public static final Color SKYBLUE = new Color(0X87CEEB);

  public static final Color SLATEBLUE = new Color(0X6A5ACD);

  public static final Color SLATEGRAY = new Color(0X708090);

  public static final Color SNOW = new Color(0XFFFAFA);

  public static final Color SPRINGGREEN = new Color(0X00FF7F);

  public static final Color STEELBLUE = new Color(0X4682B4);

  public static final Color TAN = new Color(0XD2B48C);

  public static final Color TEAL = new Color(0X008080);

  public static final Color THISTLE = new Color(0XD8BFD8);

  public static final Color TOMATO = new Color(0XFF6347);

  public static final Color TURQUOISE = new Color(0X40E0D0);

  public static final Color VIOLET = new Color(0XEE82EE);

  public static final Color WHEAT = new Color(0XF5DEB3);

  /**
   * All three components are 0xFF (255), the largest value one byte allows.
   */
  public static final Color WHITE = new Color(0XFFFFFF);

  public static final Color WHITESMOKE = new Color(0XF5F5F5);

  public static final Color YELLOW = new Color(0XFFFF00);

  /**
   * Last constant; the fields are grouped roughly in alphabetical order, and new entries belong in
   * their alphabetical place to keep lookups easy.
   */
  public static final Color YELLOWGREEN = new Color(0X9ACD32);
}
