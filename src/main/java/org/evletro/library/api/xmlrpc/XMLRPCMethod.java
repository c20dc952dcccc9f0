/*
 * Runs one XML-RPC call against the API endpoint on its own thread and hands the outcome back
 * through the Handler. Result and each failure type go to separate XMLRPCMethodCallback methods,
 * on the thread that built the object.
 */
package org.evletro.library.api.xmlrpc;

import android.os.Handler;

import java.net.URI;

import org.evletro.library.Config;
import org.caltetec.android.XMLRPCAborded;
import org.caltetec.android.XMLRPCClient;
import org.caltetec.android.XMLRPCException;
import org.caltetec.android.XMLRPCFault;

public class XMLRPCMethod extends Thread {

  private static String TAG = "XMLRPCMethod";

  private String method;
  private Object[] params;
  private URI uri;
  private XMLRPCClient client;
  private XMLRPCMethodCallback callBack;
  private Handler handler;

  public XMLRPCMethod(String method, XMLRPCMethodCallback callBack) {
    this.uri = URI.create(Config.URL_API + "xmlrpc.php");
    this.client = new XMLRPCClient(uri);

    this.method = method;
    this.callBack = callBack;
    // new Handler() binds to the constructing thread's Looper, so this object must be created on a
    // thread that has one, such as the main thread.
    this.handler = new Handler();
  }

  public void call() {
    call(null);
  }

  /**
   * Thread.start may run only once, so each instance serves a single call; a second call throws
   * IllegalThreadStateException.
   */
  public void call(Object[] params) {
    this.params = params;
    this.start();
  }

  public void abord() {
    // The abort is posted, not run at once, so it executes on the handler's thread while run() is
    // still blocked in client.call.
    handler.post(new Runnable() {
      @Override
      public void run() {
        try {
          client.abord();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    });
  }

  public void run() {
    try {
      // Blocks this worker thread until the server replies; params is null when call() was used.
      final Object result = client.call(method, params);
      handler.post(new Runnable() {
        @Override
        public void run() {
          try {
            // Only this callback is guarded; an exception thrown from it is printed and dropped.
            callBack.callFinished(result);
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      });
    } catch(final XMLRPCAborded e) {
      // Failures are routed by type, and these posted callbacks are not guarded, so a throw from
      // them escapes on the handler's thread.
      handler.post(new Runnable() {
        @Override
        public void run() {
          callBack.callXMLRPCAborded(e);
        }
      });
    } catch(final XMLRPCFault fault) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          callBack.callXMLRPCFault(fault);
        }
      });
    } catch(final XMLRPCException e) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          callBack.callXMLRPCException(e);
        }
      });
    }
  }
}
