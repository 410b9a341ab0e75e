package de.cytetix.projectdoc.atlassian.confluence.tools.calc;

import java.text.NumberFormat;
import java.text.ParseException;

/**
 * Running sum of currency values kept as a long number of cents; parsed amounts are rounded to
 * whole cents.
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
      final long longValue = Math.round(parsedValue.doubleValue() * 100);
      currentCentValue += longValue;
   }

   @Override
   public String toString()
   {
      // The cent total is formatted in whole units, so 1234 shows as the currency format renders
      // 12.34.
      return format.format(currentCentValue / 100.0);
   }
   
   // *********************** Inner Classes / Interfaces ***********************
}
