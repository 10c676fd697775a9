package com.ca.portal.unsupported.examples.xml;

/**
 * A class that provides static methods to generate a variety of commonly
 * used XML queries that can be executed using the XML access. You can modify
 * this class to add your own queries or to run the queries cataloged in the
 * Java API documentation distributed with 
 * CA SiteMinder Web Access Manager.
 *
 */
public class PortalXML {

   /**
    * Returns the XML request header information containing related
    * Portal information.
    *
    * @param protocol the protocol used to reach the Portal server
    * @param host the Portal server name where the XML request will
    *          be routed
    * @param port the server port number where the request will
    *          be routed
    */
   public static String getMessageHeader(String protocol,
         String host, String port) {
      StringBuffer buf = new StringBuffer();
      buf.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
      buf.append("<!DOCTYPE PORTAL SYSTEM \"");
      buf.append(protocol);
      buf.append("://");
      buf.append(host);
      buf.append(":");
      buf.append(port);
      buf.append("/servlet/media/xml/api/request.dtd\">\n");
      buf.append("<PORTAL TransId=\"xmlQuery\">\n");
      return buf.toString();
   }

   /**
    * Returns a session <code>AUTH</code> tag to be inserted into subsequent
    * XML request statements.
    *
    * @param key the session key to place as the value of the
    *           <code>Key</code> attribute of the session <code>AUTH</code> tag
    */
   public static String getAuthTag(String key) {
      StringBuffer buf = new StringBuffer();
      buf.append("<AUTH>\n");
      buf.append("<SESSION Key=\"").append(escapeXml(key)).append("\"/>\n");
      buf.append("</AUTH>\n");
      return buf.toString();
   }

   /**
    * Returns an <code>AUTH</code> tag to be inserted into subsequent XML request
    * statements.
    *
    * @param username user name of the administrative user
    * @param password password of the administrative user
    */
   public static String getAuthTag(
         String username, String password) {
            StringBuffer buf = new StringBuffer();
      buf.append("<AUTH>\n");
      buf.append("<LOGIN Username=\"");
      buf.append(escapeXml(username)).append("\"");
      buf.append(" Password=\"").append(escapeXml(password)).append("\"/>\n");
      buf.append("</AUTH>\n");
      return buf.toString();
   }

   /**
    * Returns an XML query request to create a session key for a user to login.
    *
    * @protocol - always the string "http"
    * @host - server name where <code>aps.dll</code> is contained
    * @port - port number where <code>aps.dll</code> is contained
    * @username - user authenticated by Access System
    * @password - user's password
    */
   public static String getCreateSessionQuery(String protocol,
         String host, String port, String username, String password) {
      StringBuffer buf = new StringBuffer();
      buf.append(getMessageHeader(protocol, host, port)).
            append("<AUTH>\n").
            append("<LOGIN Username=\"").append(escapeXml(username)).append("\"").
            append(" Password=\"").append(escapeXml(password)).append("\"").
            append(" Session=\"Create\"/>\n");
      buf.append("</AUTH>\n</PORTAL>\n");
      return buf.toString();
   }

   /**
    * Returns an XML query request to obtain the unique <code>ObjectKey
    * </code> attribute of an existing user.
    *
    * @protocol - the string "http"
    * @host - the server name where <code>aps.dll</code> is contained
    * @port - the port number where <code>aps.dll</code> is contained
    * @username - the user you want to log in
    * @password - the password of the user you want to log in.
    * @searchusername - the user name whose <code>ObjectKey</code> is requested
    */
   public static String getObjectKeyQuery(String protocol,
         String host, String port, String username, String password,
         String searchusername) {
      StringBuffer buf = new StringBuffer();
      buf.append(PortalXML.getMessageHeader(protocol, host, port));
      buf.append(PortalXML.getAuthTag(username, password));
      buf.append("    <QUERY RefId=\"getobjectkey\">\n");
      buf.append("    <USER Username=\"").append(escapeXml(searchusername)).append("\">\n");
      buf.append("    <FIELD Name=\"ObjectKey\"/>\n");
      buf.append("    </USER>\n");
      buf.append("    </QUERY>\n");
      buf.append("    </PORTAL>");
      return buf.toString();
   }

