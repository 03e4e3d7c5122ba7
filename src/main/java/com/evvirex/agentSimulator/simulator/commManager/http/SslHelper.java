/*
 * Puts a replacement https socket factory into the commons-httpclient protocol registry, so https
 * connections set up after the call use its own SSL context. That context's trust manager first
 * asks the JDK default trust manager. Only when that rejects the server does it accept a
 * single-certificate chain whose subject equals its issuer and whose signature checks out with its
 * own public key. trustSelfSignedSSL must run before the connections it should affect are created.
 */
package com.evvirex.agentSimulator.simulator.commManager.http;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Makes commons-httpclient accept self-signed HTTPS certificates, by registering a socket factory for https that trusts
 * what the JDK trusts and, beside it, a server certificate that is its own issuer and signed by its own key.
 */
public class SslHelper {
	private static final Logger logger = LoggerFactory.getLogger(SslHelper.class);

	/**
	 * The method is synchronized, and the instanceof check returns early once the factory is in
	 * place, so repeated or concurrent calls register it only once.
	 */
	public static synchronized void trustSelfSignedSSL() {
		if (Protocol.getProtocol("https").getSocketFactory() instanceof SelfSignedSocketFactory) {
			return;
		}
		try {
			SSLContext context = SSLContext.getInstance("TLS");
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory use the JDK's default trust material, so
			// certificates the JVM already accepts stay accepted.
			factory.init((KeyStore) null);
			context.init(null, new TrustManager[] { new SelfSignedTrustManager((X509TrustManager) factory.getTrustManagers()[0]) }, null);
			Protocol.registerProtocol("https", new Protocol("https", new SelfSignedSocketFactory(context), 443));
		} catch (GeneralSecurityException e) {
			// A setup failure is only logged, so the https factory registered earlier stays in use
			// and the caller gets no exception.
			logger.error("trustSelfSignedSSL: failed to set up the SSL context", e);
		}
	}

	private static class SelfSignedTrustManager implements X509TrustManager {
		private final X509TrustManager defaultManager;

		SelfSignedTrustManager(X509TrustManager defaultManager) {
			this.defaultManager = defaultManager;
		}

		public void checkClientTrusted(X509Certificate[] chain, String authType) {
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			try {
				defaultManager.checkServerTrusted(chain, authType);
			} catch (CertificateException e) {
				// A chain of more than one certificate, or one whose issuer differs from its
				// subject, keeps the JDK's rejection.
				if (chain.length != 1 || !chain[0].getSubjectX500Principal().equals(chain[0].getIssuerX500Principal())) {
					throw e;
				}
				try {
					// verify throws when the certificate was not signed by the key it carries. In
					// that case the JDK's original exception is rethrown, so the caller sees its
					// reason.
					chain[0].verify(chain[0].getPublicKey());
				} catch (GeneralSecurityException notSelfSigned) {
					throw e;
				}
			}
		}

		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}
	}

	private static class SelfSignedSocketFactory implements SecureProtocolSocketFactory {
		private final SSLContext context;

		SelfSignedSocketFactory(SSLContext context) {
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
			// With null params the timeout is 0, which Socket.connect treats as no timeout.
			int timeout = params == null ? 0 : params.getConnectionTimeout();
			// The socket is created unconnected so that bind and a connect with a timeout can be
			// done as separate steps. If either fails, the socket is closed before the exception
			// passes on.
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

		/**
		 * Layers TLS over an already connected socket. autoClose decides whether closing the TLS
		 * socket also closes the one underneath.
		 */
		public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
			return context.getSocketFactory().createSocket(socket, host, port, autoClose);
		}
	}
}
