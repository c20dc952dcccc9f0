/*
 * Fetches a user's album list, network and network space count from the XML-RPC service,
 * optionally serving a cached copy first and saving fresh results. Each request method checks the
 * API key, session id and callback. If asked, it then reads a CacheObject keyed by
 * apikey/sessionid plus a fixed name and hands the value to the callback's FromCache method before
 * the request starts. It then starts the remote call and returns it. Results reach the callback's
 * other method later, after the cache is written when saveInCache is set.
 */
package org.evletro.library.api;

import android.content.Context;

import java.io.IOException;
import java.io.OptionalDataException;
import java.util.HashMap;
import java.util.Map;

import org.evletro.library.api.xmlrpc.XMLRPCMethod;
import org.evletro.library.api.xmlrpc.XMLRPCMethodCallback;
import org.evletro.library.cache.CacheObject;
import org.caltetec.android.XMLRPCAborded;
import org.caltetec.android.XMLRPCException;
import org.caltetec.android.XMLRPCFault;

public class EvletroAPIUser {
	
	public final static String TAG = "EvletroAPIUser";
	
	/**
	 * Key and session id form the cache path and are sent with every request; if either is null or
	 * empty, each request method returns null.
	 */
	private String mAPIKey;
	private String mSessionid;
	
	/**
	 * Used only to open cache objects.
	 */
	private Context mContext;
	
	public EvletroAPIUser (Context context, String jAPIKey, String jSessionid){
		
		mContext = context;
		mAPIKey = jAPIKey;
		mSessionid = jSessionid;
		
	}
	
	/**
	 * Passes "preferences" as the album order, which leaves orderby out of the request.
	 */
	public XMLRPCMethod getAlbumList(final int nbFiles, final int previewFileid , final String fileOrderby, final String fileSortType, final EvletroAPIUserGetAlbumListCallback callback,final boolean readFromCache,final boolean saveInCache) {

		return getAlbumList("preferences", nbFiles, previewFileid, fileOrderby, fileSortType, callback, readFromCache, saveInCache);
				
	}
	
	/**
	 * Returns null without calling when the key, session id or callBack is missing; otherwise
	 * onGetAlbumList later reports success, or failure with the fault code or -1.
	 */
	public XMLRPCMethod getAlbumList(final String orderby, final int nbFiles, final int previewFileid , final String fileOrderby, final String fileSortType, final EvletroAPIUserGetAlbumListCallback callBack,final boolean readFromCache,final boolean saveInCache) {
		
		if(mAPIKey != null && !mAPIKey.equals("") && mSessionid != null && !mSessionid.equals("") && callBack != null){
			
			XMLRPCMethod method;
						
			
			if(readFromCache){
				// Same key path and name that updateAlbumListInCache writes.
				CacheObject cacheAlbumList = new CacheObject(mContext, mAPIKey+"/"+mSessionid, "albumList");
				
				try {
					// A null read is skipped and read errors are only printed, so the remote call
					// below runs in every case.
					Object[] myCacheAlbumList = (Object[])cacheAlbumList.readObject();
					if(myCacheAlbumList != null){
						callBack.onGetAlbumListFromCache(true, null, null, myCacheAlbumList);
					}
				} catch (OptionalDataException e) {e.printStackTrace();
				} catch (ClassNotFoundException e) {e.printStackTrace();
				} catch (IOException e) {e.printStackTrace();
				}
			}
			
			method = new XMLRPCMethod("evletro.user.getAlbumList", new XMLRPCMethodCallback() {
				

				@Override
				public void callFinished(Object result) {
					final Object[] result_array = (Object[])result;						
					
					// The cache write comes before the callback runs.
					if(saveInCache){
						updateAlbumListInCache(result_array);
					}
					
					callBack.onGetAlbumList(true, null, null, result_array);
					
				}

				@Override
				public void callXMLRPCFault(XMLRPCFault fault) {
					callBack.onGetAlbumList(false, fault.getFaultCode(), fault.getMessage(), null);
				}

				@Override
				public void callXMLRPCException(XMLRPCException e) {
					callBack.onGetAlbumList(false, -1, e.getMessage(), null);
				}

				// Aborted calls invoke no callback.
				@Override
				public void callXMLRPCAborded(XMLRPCAborded e) {
					
				}

			});					
			
			Map<String,Object> params = new HashMap<String,Object>();
			params.put("apikey", mAPIKey);
			params.put("sessionid", mSessionid);
			// A null order or "preferences" omits orderby; any other value is sent as given.
			if(orderby != null && !orderby.equals("preferences")){
				params.put("orderby", orderby);
			}
			// type is fixed at 0 for every request from this method.
			params.put("type", 0);
			params.put("nbFiles", nbFiles);
			params.put("previewFileid", previewFileid);
			params.put("fileOrderby", fileOrderby);
			params.put("fileSortType", fileSortType);
	
			method.call(new Object[] {params});			
			return method;			
		}
		else{
			return null;
		}		
	}
	
	/**
	 * Writes the albumList entry that getAlbumList reads when readFromCache is set.
	 */
	public void updateAlbumListInCache(Object[] myAlbumList){
	
		CacheObject cacheAlbumList = new CacheObject(mContext, mAPIKey+"/"+mSessionid, "albumList");
		cacheAlbumList.writeObject(myAlbumList);
		
	}
	