   /**
    * Returns an XML query request that obtains all groups of
    * users in the Portal directory.
    *
    * @protocol - the string "http"
    * @host - the server name where <code>aps.dll</code> is contained
    * @port - the port where <code>aps.dll</code> is contained
    * @username - the user you want to log in
    * @password - the password of the user you want to log in.
    */
   public static String getAllGroupsQuery(String protocol,
         String host, String port, String username, String password) {
      StringBuffer buf = new StringBuffer();
      buf.append(PortalXML.getMessageHeader(protocol, host, port));
      buf.append(PortalXML.getAuthTag(username, password));
      buf.append("   <QUERY RefId=\"getallgroups\">\n");
      buf.append("   <GROUP>\n");
      buf.append("   <FIELD Name=\"_ListAll\"/>\n");
      buf.append("   </GROUP>\n");
      buf.append("   </QUERY>\n");
      buf.append("   </PORTAL>");
      return buf.toString();
   }

   /**
    * Returns an XML query request to delete a user.
    *
    * @protocol - the string "http"
    * @host - the server name where <code>aps.dll</code> is contained
    * @port - the port where <code>aps.dll</code> is contained
    * @username - the user you want to log in
    * @password - the password of the user you want to log in.
    * @objectkey - the ObjectKey of the user to delete
    */
   public static String deleteUserQuery(String protocol,
         String host, String port, String username, String password,
         String objectkey) {
      StringBuffer buf = new StringBuffer();
      buf.append(PortalXML.getMessageHeader(protocol, host, port));
      buf.append(PortalXML.getAuthTag(username, password));
      buf
            .append("    <DELETEUSER RefId=\"deleteuser\" ObjectKey= \"")
            .append(escapeXml(objectkey)).append("\">\n");
      buf.append("    </DELETEUSER>\n");
      buf.append("    </PORTAL>");
      return buf.toString();
   }

   /**
    * Returns an XML query request that edits the user attributes of an
    * existing user.
    * <p>
    * The attribute pairs passed into the <code>attributes</code>
    * parameter can be in any order. Only those attributes you want to
    * modify need to be listed along with the <code>ObjectKey</code>
    * attribute to identify the user being edited.
    * <p>
    *
    * @protocol - the string "http"
    * @host - the server name where <code>aps.dll</code> is contained
    * @port - the port where <code>aps.dll</code> is contained
    * @username - the user you want to log in
    * @password - the password of the user you want to log in.
    * @attributes - all attribute
    */
   public static String editUserQuery(String protocol, String host, String port,
         String username, String password, String attributes) {
      StringBuffer buf = new StringBuffer();
      buf.append(PortalXML.getMessageHeader(protocol, host, port));
      buf.append(PortalXML.getAuthTag(username, password));
      buf.append("    <EDITUSER RefId=\"edituser\" ").append(attributes).
            append(">\n");
      buf.append("    </EDITUSER>\n");
      buf.append("    </PORTAL>");
      return buf.toString();
   }

   /**
    * Returns an XML query request that creates a new user with the specified
    * user attributes.
    * <p>
    * The attribute pairs passed into the <code>attributes</code>
    * parameter can be in any order. At a minimum, you must
    * list the <code>Username</code> attribute and the <code>Password</code>
    * attribute for every user.
    * <p>
    * @protocol - the string "http"
    * @host - the server name where <code>aps.dll</code> is contained
    * @port - the port where <code>aps.dll</code> is contained
    * @username - the user you want to log in
    * @password - the password of the user you want to log in.
    * @attributes - a string containing the attributes
    */
   public static String newUserQuery(String protocol, String host, String port,
         String username, String password, String attributes) {
      StringBuffer buf = new StringBuffer();
      buf.append(PortalXML.getMessageHeader(protocol, host, port));
      buf.append(PortalXML.getAuthTag(username, password));
      buf.append("    <NEWUSER RefId=\"newuser\" ").append(attributes).
            append(">\n");
      buf.append("    </NEWUSER>\n");
      buf.append("    </PORTAL>");
      return buf.toString();
   }

