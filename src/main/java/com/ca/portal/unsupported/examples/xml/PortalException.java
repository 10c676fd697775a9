package com.ca.portal.unsupported.examples.xml;

/**
 * Base class of the exceptions thrown when a portal XML request fails.
 *
 */
public class PortalException extends Exception {

   /**
    * Constructs a PortalException with no detail message.
    */
   public PortalException() {
      super();
   }

   /**
    * Constructs a PortalException with the specified detail
    * message.
    *
    * @param s the detail message
    */
   public PortalException(String s) {
      super(s);
   }
}