	/**
	 * Same flow as getAlbumList with no request options; the result stays an untyped Object
	 * instead of being cast to an array.
	 */
	public XMLRPCMethod getNumberSpaceInNetwork(final EvletroAPIUserGetNumberSpaceInNetworkCallback callBack,final boolean readFromCache,final boolean saveInCache){
		
		if(mAPIKey != null && !mAPIKey.equals("") && mSessionid != null && !mSessionid.equals("") && callBack != null){
			
			XMLRPCMethod method;
			
			if(readFromCache){
				CacheObject cacheSpaceInNetwork = new CacheObject(mContext, mAPIKey+"/"+mSessionid, "spaceInNetwork");
				
				try {
					Object myCacheSpaceInNetwork = cacheSpaceInNetwork.readObject();
					if(myCacheSpaceInNetwork != null){
						callBack.onGetNumberSpaceInNetworkFromCache(true, null, null, myCacheSpaceInNetwork);
					}
				} catch (OptionalDataException e) {e.printStackTrace();
				} catch (ClassNotFoundException e) {e.printStackTrace();
				} catch (IOException e) {e.printStackTrace();
				}
			}
			
			method = new XMLRPCMethod("evletro.user.getNumberSpaceInNetwork", new XMLRPCMethodCallback() {			
				@Override
				public void callFinished(Object result) {
					
					
					
					if(saveInCache){
						updateNumberSpaceInNetworkInCache(result);
					}
					
					callBack.onGetNumberSpaceInNetwork(true, null, null, result);
					
				}

				@Override
				public void callXMLRPCFault(XMLRPCFault fault) {
					callBack.onGetNumberSpaceInNetwork(false, fault.getFaultCode(), fault.getMessage(), null);
				}

				@Override
				public void callXMLRPCException(XMLRPCException e) {
					callBack.onGetNumberSpaceInNetwork(false, -1, e.getMessage(), null);
				}

				@Override
				public void callXMLRPCAborded(XMLRPCAborded e) {
					
				}				
			});					
			
			Map<String,Object> params = new HashMap<String,Object>();
			params.put("apikey", mAPIKey);
			params.put("sessionid", mSessionid);
	
			method.call(new Object[] {params});			
			return method;
		}
		else{
			return null;
		}
	}
	
	/**
	 * Writes the spaceInNetwork entry that getNumberSpaceInNetwork reads from cache.
	 */
	public void updateNumberSpaceInNetworkInCache(Object mySpaceInNetwork){
	
		CacheObject cacheSpaceInNetwork = new CacheObject(mContext, mAPIKey+"/"+mSessionid, "spaceInNetwork");
		cacheSpaceInNetwork.writeObject(mySpaceInNetwork);		
		
	}
	
/**
 * Same flow for the network list: a cached copy under "network" first, then the remote reply cast
 * to an Object array.
 */
public XMLRPCMethod getNetwork(final EvletroAPIUserGetNetworkCallback callBack,final boolean readFromCache,final boolean saveInCache){
		
		if(mAPIKey != null && !mAPIKey.equals("") && mSessionid != null && !mSessionid.equals("") && callBack != null){
			
			XMLRPCMethod method;
			
			if(readFromCache){
				CacheObject cacheNetwork = new CacheObject(mContext, mAPIKey+"/"+mSessionid, "network");
				
				try {
					Object[] myCacheNetwork = (Object[])cacheNetwork.readObject();
					if(myCacheNetwork != null){
						callBack.onGetNetworkFromCache(true, null, null, myCacheNetwork);
					}
				} catch (OptionalDataException e) {e.printStackTrace();
				} catch (ClassNotFoundException e) {e.printStackTrace();
				} catch (IOException e) {e.printStackTrace();
				}
			}
			
			method = new XMLRPCMethod("evletro.user.getNetwork", new XMLRPCMethodCallback() {			
				@Override
				public void callFinished(Object result) {
					
					// A reply that is not an array throws ClassCastException inside this callback.
					final Object[] my_result = (Object[])result;
					
					if(saveInCache){
						updateNetworkInCache(my_result);
					}
					
					callBack.onGetNetwork(true, null, null, my_result);
					
				}

				@Override
				public void callXMLRPCFault(XMLRPCFault fault) {
					callBack.onGetNetwork(false, fault.getFaultCode(), fault.getMessage(), null);
				}

				@Override
				public void callXMLRPCException(XMLRPCException e) {
					callBack.onGetNetwork(false, -1, e.getMessage(), null);
				}

				@Override
				public void callXMLRPCAborded(XMLRPCAborded e) {
					
				}				
			});					
			
			Map<String,Object> params = new HashMap<String,Object>();
			params.put("apikey", mAPIKey);
			params.put("sessionid", mSessionid);
	
			method.call(new Object[] {params});			
			return method;
		}
		else{
			return null;
		}
	}
	
	/**
	 * Writes the network entry that getNetwork reads when readFromCache is set.
	 */
	public void updateNetworkInCache(Object[] myNetwork){
	
		CacheObject cacheNetwork = new CacheObject(mContext, mAPIKey+"/"+mSessionid, "network");
		cacheNetwork.writeObject(myNetwork);
		
	}

	/**
	 * Each interface pairs a FromCache method, called before the request starts, with one for the
	 * remote result; failures pass false, a fault code or -1, a message and a null result.
	 */
	public interface EvletroAPIUserGetAlbumListCallback {
		public void onGetAlbumListFromCache(Boolean has_success, Integer faultCode, String message, Object[] result);
		public void onGetAlbumList(Boolean has_success, Integer faultCode, String message, Object[] result);
	}
	
	public interface EvletroAPIUserGetNetworkCallback {
		public void onGetNetworkFromCache(Boolean has_success, Integer faultCode, String message, Object[] result);
		public void onGetNetwork(Boolean has_success, Integer faultCode, String message, Object[] result);
	}
	
	public interface EvletroAPIUserGetNumberSpaceInNetworkCallback {
		public void onGetNumberSpaceInNetworkFromCache(Boolean has_success, Integer faultCode, String message, Object result);
		public void onGetNumberSpaceInNetwork(Boolean has_success, Integer faultCode, String message, Object result);
	}	
	
	
}