   /**
     * Returns an XML query request that obtains all user attributes
     * with the user's <code>ObjectKey</code> attribute.
    * <p>
    * If successful, the following tags are returned:
    * <p>
    * <code> 
    * &lt;USER=e9252100-323bf378-000c9282-a75d0004 LastPasswordChange=&quot;&quot;
    *    Status=&quot;Active&quot; CreatedDate=&quot;20010122211200Z&quot;
    *    ExpirationDate=&quot;99991231000000Z&quot; Comments=&quot;&quot;
    *    Description=&quot;&quot; Telephone=&quot;555-0100&quot; EmailAddress=&quot;user@mail.example&quot;
    *    LastName=&quot;sdfl&quot; FirstName=&quot;aaa&quot; Organization=&quot;alksf&quot;
    *    Title=&quot;sfl&quot; Profile=&quot;&quot; CreatedBy=&quot;Admin&quot;
    *    lstAttrName0=&quot;userid&quot; lstAttrValue0=&quot;sampleuser&quot; /&gt;
    *    &lt;/USER&gt;
    * </code>
    * </p>
    * <p>
    * @protocol - the string "http"
    * @host - the server name where <code>aps.dll</code> is contained
    * @port - the port where <code>aps.dll</code> is contained
    * @username - UserName of an existing object
    * @password - Password of an existing object
    * @objectkey - the ObjectKey of the user
    * </p>
    */
    public static String getUserByObjectKeyQuery(String protocol, String host,
         String port, String username, String password,
         String objectkey) {
      StringBuffer buf = new StringBuffer();
      buf.append(PortalXML.getMessageHeader(protocol, host, port));
      buf.append(PortalXML.getAuthTag(username, password));
      buf.append("   <QUERY RefId=\"getuserbykey\">\n");
      buf.append("   <USER ObjectKey=\"").append(escapeXml(objectkey)).append("\">\n");
      buf.append("   </USER>\n");
      buf.append("   </QUERY>\n");
      buf.append("   </PORTAL>");
      return buf.toString();
   }

   /**
    * Returns an XML query request that gets all user attributes
    * with the users <code>Username</code> attribute.
    *
    * @protocol - the string "http"
    * @host - the server name where <code>aps.dll</code> is contained
    * @port - the port where <code>aps.dll</code> is contained
    * @username - the user you want to log in
    * @password - the password of the user you want to log in
    * @searchusername - the user you want to search
    */
   public static String getUserByNameQuery(String protocol,
         String host, String port, String username, String password,
         String searchusername) {
      StringBuffer buf = new StringBuffer();
      buf.append(PortalXML.getMessageHeader(protocol, host, port));
      buf.append(PortalXML.getAuthTag(username, password));
      buf.append("   <QUERY RefId=\"getuserbyname\">\n");
      buf.append("   <USER Username=\"").append(escapeXml(searchusername)).append("\">\n");
      buf.append("   </USER>\n");
      buf.append("   </QUERY>\n");
      buf.append("   </PORTAL>");
      return buf.toString();
   }

   /**
    * Returns an XML query request that will return all
    * user attributes when passed a valid <code>Key</code> value.
    *
    * @protocol - the string "http"
    * @host - the server name where <code>aps.dll</code> is contained
    * @port - the port where <code>aps.dll</code> is contained
    * @sessionKey - the session key
    */
   public static String getSessionUserQuery(String protocol, String host,
         String port, String sessionKey) {
      StringBuffer buf = new StringBuffer();
      buf.append(PortalXML.getMessageHeader(protocol, host, port));
      buf.append(PortalXML.getAuthTag(sessionKey));
      buf.append(" <QUERY RefId=\"getsessionuser\">\n");
      buf.append(" <USER>\n");
      buf.append(" </USER>\n");
      buf.append(" </QUERY>\n");
      buf.append("\n</PORTAL>\n");
      return buf.toString();
   }

   private static String escapeXml(String s) {
      if (s == null) {
         return null;
      }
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
