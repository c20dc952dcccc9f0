/*
 * Stand-in for the XMLRPCFault of the XML-RPC client library the app imports as
 * org.caltetec.android (not served under that name); not the real library.
 */
package org.caltetec.android;

/**
 * A fault answered by the server, with its fault code and fault string.
 */
public class XMLRPCFault extends XMLRPCException {

	private static final long serialVersionUID = 1L;

	private final int faultCode;
	private final String faultString;

	public XMLRPCFault(int faultCode, String faultString) {
		super("XMLRPC Fault: " + faultString + " [code " + faultCode + "]");
		this.faultCode = faultCode;
		this.faultString = faultString;
	}

	public int getFaultCode() {
		return faultCode;
	}

	public String getFaultString() {
		return faultString;
	}
}
