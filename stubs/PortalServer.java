/*
 * Stand-in for the portal server's XML API: not the real server, a small
 * replacement that lets this client be tried and tested. JDK only. It holds
 * a directory of users and groups in memory, loaded from a data file such as
 * stubs/directory.xml, and answers on POST /servlet/portal/xml-api each
 * request kind that PortalXML builds.
 *
 * Start: java stubs/PortalServer.java <port> <directory file>
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class PortalServer {

   private static final String XML_DECL = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";

   /** Users by ObjectKey, each a map of its attributes. */
   private final Map<String, Map<String, String>> users = new LinkedHashMap<>();
   private final List<Map<String, String>> groups = new ArrayList<>();
   /** ObjectKey of the user of each session key. */
   private final Map<String, String> sessions = new HashMap<>();

   public static void main(String[] args) throws Exception {
      if (args.length != 2) {
         System.out.println("Usage: java stubs/PortalServer.java <port> <directory file>");
         System.exit(1);
      }
      HttpServer server = start(Integer.parseInt(args[0]), args[1]);
      System.out.println("Portal XML API stand-in listening on port "
            + server.getAddress().getPort());
   }

   /**
    * Loads the directory file and starts serving on the port (0: a free one).
    */
   public static HttpServer start(int port, String directoryFile) throws Exception {
      PortalServer portal = new PortalServer();
      try (InputStream in = new FileInputStream(directoryFile)) {
         for (Element e : children(parse(in).getDocumentElement(), null)) {
            Map<String, String> entry = attributes(e);
            if ("USER".equals(e.getTagName())) {
               portal.users.put(entry.get("ObjectKey"), entry);
            }
            else {
               portal.groups.add(entry);
            }
         }
      }
      HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
      server.createContext("/servlet/portal/xml-api", exchange -> {
         byte[] reply;
         try (InputStream in = exchange.getRequestBody()) {
            reply = portal.answer(in).getBytes(StandardCharsets.UTF_8);
         }
         exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
         exchange.sendResponseHeaders(200, reply.length);
         try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
         }
      });
      server.start();
      return server;
   }

   private String answer(InputStream in) {
      Element portal;
      try {
         portal = parse(in).getDocumentElement();
      }
      catch (Exception e) {
         return XML_DECL + "<PORTAL Status=\"Failure\"/>\n";
      }
      String head = "<PORTAL TransId=\"" + escape(portal.getAttribute("TransId")) + "\"";
      Element login = null;
      for (Element auth : children(portal, "AUTH")) {
         for (Element e : children(auth, null)) {
            login = e;
         }
      }
      Map<String, String> me = login == null ? null : authenticate(login);
      if (me == null) {
         return XML_DECL + head + " Auth=\"false\"/>\n";
      }
      StringBuffer out = new StringBuffer(XML_DECL).append(head).append(" Auth=\"true\">\n");
      if ("Create".equals(login.getAttribute("Session"))) {
         String key = UUID.randomUUID().toString();
         sessions.put(key, me.get("ObjectKey"));
         out.append("<AUTH Status=\"Success\">\n");
         param(out, "Key", key);
         out.append("</AUTH>\n");
      }
      for (Element request : children(portal, null)) {
         String tag = request.getTagName();
         if ("AUTH".equals(tag)) {
            continue;
         }
         StringBuffer params = new StringBuffer();
         boolean ok = run(request, me, params);
         tag = "QUERY".equals(tag) ? "REFQUERY" : tag;
         out.append("<").append(tag).append(" RefId=\"").append(escape(request.getAttribute("RefId")))
               .append("\" Status=\"").append(ok ? "Success" : "Failure").append("\">\n")
               .append(params).append("</").append(tag).append(">\n");
      }
      return out.append("</PORTAL>\n").toString();
   }

   /** The user that a LOGIN or SESSION names, or null. */
   private Map<String, String> authenticate(Element login) {
      if ("SESSION".equals(login.getTagName())) {
         String objectKey = sessions.get(login.getAttribute("Key"));
         return objectKey == null ? null : users.get(objectKey);
      }
      Map<String, String> user = byName(login.getAttribute("Username"));
      if (user != null && login.getAttribute("Password").equals(user.get("Password"))) {
         return user;
      }
      return null;
   }

   private boolean run(Element request, Map<String, String> me, StringBuffer out) {
      Map<String, String> attrs = attributes(request);
      attrs.remove("RefId");
      switch (request.getTagName()) {
         case "QUERY":
            for (Element query : children(request, null)) {
               if ("GROUP".equals(query.getTagName())) {
                  for (Map<String, String> group : groups) {
                     out.append("<GROUP>\n");
                     params(out, group, new ArrayList<>());
                     out.append("</GROUP>\n");
                  }
                  continue;
               }
               Map<String, String> user = query.hasAttribute("Username")
                     ? byName(query.getAttribute("Username"))
                     : query.hasAttribute("ObjectKey")
                     ? users.get(query.getAttribute("ObjectKey")) : me;
               if (user == null) {
                  return false;
               }
               List<String> fields = new ArrayList<>();
               for (Element field : children(query, "FIELD")) {
                  fields.add(field.getAttribute("Name"));
               }
               params(out, user, fields);
            }
            return true;
         case "NEWUSER":
            String name = attrs.get("Username");
            String password = attrs.get("Password");
            if (name == null || name.isEmpty() || password == null || password.isEmpty()
                  || byName(name) != null) {
               return false;
            }
            attrs.put("ObjectKey", UUID.randomUUID().toString());
            users.put(attrs.get("ObjectKey"), attrs);
            param(out, "ObjectKey", attrs.get("ObjectKey"));
            return true;
         case "EDITUSER":
            Map<String, String> user = users.get(attrs.remove("ObjectKey"));
            if (user == null) {
               return false;
            }
            user.putAll(attrs);
            return true;
         case "DELETEUSER":
            return users.remove(attrs.get("ObjectKey")) != null;
         default:
            return false;
      }
   }

   private Map<String, String> byName(String username) {
      for (Map<String, String> user : users.values()) {
         if (username.equals(user.get("Username"))) {
            return user;
         }
      }
      return null;
   }

   /** One PARAM for each attribute, or for each of the fields when some are named. */
   private static void params(StringBuffer out, Map<String, String> attrs, List<String> fields) {
      for (Map.Entry<String, String> e : attrs.entrySet()) {
         if (fields.isEmpty() || fields.contains(e.getKey())) {
            param(out, e.getKey(), e.getValue());
         }
      }
   }

   private static void param(StringBuffer out, String name, String value) {
      out.append("<PARAM Name=\"").append(escape(name)).append("\" Value=\"")
            .append(escape(value)).append("\"/>\n");
   }

   /** Parses XML without loading the DTD that its DOCTYPE names. */
   private static org.w3c.dom.Document parse(InputStream in) throws Exception {
      DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
      builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
      return builder.parse(in);
   }

   private static List<Element> children(Element parent, String tag) {
      List<Element> list = new ArrayList<>();
      for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
         if (n instanceof Element && (tag == null || tag.equals(((Element) n).getTagName()))) {
            list.add((Element) n);
         }
      }
      return list;
   }

   private static Map<String, String> attributes(Element e) {
      Map<String, String> map = new LinkedHashMap<>();
      NamedNodeMap attrs = e.getAttributes();
      for (int i = 0; i < attrs.getLength(); i++) {
         map.put(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
      }
      return map;
   }

   private static String escape(String s) {
      return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("\"", "&quot;");
   }
}
