/*
 * Sends an XML request string by HTTP POST to a servlet URL built from protocol, host and port,
 * running each attempt on its own worker thread so that a stalled call can be abandoned.
 * executeXML starts a new XMLThread per attempt, waits up to threadwait milliseconds for it, and
 * returns the first non-null response body; after maxtries attempts it returns null. The worker
 * sends the request as UTF-8, reads the whole response, and keeps it only on HTTP 200. Workers
 * print through their owner's printDebug, so setDebug on the connection governs their output too.
 */
package com.ca.portal.unsupported.examples.xml;

import com.ca.portal.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** 
 * This class implements a connection to a remote APS-XML servlet.
 */
public class PortalXMLConnection {

   private String xmlURL;

   private boolean debug = false;

   /**
    * Milliseconds executeXML waits on each attempt; join treats 0 as waiting without limit.
    */
   private int threadwait = 5000; //5 seconds
   private int maxtries  = 5; 

   /** 
    * The default constuctor. This class keeps track of the server where
    * APS-XML resides, so this constructor defaults to 
    * a hard-coded value of localhost.
    */
   public PortalXMLConnection() {
      // Delegates so the system-property overrides below still apply.
      this ("http", "localhost", "8080");
   }

   /** 
    * This constructor takes the server and port number where APS-XML resides.
    *
    * @param protocol The protocol (HTTP)
    * @param host The name of the server
    * @param port The port number where APS-XML is hosted
    */
   public PortalXMLConnection(String protocol, String host, String port) {

      // Integer.getInteger reads a system property and falls back to the field's current value
      // when it is unset or not a number, so -Dportal.xml.wait=10000 gives ten seconds per
      // attempt.
      threadwait = Integer.getInteger("portal.xml.wait", threadwait).
         intValue();
      maxtries = Integer.getInteger("portal.xml.cycles", maxtries).intValue();

      StringBuffer b = new StringBuffer();
      b.append(protocol).append("://").append(host).append( ":").append(port);
      b.append("/servlet/portal/xml-api");
      this.xmlURL = b.toString();
   }

   /**
    * Worst case with the defaults is 5 attempts × 5000 ms = 25 s before null is returned; a
    * maxtries of zero or less returns null without sending anything.
    */
   public String executeXML(String xml) {
      XMLThread xmlThread;

      for(int i=0; i<maxtries; i++) {
         xmlThread = new XMLThread(this, xmlURL, xml);
         xmlThread.start();
         try {
            xmlThread.join(threadwait);
            // done is also set when getData returned null (a non-200 status or an I/O error), so
            // the result is checked too and such an attempt is retried.
            if (xmlThread.isDone() && xmlThread.getResult() != null) {
               return xmlThread.getResult();
            }
         }
         catch (InterruptedException e) {
            // If the caller is interrupted, retrying stops and the interrupt flag is restored so
            // the caller can still see it; null is returned.
            Log.log(e);
            Thread.currentThread().interrupt();
            break;
         }
         finally
         {
            // Runs after every attempt, finished or not; a worker that ends after the wait is
            // never read, because the next attempt uses a new thread.
            xmlThread.interrupt();
         }
      }
      printDebug("No data found. Return NULL");
      return null;
   }

   public boolean getDebug() { return debug; }

   public void setDebug(boolean debug) { this.debug = debug; }

   public int getMaxTries() { return maxtries; }

   public void setMaxtries(int maxtries) { this.maxtries = maxtries; }

   public int getThreadWait() { return threadwait; }

   public void setThreadWait(int threadwait) {this.threadwait = threadwait; }

   public void printDebug(String s) {
      if(debug) {
         System.err.println(s);
      }
   }

