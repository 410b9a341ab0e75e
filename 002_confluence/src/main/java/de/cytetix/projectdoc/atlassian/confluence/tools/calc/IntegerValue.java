/*
 * Sums cell values as a long and renders the total with the given format; any fractional part of a
 * parsed value is dropped before it is added.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.calc;

import java.text.NumberFormat;
import java.text.ParseException;

class IntegerValue extends AbstractCurrentValue
{
   // ********************************* Fields *********************************

   private long currentValue;
   
   // ****************************** Initializer *******************************

   // ****************************** Inner Classes *****************************
   
   // ****************************** Attributes ********************************
   
   // ****************************** Constructors ******************************

   IntegerValue(final String name, final NumberFormat format)
   {
      super(name, format);
   }
   
   // ****************************** Inquiry ***********************************

   public long getCurrentValue()
   {
      return currentValue;
   }
   
   // ****************************** Command ***********************************

   @Override
   public void apply(final String value) throws ParseException
   {
      final Number parsedValue = format.parse(value);
      // longValue truncates toward zero, so if the format yields 2.9 the total grows by 2, and
      // -2.9 adds -2.
      final long longValue = parsedValue.longValue();
      // Plain long addition, so a sum past Long.MAX_VALUE wraps to a negative total.
      currentValue += longValue;
   }

   @Override
   public String toString()
   {
      return format.format(currentValue);
   }
   
   // *********************** Inner Classes / Interfaces ***********************
}
