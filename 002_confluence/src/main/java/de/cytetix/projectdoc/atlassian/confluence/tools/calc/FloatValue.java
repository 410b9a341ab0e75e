/*
 * Sums cell values as doubles and renders the sum with the given format, so fractional parts of
 * each cell are kept in the total.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.calc;

import java.text.NumberFormat;
import java.text.ParseException;

class FloatValue extends AbstractCurrentValue
{
   // ********************************* Fields *********************************

   private double currentValue;
   
   // ****************************** Initializer *******************************

   // ****************************** Inner Classes *****************************
   
   // ****************************** Attributes ********************************
   
   // ****************************** Constructors ******************************

   FloatValue(final String name, final NumberFormat format)
   {
      super(name, format);
   }
   
   // ****************************** Inquiry ***********************************

   public double getCurrentValue()
   {
      return currentValue;
   }
   
   // ****************************** Command ***********************************

   @Override
   public void apply(final String value) throws ParseException
   {
      // NumberFormat.parse reads from the start of the text and throws ParseException only if
      // nothing there reads as a number; trailing text is ignored.
      final Number parsedValue = format.parse(value);
      // A whole number that parses as a Long is widened here, so for example "2.5" then "1.25"
      // gives 3.75 under a format with a dot as decimal separator.
      final double longValue = parsedValue.doubleValue();
      currentValue += longValue;
   }

   @Override
   public String toString()
   {
      // Output precision and grouping follow the format, not the stored double.
      return format.format(currentValue);
   }
   
   // *********************** Inner Classes / Interfaces ***********************
}
