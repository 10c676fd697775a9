/*
 * Exercises the portal XML client classes end to end against an HTTP server from the stubs
 * package, started once for the whole class on a free port and loaded from stubs/directory.xml.
 * The static server and port fields are set in startServer and read by every test, so startServer
 * must run before any test. Changes that tests make to the directory (edited, added and deleted
 * users) stay for the rest of the run. Each test uses its own users or attributes for these
 * changes. Console programs are checked by capturing what they print on System.out.
 */
package com.ca.portal.unsupported.examples.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.xml.sax.InputSource;
import org.xml.sax.Parser;
import org.xml.sax.helpers.ParserFactory;

import stubs.PortalServer;

/**
 * The uses of the XML client, each run against the stand-in portal server of stubs/.
 */
public class PortalXMLClientTest {

   private static final String ADMIN = "admin";
   private static final String PASSWORD = "admin123";
   /**
    * ObjectKeys of jsmith and mjones; the lookup, edit and query tests compare the replies against
    * these.
    */
   private static final String SMITH_KEY = "e9252100-323bf378-000c9282-a75d0002";
   private static final String JONES_KEY = "e9252100-323bf378-000c9282-a75d0003";

   private static HttpServer server;
   private static String port;

   @BeforeClass
   public static void startServer() throws Exception {
      // Port 0 lets the operating system pick a free port; the real one is read back from the
      // bound address, as a String because the client constructors take the port that way.
      server = PortalServer.start(0, "stubs/directory.xml");
      port = String.valueOf(server.getAddress().getPort());
   }

   @AfterClass
   public static void stopServer() {
      // Stops at once, without waiting for exchanges still in progress.
      server.stop(0);
   }

   private static XMLManager manager(String username, String password) {
      return new XMLManager("http", "localhost", port, username, password, false);
   }

   /**
    * Sends raw request XML and returns the reply text; the retry test shows this is null when
    * nothing answers.
    */
   private static String post(String xml) {
      return new PortalXMLConnection("http", "localhost", port).executeXML(xml);
   }

   /** The PARAM pairs of a reply, collected as XMLManager does. */
   private static HashMap params(String reply) throws Exception {
      // Parses with the same SAX parser class that XMLManager names, so the handler's map of PARAM
      // names to values matches what the client code sees.
      PortalXMLHandler handler = new PortalXMLHandler();
      Parser parser = ParserFactory.makeParser(XMLManager.PARSER_IMPL);
      parser.setDocumentHandler(handler);
      parser.parse(new InputSource(new StringReader(reply)));
      return handler.getResultHashMap();
   }

   private static String stdout(Runnable program) {
      // System.out is global, so the old stream is kept and put back in finally even when the
      // program throws; the autoflush PrintStream makes sure all output reaches the buffer before
      // it is read.
      PrintStream old = System.out;
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      System.setOut(new PrintStream(out, true));
      try {
         program.run();
      }
      finally {
         System.setOut(old);
      }
      return out.toString();
   }

   @Test
   public void commandLinePostsTheFileAndPrintsTheReply() throws Exception {
      File file = File.createTempFile("request", ".xml");
      file.deleteOnExit();
      // The request must name the real port of the test server, because XMLCommandLine posts the
      // file's content as it is.
      Files.writeString(file.toPath(), PortalXML.getUserByNameQuery("http", "localhost", port,
            ADMIN, PASSWORD, "jsmith"));
      String out = stdout(() -> XMLCommandLine.main(new String[] {"localhost", port, file.getPath()}));
      assertTrue(out, out.contains("Name=\"LastName\" Value=\"Smith\""));

      // A path that does not exist makes the program print just "Invalid XML".
      out = stdout(() -> XMLCommandLine.main(new String[] {"localhost", port, "no-such-file.xml"}));
      assertEquals("Invalid XML", out.trim());
   }

