/*
 * Sends the same user-by-name lookup, with the admin looking itself up, over and over for a fixed
 * time, counting responses as successes or failures and printing running totals.
 */
package com.ca.portal.unsupported.examples.xml;

import com.ca.portal.util.Log;

public class XMLStressTest
{
	private XMLStressTest() {
	}

	public static void runStressTest(String host, 
					 String port, 
					 String admin, 
					 String password, 
					 int duration,
					 int pause,
					 boolean debug)
	{
		long start = System.currentTimeMillis();
		// duration and pause are milliseconds; 60000 runs for one minute.
		long end = start + duration;

		int total = 0;
		int success = 0;
		int fail = 0;

		while(System.currentTimeMillis() < end) {
			try {
				// Totals are printed before every hundredth request, including before the first,
				// when total is 0.
				if (total%100 == 0) {
				   logStatus(total, success, fail, System.currentTimeMillis()-start);
				}
				total++;
				PortalXMLConnection con = new PortalXMLConnection("http", host, port);
				String cmd = PortalXML.getUserByNameQuery("http", host, port, admin, password, admin);

            con.setDebug(debug);
				String result = con.executeXML(cmd);
				// null, meaning every retry failed, and any response under 100 characters both
				// count as failures.
				if (result == null || result.length() < 100) {
				   fail++;
				} 
            else {
				  success++;
				}
				Thread.sleep(pause);
			} 
         catch (Exception e) {
				Log.log(e);
				fail++;
			}
		}
      logStatus(total, success, fail, System.currentTimeMillis()-start);
	}
   
   public static void logStatus(int total, int success, int fail, long time) {
         System.out.print("++++ STATUS ++++\nTOTAL: " + total + " SUCCESS: " + success + " FAIL: " + fail);
         // Dividing by 1000.00 keeps fractions, e.g. 2500 ms prints 2.5.
         System.out.println(" TOTAL SECONDS: " + time/1000.00);
   }

	public static void main(String args[]) {

     boolean debug = false;

		// Exactly seven arguments are required; debug is on only when the seventh is "debug", and
		// a non-numeric duration or interval is logged as an exception.
		if (args.length != 7) {
			System.out.println("Usage XMLStressTest <server> <port> <username> <password> <duration> <interval> <debug>");
			System.exit(0);
		}
    if ("debug".equals(args[6])) {
      debug = true;
    }

		try {
			XMLStressTest.runStressTest(args[0],
						    args[1],
						    args[2],
						    args[3],
						    Integer.parseInt(args[4]),
						    Integer.parseInt(args[5]),
                  debug);
		} 
      catch (Exception e) {
			Log.log(e);
		}

	}
}
