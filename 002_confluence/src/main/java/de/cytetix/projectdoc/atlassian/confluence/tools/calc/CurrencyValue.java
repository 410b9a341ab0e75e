package de.cytetix.projectdoc.atlassian.confluence.tools.calc;

import java.text.NumberFormat;
import java.text.ParseException;

/**
 * Running sum of currency values kept as a long; fractional parts of parsed amounts are truncated
 * by longValue.
 */
class CurrencyValue extends AbstractCurrentValue
{
   // ********************************* Fields *********************************

   private long currentCentValue;
   
   // ****************************** Initializer *******************************

   // ****************************** Inner Classes *****************************
   
   // ****************************** Attributes ********************************
   
   // ****************************** Constructors ******************************

   CurrencyValue(final String name, final NumberFormat format)
   {
      super(name, format);
   }
   
   // ****************************** Inquiry ***********************************

   public long getCurrentValueInCents()
   {
      return currentCentValue;
   }
   
   // ****************************** Command ***********************************

   @Override
   public void apply(final String value) throws ParseException
   {
      // NumberFormat.parse reads only a leading number and throws ParseException if none is found,
      // leaving the total unchanged.
      final Number parsedValue = format.parse(value);
      final long longValue = parsedValue.longValue();
      currentCentValue += longValue;
   }

   @Override
   public String toString()
   {
      // The long total is formatted as is, so 1234 shows as the currency format renders 1234, not
      // 12.34.
      return format.format(currentCentValue);
   }
   
   // *********************** Inner Classes / Interfaces ***********************
}