   @Test
   public void nothingListeningGivesNullAfterTheTries() throws Exception {
      int free;
      // Binding port 0 and closing the socket at once yields a port that very likely has no
      // listener, so the connection attempts fail.
      try (ServerSocket socket = new ServerSocket(0)) {
         free = socket.getLocalPort();
      }
      // These properties are read when the connection is created: getMaxTries reports the 2 cycles
      // set here. They are cleared in finally so later tests get the defaults.
      System.setProperty("portal.xml.cycles", "2");
      System.setProperty("portal.xml.wait", "500");
      try {
         PortalXMLConnection connection = new PortalXMLConnection("http", "localhost", String.valueOf(free));
         assertEquals(2, connection.getMaxTries());
         assertNull(connection.executeXML(PortalXML.getAllGroupsQuery("http", "localhost", port, ADMIN, PASSWORD)));
      }
      finally {
         System.clearProperty("portal.xml.cycles");
         System.clearProperty("portal.xml.wait");
      }
   }

   @Test
   public void xmlTestPrintsTheUsersNamesAndPassword() {
      String out = stdout(() -> XMLTest.main(new String[] {"http", "localhost", port, "jsmith", "secret1"}));
      // Removing carriage returns makes the check the same on platforms whose line separator is
      // CRLF.
      assertEquals("First Name: John\nLast Name: Smith\nPassword: secret1\n", out.replace("\r", ""));
   }

   @Test
   public void stressTestCountsSuccessesAndFailedLogins() {
      // With valid credentials every request succeeds, so SUCCESS equals TOTAL. With a wrong
      // password every request is counted under FAIL.
      int[] counts = lastStatus(stdout(() -> XMLStressTest.runStressTest("localhost", port, ADMIN, PASSWORD, 300, 0, false)));
      assertTrue(counts[0] > 0);
      assertEquals(counts[0], counts[1]);

      counts = lastStatus(stdout(() -> XMLStressTest.runStressTest("localhost", port, ADMIN, "wrong", 300, 0, false)));
      assertTrue(counts[0] > 0);
      assertEquals(counts[0], counts[2]);
   }

