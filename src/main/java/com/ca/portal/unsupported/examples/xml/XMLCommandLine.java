/*
 * Reads an XML request from a file and sends it unchanged over http to the XML servlet on the
 * given server and port, then prints the response, or null when every attempt failed.
 */
package com.ca.portal.unsupported.examples.xml;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class XMLCommandLine
{
    public static void main(String[] args)
    {
       boolean debug = false;
		// With fewer than three arguments, usage is printed and the process exits with status 0.
		if (args.length < 3) {
			System.out.println("Usage <server> <port> <filename> [debug]");
			System.exit(0);
		}
       // Debug is on only with exactly four arguments and a fourth of "true".
       if (args.length == 4 && "true".equals(args[3])) {
         debug = true;
       }

		XMLCommandLine app = new XMLCommandLine();
		String result = app.executeXMLFile(args[0], args[1], args[2], debug);
		System.out.println(result);
    }

	private String executeXMLFile(String server, String port, String indata, boolean debug) {

		String cmd = readFile(indata);

		// readFile returns null for a missing or unreadable file, so the server is never
		// contacted.
		if (null == cmd) {
			return "Invalid XML";
		}

		PortalXMLConnection connection;
		connection = new PortalXMLConnection("http", server, port);
      connection.setDebug(debug);
		return connection.executeXML(cmd);
	}

	private String readFile(String infile) {

		FileInputStream fis=null;
		try {
			fis = new FileInputStream(infile);
		}
		catch (FileNotFoundException e) { 
			System.err.println("File " + infile + " not found.");
			return null;
		}
		BufferedReader bis = new BufferedReader(new InputStreamReader(fis, StandardCharsets.UTF_8));

		StringBuffer out = new StringBuffer();
		try {
           String s = null;
			// readLine strips line endings, so each line is rejoined with "\n"; CRLF files are
			// sent as LF and a final newline is always added.
			while ((s=bis.readLine()) != null) {
				out.append(s);
				out.append("\n");
			}
         bis.close();
		}
		catch (Exception e) {
			System.err.println("Error reading file: " + e.getMessage());
			return null;
		}
		return out.toString();
	}

}
