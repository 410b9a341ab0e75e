/*
 * A running total for one table column: apply adds one cell's text to the total, getName gives the
 * column key, and toString renders the current total.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.calc;

import java.text.ParseException;

public interface CurrentValue
{
   // ****************************** Inner Classes *****************************
   
   // ******************************* Constants ********************************

   // ********************************* Fields *********************************

   // ****************************** Initializer *******************************
   
   // ****************************** Inquiry ***********************************

   public String getName();
   
   // ****************************** Command ***********************************

   void apply(final String value) throws ParseException;
   
   /**
    * Redeclared so the contract states that toString yields the formatted total, which callers
    * display.
    */
   @Override
   public String toString();
   
   // *********************** Inner Classes / Interfaces ***********************
}
