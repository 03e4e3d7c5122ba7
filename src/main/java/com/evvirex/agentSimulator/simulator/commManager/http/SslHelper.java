package com.evvirex.agentSimulator.simulator.commManager.http;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Makes commons-httpclient accept self-signed HTTPS certificates, by registering a trust-all socket factory for https.
 */
public class SslHelper {
	private static final Logger logger = LoggerFactory.getLogger(SslHelper.class);

	public static synchronized void trustSelfSignedSSL() {
		if (Protocol.getProtocol("https").getSocketFactory() instanceof TrustAllSocketFactory) {
			return;
		}
		try {
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, new TrustManager[] { new TrustAllManager() }, null);
			Protocol.registerProtocol("https", new Protocol("https", new TrustAllSocketFactory(context), 443));
		} catch (GeneralSecurityException e) {
			logger.error("trustSelfSignedSSL: failed to set up the SSL context", e);
		}
	}

	private static class TrustAllManager implements X509TrustManager {
		public void checkClientTrusted(X509Certificate[] chain, String authType) {
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType) {
		}

		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}
	}

	private static class TrustAllSocketFactory implements SecureProtocolSocketFactory {
		private final SSLContext context;

		TrustAllSocketFactory(SSLContext context) {
			this.context = context;
		}

		public Socket createSocket(String host, int port) throws IOException {
			return context.getSocketFactory().createSocket(host, port);
		}

		public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
			return context.getSocketFactory().createSocket(host, port, localAddress, localPort);
		}

		public Socket createSocket(String host, int port, InetAddress localAddress, int localPort,
				HttpConnectionParams params) throws IOException {
			int timeout = params == null ? 0 : params.getConnectionTimeout();
			Socket socket = context.getSocketFactory().createSocket();
			try {
				socket.bind(new InetSocketAddress(localAddress, localPort));
				socket.connect(new InetSocketAddress(host, port), timeout);
			} catch (IOException e) {
				socket.close();
				throw e;
			}
			return socket;
		}

		public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
			return context.getSocketFactory().createSocket(socket, host, port, autoClose);
		}
	}
}
