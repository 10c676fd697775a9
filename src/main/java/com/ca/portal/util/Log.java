package com.ca.portal.util;

/**
 * Reports errors of the portal XML examples on stderr.
 */
public class Log {

   /**
    * Prints the throwable and its stack trace on stderr.
    *
    * @param t the throwable to report
    */
   public static void log(Throwable t) {
      t.printStackTrace();
   }
}