   private static class XMLThread
         extends Thread {
      /**
       * volatile because join may time out while the worker is still running, which leaves no
       * other ordering guarantee for these reads.
       */
      private volatile boolean done;
      private String xmlRequest;
      private volatile String xmlResult;
      private URL url;
      private String xmlURL;
      private final PortalXMLConnection owner;

      public XMLThread(PortalXMLConnection connection, String xmlURL, String xmlRequest) {
         super();
         owner = connection;

         done = false;
         xmlResult = null;
         url = null;
         this.xmlURL = xmlURL;
         this.xmlRequest = xmlRequest;
      }

      /**
       * An exception here, for example a malformed URL, leaves done false, so executeXML counts
       * the attempt as failed.
       */
      public void run() {
         try {
            url = new URL(xmlURL);
            xmlResult = getDataAsString(xmlRequest);
            done = true;
         }
         catch (Exception exception) {
            Log.log(exception);
         }
      }

      /**
       * Returns the raw response bytes, or null on a non-200 status or any exception.
       */
      public byte[] getData(String inputWithMarks) {
         BufferedOutputStream bufferedoutputstream = null;
         BufferedInputStream bufferedinputstream = null;
         ByteArrayOutputStream bytearrayoutputstream = null;
         byte data[];
         HttpURLConnection httpurlconnection;

         try {
            owner.printDebug("========= XML MESSAGE ========");
            owner.printDebug(inputWithMarks);

            httpurlconnection = (HttpURLConnection)url.openConnection();
            httpurlconnection.setDoInput(true);
            // Writing to the output stream makes HttpURLConnection send a POST.
            httpurlconnection.setDoOutput(true);
            bufferedoutputstream = new BufferedOutputStream(httpurlconnection.getOutputStream());
            data = inputWithMarks.getBytes(StandardCharsets.UTF_8);
            bufferedoutputstream.write(data, 0, data.length);
            // Pushes buffered bytes out before getInputStream sends the request and reads the
            // reply.
            bufferedoutputstream.flush();
            bytearrayoutputstream = new ByteArrayOutputStream();
            bufferedinputstream = new BufferedInputStream(httpurlconnection.getInputStream());
            int i;
            byte buffer[] = new byte[1024];
            // Copies the body in 1024-byte chunks until end of stream.
            while ((i = bufferedinputstream.read(buffer, 0, buffer.length)) != -1) {
               bytearrayoutputstream.write(buffer, 0, i);
            }
            bytearrayoutputstream.flush();
            owner.printDebug("========= XML RESPONSE ========");
            owner.printDebug(new String(bytearrayoutputstream.toByteArray(), StandardCharsets.UTF_8));
            int contentLength = httpurlconnection.getContentLength();
            owner.printDebug("Content Length: " + contentLength);
            String contentType = httpurlconnection.getContentType();
            owner.printDebug("Content Type: " + contentType);
            int responseCode = httpurlconnection.getResponseCode();
            owner.printDebug("Response Code: " + responseCode);
            // HttpURLConnection already throws from getInputStream for statuses of 400 and above,
            // so this branch drops other non-200 codes such as 204.
            if(responseCode != HttpURLConnection.HTTP_OK) {
               System.err.println("XMLThread::getData - Bad HTTP response code");
               data = null;
            }
            else {
               data = bytearrayoutputstream.toByteArray();
            }

         }
         catch(IOException ioexception) {
            System.err.println("PortalXMLConnection:getData - Error in reading/writing XML");
            data = null;
            Log.log(ioexception);
         }
         catch(Exception exception) {
            Log.log(exception);
            data = null;
         }
         finally {
            try {
               if (bufferedoutputstream != null) {
                  bufferedoutputstream.close();
               }
               if (bufferedinputstream != null) {
                  bufferedinputstream.close();
               }
               if (bytearrayoutputstream != null) {
                  bytearrayoutputstream.close();
               }
            }
            catch (Exception e) {
               System.err.println("PortalXMLConnection:getData - Error in closing streams");
            }
         }
         return data;
      }

      /**
       * Decodes as UTF-8 and passes a null from getData through as null.
       */
      public String getDataAsString(String inputWithMarks)
            throws IOException {
         byte data[] = getData(inputWithMarks);
         if(data == null) {
            return null;
         }
         else {
            return new String(data, StandardCharsets.UTF_8);
         }
      }

      public String getResult() { return xmlResult; }

      public boolean isDone() { return done; }
   }
}
