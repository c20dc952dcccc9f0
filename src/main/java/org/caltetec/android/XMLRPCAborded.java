/*
 * An XMLRPCException subclass whose only constructor always sets a fixed message.
 */
package org.caltetec.android;

public class XMLRPCAborded extends XMLRPCException {

	public XMLRPCAborded() {
		super("Has been aborded");
	}

	private static final long serialVersionUID = 5676562456612956519L;

}
