package com.ca.portal.unsupported.examples.xml;

import com.ca.portal.util.Log;

import java.io.StringReader;
import java.util.HashMap;

import org.xml.sax.InputSource;
import org.xml.sax.Parser;
import org.xml.sax.helpers.ParserFactory;

/** 
 * This class provides methods to facilitate
 * the manipulation of user-based information for the CA SiteMinder
 * XML API.
 * <p>
 * This class is instantiated with the Access System server information such as the 
 * host/port/user/password. You can use its methods to query and edit
 * user information.
 */
public class XMLManager {

   private PortalXMLConnection connection = null;
   private String host = null;
   private String protocol = null;
   private String port = null;
   private String username = null; 
   private String password = null;
   //determines whether debug information is output to stderr
   private boolean debug = false;
   private HashMap results = null;
   private String resultsQuery = null;

   /** 
    * The name of a SAX parser class.
    */
   public static final String PARSER_IMPL = "org.apache.xerces.parsers.SAXParser";

   /**
    * Main contructor which initializes variables within this class.
    * <p>
    * @param protocol the protocol used to reach the server
    * @param host the Access System server name or UNIX
    *          host name
    * @param port port number where the Access System server
    *          is installed
    * @param username user name or UNIX user
    * @param password appropriate user password
    * @param debug whether debug information is output to stderr
    */
   public XMLManager(String protocol, String host, String port,
         String username, String password, boolean debug) {
            this.protocol = protocol;
      this.host = host;
      this.port = port;
      this.username = username;
      this.password = password;
      this.debug = debug;
      this.connection = new PortalXMLConnection(protocol, host, port);
      this.connection.setDebug(debug);

   }

   /**
    * Modifies the specified attributes of an existing user.
    *
    * @changeuser ObjectKey of the user to change
    * @attributes a string containing attribute name pairs
    *           that define the changes you want to make
    */
   public boolean changeUser(String changeuser, String attributes)
         throws Exception {
      StringBuffer userattributes = new StringBuffer();
      String p = "";
      String response = "";

      userattributes.append("ObjectKey=\"".concat(escapeXml(String.valueOf(changeuser))).concat("\" "));
      userattributes.append(attributes);
      p = PortalXML.editUserQuery(protocol, host, port, username, password,
            userattributes.toString());
      try {
         response = connection.executeXML(p);
      }
      catch (Exception e) {
         Log.log(e);
         return false;
      }

      return parseStatus(response);
   }

   /**
    * Obtains all user attributes from a section entry with the
    * user's <code>Username</code> attribute value.
    *
    * @searchuser user name to query
    */
   public HashMap getUserByName(String searchuser) throws PortalException {
      String q = PortalXML.getUserByNameQuery(protocol, host, port, username, password, searchuser);
      return getUser(q);
   }

   /**
    * Obtains all user attributes from a section entry with the
    * user's <code>ObjectKey</code> attribute value.
    *
    * @objectkey unique session entry for the user to query
    */
   public HashMap getUserByObjectKey(String objectkey) throws PortalException {
      String q = PortalXML.getUserByObjectKeyQuery(protocol, host, port, username, password, objectkey);
      return getUser(q);
   }

   /**
    * Obtains all user attributes from a section entry with the key of a known
    * SMSESSION.
    *
    * @session AuthN session ticket
    */
   public HashMap getSessionUser(String session) throws PortalException {
      String q = PortalXML.getSessionUserQuery(protocol, host, port, session);
      return getUser(q);
   }

   private HashMap getUser(String q) throws PortalException {
      if (results != null && q.equals(resultsQuery)) {
         return results;
      }
      results = getQueryResults(q, "REFQUERY", "ObjectKey");
      resultsQuery = q;
      return results;
   }

   private HashMap getQueryResults(String q, String param1, String param2)
         throws PortalException {
      String response = "";
      Parser parser = null;
      PortalXMLHandler handler = new PortalXMLHandler();

      response = connection.executeXML(q);
      if (response == null) {
         return null;
      }
      // check to see if session expired
      if (response.indexOf("Auth=\"false\"") != -1) {
         throw new PortalAuthException(response);
      }
      else if (response.indexOf("Status=\"Failure\"") != -1) {
         throw new PortalXMLException(response);
      }
      // setup for SAX parsing

      try {
         parser = ParserFactory.makeParser(PARSER_IMPL);
         parser.setDocumentHandler(handler);
         parser.setErrorHandler(handler);
         parser.parse(new InputSource(new StringReader(response)));
      }
      catch (Exception e) {
         Log.log(e);
         throw new PortalException(response);
      }

      if (debug) {
         System.err.println(handler.getResultHashMap());
      }
      Thread.yield();
      Runtime.getRuntime().gc();
      return handler.getResultHashMap();
   }

   /**
    * Determines whether the response reports success and returns true or false.
    */
   public boolean parseStatus(String response) {
      if (response != null && response.indexOf("Success") != -1) {
         return true;
      }
      return false;
   }

   public boolean getDebug() {
      return debug;
   }

   public void setDebug(boolean b) {
      debug = b;
      if (connection != null) {
         connection.setDebug(b);
      }
   }

   private static String escapeXml(String s) {
      StringBuffer out = new StringBuffer(s.length());
      for (int i = 0; i < s.length(); i++) {
         char c = s.charAt(i);
         switch (c) {
            case '&': out.append("&amp;"); break;
            case '<': out.append("&lt;"); break;
            case '>': out.append("&gt;"); break;
            case '"': out.append("&quot;"); break;
            case '\'': out.append("&apos;"); break;
            default: out.append(c);
         }
      }
      return out.toString();
   }
}
