/*
 * Opens a remote session over XML-RPC with an API key fixed at construction and credentials passed
 * per call. init builds a callback adapter, packs the key and credentials into one struct
 * parameter and starts the call. The outcome arrives later through the nested callback interface
 * as a success flag, fault code, message and session map.
 */
package org.evletro.library.api;

import java.util.HashMap;
import java.util.Map;

import org.evletro.library.Config;
import org.evletro.library.api.xmlrpc.XMLRPCMethod;
import org.evletro.library.api.xmlrpc.XMLRPCMethodCallback;
import org.caltetec.android.XMLRPCAborded;
import org.caltetec.android.XMLRPCException;
import org.caltetec.android.XMLRPCFault;

public class EvletroAPISession {
	
	public final static String TAG = "EvletroAPISession"; 
			
	private String mAPIKey;
	
	public EvletroAPISession (String jAPIKey){
		mAPIKey = jAPIKey;
	}
	
	/**
	 * Starts evletro.session.init and returns the running call. Returns null without calling when
	 * the API key, any credential or callBack is null or empty. The result reaches callBack only.
	 */
	public XMLRPCMethod init(final String jSpaceName , final String jLogin , final String jPassword,  final EvletroAPISessionInitCallback callBack) {
		
		if(mAPIKey != null && !mAPIKey.equals("") && jSpaceName != null && !jSpaceName.equals("") && jLogin != null && !jLogin.equals("") && jPassword != null && !jPassword.equals("") && callBack != null){
			
			XMLRPCMethod method;
			method = new XMLRPCMethod("evletro.session.init", new XMLRPCMethodCallback() {			
				@Override
				public void callFinished(Object result) {
					
					final Map<String, Object> result_map = (Map<String, Object>)result;
					
					// Success needs both sessionid and sessionType in the reply; otherwise failure
					// is reported with no code or message.
					if(result_map.get("sessionid") != null && result_map.get("sessionType") != null){
						callBack.onInitSession(true, null, null, result_map);
					}
					else{
						callBack.onInitSession(false, null, null, null);
					}
					
				}

				@Override
				public void callXMLRPCFault(XMLRPCFault fault) {
					callBack.onInitSession(false, fault.getFaultCode(), fault.getMessage(), null);
				}

				@Override
				public void callXMLRPCException(XMLRPCException e) {
					// Transport or parsing errors carry no server fault code, so -1 marks them.
					callBack.onInitSession(false, -1, e.getMessage(), null);
				}

				// An aborted call reports nothing, so callBack is not invoked in that case.
				@Override
				public void callXMLRPCAborded(XMLRPCAborded e) {
					
				}				
			});					
			
			// The server receives a single struct argument holding all four fields.
			Map<String,Object> params = new HashMap<String,Object>();
			params.put("apikey", mAPIKey);
			params.put("spacename", jSpaceName);
			params.put("login", jLogin);
			params.put("password", jPassword);
	
			method.call(new Object[] {params});			
			return method;
		}
		else{
			return null;
		}
	}
	
	public interface EvletroAPISessionInitCallback {	
		public void onInitSession(Boolean has_success, Integer faultCode, String message, Map<String, Object> session);	
	}
	
}
