/*
 * Command-line check that calls SslHelper.trustSelfSignedSSL, sends one HTTP GET to the URL given
 * as the first argument (or a default test URL), and prints the returned status code.
 */
package com.evvirex.agentSimulator.simulator.commManager.http;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;

public class SslTest {

	public static void main(String[] args) throws IOException, NoSuchAlgorithmException, KeyManagementException {
	
		String url = args.length > 0 ? args[0] : "https://test-server.example/api/testGet";
		
		SslHelper.trustSelfSignedSSL();
		
		HttpClient httpClient = new HttpClient();		
		
		GetMethod getMethod = new GetMethod(url);
	
		// executeMethod returns the HTTP status code; the response body is never read.
		int status = httpClient.executeMethod(getMethod);

		System.out.println("status = "+status);
		
	}

}
