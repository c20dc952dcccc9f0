/*
 * Receives the outcome of an XMLRPCMethod: the result, or one failure type per method.
 */
package org.evletro.library.api.xmlrpc;

import org.caltetec.android.XMLRPCAborded;
import org.caltetec.android.XMLRPCException;
import org.caltetec.android.XMLRPCFault;

public interface XMLRPCMethodCallback {
  void callFinished(Object result);
  void callXMLRPCAborded(XMLRPCAborded e);
  void callXMLRPCFault(XMLRPCFault fault);
  void callXMLRPCException(XMLRPCException e);
}
