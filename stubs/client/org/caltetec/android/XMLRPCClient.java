/*
 * Stand-in for the XMLRPCClient of the XML-RPC client library the app imports as
 * org.caltetec.android (not served under that name); not the real library. The wire work is
 * handed to Apache XML-RPC 3.1.3 over java.net.HttpURLConnection (plain XML-RPC, no extensions),
 * so HTTPS uses the JVM's trust store.
 */
package org.caltetec.android;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.apache.xmlrpc.client.XmlRpcSunHttpTransport;
import org.apache.xmlrpc.client.XmlRpcSunHttpTransportFactory;
import org.apache.xmlrpc.client.XmlRpcTransport;

/**
 * Calls one XML-RPC server. Structs come back as Map&lt;String, Object&gt;, arrays as Object[].
 * abord() makes the pending call throw XMLRPCAborded.
 */
public class XMLRPCClient {

	private final XmlRpcClient client;
	private volatile boolean aborded;
	private volatile URLConnection connection;
	private volatile Thread caller;

	public XMLRPCClient(URI uri) {
		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		try {
			config.setServerURL(uri.toURL());
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException(e);
		}
		config.setEnabledForExtensions(false);
		client = new XmlRpcClient();
		client.setConfig(config);
		client.setTransportFactory(new XmlRpcSunHttpTransportFactory(client) {
			@Override
			public XmlRpcTransport getTransport() {
				return new XmlRpcSunHttpTransport(getClient()) {
					@Override
					protected URLConnection newURLConnection(URL url) throws IOException {
						URLConnection c = super.newURLConnection(url);
						connection = c;
						if (aborded) {
							disconnect(c);
						}
						return c;
					}
				};
			}
		});
	}

	public Object call(String method, Object[] params) throws XMLRPCException {
		caller = Thread.currentThread();
		try {
			if (aborded) {
				throw new XMLRPCAborded();
			}
			Object result = client.execute(method, params == null ? new Object[0] : params);
			if (aborded) {
				throw new XMLRPCAborded();
			}
			return result;
		} catch (XmlRpcException e) {
			if (aborded) {
				throw new XMLRPCAborded();
			}
			// A fault answer is a plain XmlRpcException with its code and no cause; anything
			// else (I/O, HTTP status, parsing) is a failure of the call itself.
			if (e.getClass() == XmlRpcException.class && e.linkedException == null) {
				throw new XMLRPCFault(e.code, e.getMessage());
			}
			throw new XMLRPCException(e.getMessage(), rootCause(e));
		} catch (RuntimeException e) {
			if (aborded) {
				throw new XMLRPCAborded();
			}
			throw new XMLRPCException(String.valueOf(e.getMessage()), e);
		} finally {
			caller = null;
			connection = null;
		}
	}

	public void abord() {
		aborded = true;
		disconnect(connection);
		Thread t = caller;
		if (t != null) {
			t.interrupt();
		}
	}

	private static void disconnect(URLConnection c) {
		if (c instanceof HttpURLConnection) {
			((HttpURLConnection) c).disconnect();
		}
	}

	/** The first cause that is not one of Apache's wrappers, e.g. the ConnectException. */
	private static Throwable rootCause(XmlRpcException e) {
		Throwable t = e;
		while (t instanceof XmlRpcException && t.getCause() != null && t.getCause() != t) {
			t = t.getCause();
		}
		return t;
	}
}
