/*
 * Turns one column specification of the form name, name:type or name:type=pattern into a fresh
 * accumulator whose number format comes from the user's settings. The name is everything before
 * the last colon, so a name may itself contain colons. The type picks integer, float or currency
 * summing, and the optional pattern names the format to request from the user.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.calc;

import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.text.NumberFormat;
import java.text.ParseException;

class SpecificationParser
{
   // ****************************** Inner Classes *****************************
   
   // ******************************* Constants ********************************

   // ********************************* Fields *********************************

   private final ProjectdocUser user;
   
   // ****************************** Initializer *******************************

   // ****************************** Inner Classes *****************************
   
   // ****************************** Attributes ********************************
   
   // ****************************** Constructors ******************************

   public SpecificationParser(final ProjectdocUser user)
   {
      this.user = user;
   }
   
   // ****************************** Inquiry ***********************************
   
   CurrentValue parseSpec(final String spec) throws ParseException
   {
      // The last colon is used, so "a:b:f" yields the name "a:b" and the type "f".
      final int lastColonIndex = spec.lastIndexOf(':');
      final CurrentValue currentValue;
      if (lastColonIndex == -1)
      {
         // No colon: the whole spec is the name and the column sums integers with the "integer"
         // format, as for "Count".
         final String name = spec;
         final NumberFormat format = user.getNumberFormat("integer");
         currentValue = new IntegerValue(name, format);
      }
      else if (lastColonIndex + 1 == spec.length())
      {
         // A trailing colon, as in "Count:", behaves like a spec with no type at all.
         final String name = spec.substring(0, lastColonIndex);
         final NumberFormat format = user.getNumberFormat("integer");
         currentValue = new IntegerValue(name, format);
      }
      else
      {
         final String name = spec.substring(0, lastColonIndex);
         final String meta = spec.substring(lastColonIndex + 1);
         // The first equals sign is used, so a pattern may itself contain "=".
         final int equalSignIndex = meta.indexOf('=');
         final String type;
         final String pattern;
         if (equalSignIndex == -1)
         {
            type = meta;
            pattern = null;
         }
         else if (equalSignIndex + 1 == meta.length())
         {
            // "Hours:f=" is treated like "Hours:f" and falls back to the type's default format.
            type = meta.substring(0, equalSignIndex);
            pattern = null;
         }
         else
         {
            type = meta.substring(0, equalSignIndex);
            pattern = meta.substring(equalSignIndex + 1);
         }
         // An empty type, as in "x:=p", reaches create and is rejected there.
         currentValue = create(name, type, pattern);
      }
      return currentValue;
   }
   
   private CurrentValue create(final String name, final String type,
         final String pattern) throws ParseException
   {
      if ("i".equals(type))
      {
         // Unlike the forms without a type, "i" without a pattern hands null to getNumberFormat
         // instead of "integer".
         final NumberFormat format = user.getNumberFormat(pattern);
         return new IntegerValue(name, format);
      }
      else if ("f".equals(type))
      {
         // For example, "Hours:f" asks for "decimal", while "Hours:f=percent" asks for "percent".
         final NumberFormat format = user.getNumberFormat(pattern != null
               ? pattern : "decimal");
         return new FloatValue(name, format);
      }
      else if ("c".equals(type))
      {
         final NumberFormat format = user.getNumberFormat(pattern != null
               ? pattern : "currency");
         return new CurrencyValue(name, format);
      }

      // The error offset is 0 because the spec as a whole is at fault; TableCalculations skips
      // such columns.
      throw new ParseException("Unrecognized type: " + type, 0);
   }

   // ****************************** Command ***********************************

   // *********************** Inner Classes / Interfaces ***********************
}
