/*
 * Looks up the user named on the command line, with that user's own credentials, and prints the
 * FirstName, LastName and Password fields.
 */
package com.ca.portal.unsupported.examples.xml;

import com.ca.portal.util.Log;

public class XMLTest
{
	public static void main(String[] args)
	{

		if (args.length != 5) {
			System.out.println("Usage java <http> <server> <port> <username> <password>");
			System.exit(0);
		}

		try {
      XMLManager x = new XMLManager(args[0], args[1], args[2], args[3], args[4], true);
      System.out.println("First Name: " + x.getUserByName(args[3]).get("FirstName"));
      // XMLManager returns its cached map when the query text is unchanged, so these repeated
      // lookups send only one request.
      System.out.println("Last Name: " + x.getUserByName(args[3]).get("LastName"));
      System.out.println("Password: " + x.getUserByName(args[3]).get("Password"));
		} 
      catch (Exception e) {
			Log.log(e);
          System.exit(1);
		}
	}
}