   /**
    * Keeps the counts of the last status line printed, e.g. "TOTAL: 12 SUCCESS: 12 FAIL: 0" gives
    * {12, 12, 0}. If no line matches it returns null, and the caller then fails with a
    * NullPointerException.
    */
   private static int[] lastStatus(String out) {
      Matcher m = Pattern.compile("TOTAL: (\\d+) SUCCESS: (\\d+) FAIL: (\\d+)").matcher(out);
      int[] counts = null;
      while (m.find()) {
         counts = new int[] {Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3))};
      }
      return counts;
   }

   @Test
   public void looksUpUsersByNameAndByObjectKey() throws Exception {
      XMLManager manager = manager(ADMIN, PASSWORD);
      HashMap user = manager.getUserByName("jsmith");
      assertEquals("John", user.get("FirstName"));
      assertEquals(SMITH_KEY, user.get("ObjectKey"));
      // Looks the user up once through a fresh manager and once through the one already used, so
      // both must work.
      assertEquals("jsmith", manager(ADMIN, PASSWORD).getUserByObjectKey(SMITH_KEY).get("Username"));
      assertEquals("mjones", manager.getUserByObjectKey(JONES_KEY).get("Username"));
   }

   @Test(expected = PortalXMLException.class)
   public void unknownUserIsAnXMLException() throws Exception {
      // An unknown user name must raise PortalXMLException, while bad credentials (next test)
      // raise PortalAuthException.
      manager(ADMIN, PASSWORD).getUserByName("nobody");
   }

   @Test(expected = PortalAuthException.class)
   public void wrongPasswordIsAnAuthException() throws Exception {
      manager(ADMIN, "wrong").getUserByObjectKey(SMITH_KEY);
   }

   @Test
   public void sessionKeyNamesItsUser() throws Exception {
      // Logs in as mjones with a create-session request and takes the session key from the Key
      // PARAM of the reply. The admin then resolves that key back to the user.
      String reply = post(PortalXML.getCreateSessionQuery("http", "localhost", port, "mjones", "secret2"));
      String key = (String) params(reply).get("Key");
      assertEquals("mjones", manager(ADMIN, PASSWORD).getSessionUser(key).get("Username"));
   }

   @Test(expected = PortalAuthException.class)
   public void unknownSessionIsAnAuthException() throws Exception {
      manager(ADMIN, PASSWORD).getSessionUser("no-such-session");
   }

   @Test
   public void changeUserIsSeenByALaterLookup() throws Exception {
      // Attributes are passed in XML attribute syntax; the non-ASCII value checks that the text
      // survives the round trip unchanged. An unknown ObjectKey makes changeUser return false
      // instead of throwing.
      assertTrue(manager(ADMIN, PASSWORD).changeUser(JONES_KEY, "Title=\"Director\" City=\"Z\u00fcrich\""));
      HashMap user = manager(ADMIN, PASSWORD).getUserByObjectKey(JONES_KEY);
      assertEquals("Director", user.get("Title"));
      assertEquals("Z\u00fcrich", user.get("City"));
      assertFalse(manager(ADMIN, PASSWORD).changeUser("no-such-key", "Title=\"Director\""));
   }

   @Test
   public void objectKeyQueryGivesJustTheKey() throws Exception {
      HashMap reply = params(post(PortalXML.getObjectKeyQuery("http", "localhost", port, ADMIN, PASSWORD, "mjones")));
      // Only the ObjectKey PARAM may come back, not the user's other attributes.
      assertEquals(1, reply.size());
      assertEquals(JONES_KEY, reply.get("ObjectKey"));
   }

   @Test
   public void allGroupsAreListed() {
      String reply = post(PortalXML.getAllGroupsQuery("http", "localhost", port, ADMIN, PASSWORD));
      for (String group : new String[] {"Administrators", "Engineering", "Everyone"}) {
         assertTrue(reply, reply.contains("Value=\"" + group + "\""));
      }
   }

   @Test
   public void newUserCanLogInUnlessIncompleteOrTaken() throws Exception {
      // Creates a user and then logs in as that user, which proves the new password is accepted.
      String reply = post(PortalXML.newUserQuery("http", "localhost", port, ADMIN, PASSWORD,
            "Username=\"newbie\" Password=\"pw1\" FirstName=\"Nina\""));
      assertTrue(reply, reply.contains("Status=\"Success\""));
      assertEquals("Nina", manager("newbie", "pw1").getUserByName("newbie").get("FirstName"));

      // The three requests fail for a missing password, a missing user name, and a user name that
      // is already taken.
      for (String attributes : new String[] {"Username=\"nopw\"", "Password=\"x\"", "Username=\"jsmith\" Password=\"x\""}) {
         reply = post(PortalXML.newUserQuery("http", "localhost", port, ADMIN, PASSWORD, attributes));
         assertTrue(attributes, reply.contains("Status=\"Failure\""));
      }
   }

   @Test
   public void deletedUserIsGone() throws Exception {
      String reply = post(PortalXML.newUserQuery("http", "localhost", port, ADMIN, PASSWORD,
            "Username=\"leaving\" Password=\"pw2\""));
      // The new user's ObjectKey comes back as a PARAM of the creation reply.
      String key = (String) params(reply).get("ObjectKey");
      reply = post(PortalXML.deleteUserQuery("http", "localhost", port, ADMIN, PASSWORD, key));
      assertTrue(reply, reply.contains("Status=\"Success\""));
      try {
         // The lookup must throw PortalXMLException; if it returns instead, the AssertionError
         // fails the test.
         manager(ADMIN, PASSWORD).getUserByObjectKey(key);
         throw new AssertionError("deleted user found");
      }
      catch (PortalXMLException expected) {
      }
      // Deleting the same key a second time must report Failure.
      reply = post(PortalXML.deleteUserQuery("http", "localhost", port, ADMIN, PASSWORD, key));
      assertTrue(reply, reply.contains("Status=\"Failure\""));
   }
}
