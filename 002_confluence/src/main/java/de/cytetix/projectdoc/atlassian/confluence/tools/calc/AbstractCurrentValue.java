/*
 * Shared base for the column accumulators: it keeps the column name that TableCalculations uses as
 * its map key and the NumberFormat that each subclass uses both to parse incoming cell text and to
 * render its total.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.calc;

import java.text.NumberFormat;

public abstract class AbstractCurrentValue implements CurrentValue
{
   // ********************************* Fields *********************************

   // ****************************** Initializer *******************************

   // ****************************** Inner Classes *****************************
   
   // ****************************** Attributes ********************************

   private final String name;
   /**
    * Protected so subclasses parse and format with the same instance, which keeps input and output
    * on the same locale conventions.
    */
   protected final NumberFormat format;
   
   // ****************************** Constructors ******************************

   protected AbstractCurrentValue(final String name, final NumberFormat format)
   {
      this.name = name;
      this.format = format;
   }
   
   // ****************************** Inquiry ***********************************

   @Override
   public String getName()
   {
      return name;
   }

   // ****************************** Command ***********************************
   
   // *********************** Inner Classes / Interfaces ***********************
}
