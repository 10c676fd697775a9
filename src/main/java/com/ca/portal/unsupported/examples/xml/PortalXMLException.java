package com.ca.portal.unsupported.examples.xml;

/**
 * This exception is thrown when the server reports a failed XML request.
 *
 */
public class PortalXMLException extends PortalException {

   /**
    * Constructs a PortalXMLException with no detail message.
    */
   public PortalXMLException() {
      super();
   }

   /**
    * Constructs a PortalXMLException with the specified detail
    * message.
    */
   public PortalXMLException(String s) {
      super(s);
   }

}
