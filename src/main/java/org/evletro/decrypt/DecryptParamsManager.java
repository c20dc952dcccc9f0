/*
 * Sends an API key and an encrypted parameter string to the server method
 * evletro.utils.decryptParams, taking the string either from the param query value of the first
 * file's url or directly from the caller. Each call builds its own XMLRPCMethod whose callback
 * maps the outcome onto onDecryptParams; when the input does not qualify, no request is made and
 * the listener is never called.
 */
package org.evletro.decrypt;

import android.net.Uri;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.evletro.library.api.xmlrpc.XMLRPCMethod;
import org.evletro.library.api.xmlrpc.XMLRPCMethodCallback;
import org.caltetec.android.XMLRPCAborded;
import org.caltetec.android.XMLRPCException;
import org.caltetec.android.XMLRPCFault;

/**
 * Wraps the XML-RPC call evletro.utils.decryptParams and reports every outcome through the
 * callback. The callback is only set by the one-argument constructor, so it has to be used before
 * calling decryptParams.
 */
public class DecryptParamsManager {

	public static final String TAG = "DecryptParamsManager";
	
	private DecryptParamsManagerCallback mCallBack;
	
	public DecryptParamsManager() {
	}
	
	public DecryptParamsManager(DecryptParamsManagerCallback callback) {
		
		mCallBack = callback;
	}
	
	public interface DecryptParamsManagerCallback {
		
		/**
		 * On success ok is true and only response is set; on failure response is null and
		 * faultCode is the server's code, or -1 for a client-side exception.
		 */
		public void onDecryptParams(Boolean ok, Integer faultCode, String faultMessage, Map<String, Object> response);
	}
	
	public void decryptParams(String apikey, List<Map<String, Object>> files) {
		
		XMLRPCMethod method = new XMLRPCMethod("evletro.utils.decryptParams", new XMLRPCMethodCallback() {

			@Override
			public void callFinished(Object result) {
				// The cast is unchecked, so the server reply must be a map.
				Map<String, Object> buffer = (Map<String, Object>)result;
				
				mCallBack.onDecryptParams(true, null, null, buffer);
			}
			
			@Override
			public void callXMLRPCFault(XMLRPCFault fault) {
				mCallBack.onDecryptParams(false, fault.getFaultCode(), fault.getMessage(), null);
			}
			
			@Override
			public void callXMLRPCException(XMLRPCException fault) {
				mCallBack.onDecryptParams(false, -1, fault.getMessage(), null);
			}
			
			// An aborted call reports nothing to the listener.
			@Override
			public void callXMLRPCAborded(XMLRPCAborded fault) {
			}
		});
		
		Map<String, Object> args = new HashMap();
		
		// Only the first file is used: a url whose query is param=abc sends encryptParams abc, a
		// missing param sends null, and an empty list or absent url sends nothing.
		if (files.size() > 0) {
			Map<String, Object> file = files.get(0);
				
			if (file.get("url") != null) {
				String uri = file.get("url").toString();
				Uri myUri = Uri.parse(uri); 
				String encryptParams = myUri.getQueryParameter("param");
				
				args.put("apikey", apikey);
				args.put("encryptParams", encryptParams);
				method.call(new Object[]{args});
			}
		}
	}
	
	public void decryptParams(String apikey, String encryptParams) {
		
		XMLRPCMethod method = new XMLRPCMethod("evletro.utils.decryptParams", new XMLRPCMethodCallback() {

			@Override
			public void callFinished(Object result) {
				Map<String, Object> buffer = (Map<String, Object>)result;
				
				mCallBack.onDecryptParams(true, null, null, buffer);
			}
			
			@Override
			public void callXMLRPCFault(XMLRPCFault fault) {
				mCallBack.onDecryptParams(false, fault.getFaultCode(), fault.getMessage(), null);
			}
			
			@Override
			public void callXMLRPCException(XMLRPCException fault) {
				mCallBack.onDecryptParams(false, -1, fault.getMessage(), null);
			}
			
			@Override
			public void callXMLRPCAborded(XMLRPCAborded fault) {
			}
		});
		
		Map<String, Object> args = new HashMap();
		
		// A null or empty string makes no request and gets no callback.
		if (encryptParams != null && !encryptParams.equals("")) {
				args.put("apikey", apikey);
				args.put("encryptParams", encryptParams);
				method.call(new Object[]{args});
		}
	}
}
