package com.ca.portal.unsupported.examples.xml;

/**
 * This exception is thrown when the server determines that a session
 * has expired or is invalid.
 *
 */
public class PortalAuthException extends PortalException {

   /**
    * Constructs a PortalAuthException with no detail message.
    */
   public PortalAuthException() {
      super();
   }

   /**
    * Constructs a PortalAuthException with the specified detail
    * message.
    *
    * @param s the detail message
    */
   public PortalAuthException(String s) {
      super(s);
   }

}
