/*
 * Stand-in for the XMLRPCException of the XML-RPC client library the app imports as
 * org.caltetec.android (not served under that name); not the real library.
 */
package org.caltetec.android;

/**
 * A failed XML-RPC call. The cause is the network or parser error behind it, if any.
 */
public class XMLRPCException extends Exception {

	private static final long serialVersionUID = 1L;

	public XMLRPCException(String message) {
		super(message);
	}

	public XMLRPCException(String message, Throwable cause) {
		super(message, cause);
	}
}
