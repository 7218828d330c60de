package com.calnerix.parivar;

/**
 * Holds two parallel arrays: the option keys and the option labels shown on the UI.
 */
public final class EntRadioKeyValue {
   /**** Array of Keys ****/
   static String[] key = {};

   /**** Array of values ****/
   static String[] value = {};
}
