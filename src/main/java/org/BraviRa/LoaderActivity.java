/*
 * Runs the startup screen that picks, from stored accounts and the launch link, which screen to
 * open and with which server session. onCreate draws the layout and scans accounts on a worker
 * thread, then posts callBack to the main thread. callBack branches on the link's _sessionid,
 * param or space query parameter or, with no link, on whether an account was found. Each branch is
 * a chain of asynchronous XML-RPC calls whose callbacks write the session into static Config
 * fields and start the next call or the target activities; most failures show a Toast and finish.
 */
package org.BraviRa;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.DisplayMetrics;
import android.widget.TextView;
import android.widget.Toast;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.evletro.Config;
import org.evletro.Utils;
import org.evletro.activity.ContactActivity;
import org.evletro.activity.FirstUseActivity;
import org.evletro.activity.HomeActivity;
import org.evletro.activity.InvitedConnectActivity;
import org.evletro.activity.LibraryActivity;
import org.evletro.decrypt.DecryptParamsManager;
import org.evletro.library.api.xmlrpc.XMLRPCMethod;
import org.evletro.library.api.xmlrpc.XMLRPCMethodCallback;
import org.evletro.library.cache.CacheManager;
import org.evletro.library.upload.UploadFileDB;
import org.evletro.library.upload.UploadFileUtils;
import org.caltetec.android.XMLRPCAborded;
import org.caltetec.android.XMLRPCException;
import org.caltetec.android.XMLRPCFault;

public class LoaderActivity extends Activity
{
	/**
	 * Action of the broadcast that callBack sends whenever the launch intent carries data, before
	 * the link's query parameters are examined.
	 */
	public static String intentLaunchFromFriend = "load_launch_from_friends";
	/**
	 * Delay and repeat period of loaderTimer, in milliseconds. startEvletroActivity cancels the
	 * timer on its first run, so the first-use screen opens about one second after the scan finds
	 * no account.
	 */
	protected static final int INTERVAL = 1000;
	protected static final String TAG = "LoaderActivity";
	/**
	 * Created only when no account was found. Both startEvletroActivity and onDestroy cancel it,
	 * so a run that is still scheduled cannot start the first-use screen after the activity is
	 * gone.
	 */
	protected Timer loaderTimer;
	/**
	 * Copy of the move_to_back launch extra, passed on to FirstUseActivity and, on some paths, to
	 * HomeActivity.
	 */
	private boolean taskToBack;
	
	/**
	 * Launch link kept for the failure and comparison callbacks, which read its space parameter
	 * again. It is set back to null when the link has none of the recognised parameters, which
	 * sends startup down the no-link path.
	 */
	private Uri uri;
	private String url;
	/**
	 * Static list of the user's network entries, rebuilt by both getNetwork calls. Each map is
	 * tagged with its index under position. initContact and connectToNetwork send its size as the
	 * numberSpaces extra, and addNetwork appends to it.
	 */
	public static ArrayList<Map<String, Object>> networks;
	/**
	 * Written by the account scan on the worker thread and read by callBack after the post to the
	 * main looper, so every branch decision sees the finished scan. It becomes true once any
	 * matching account yields a token.
	 */
	private boolean accountExist;
	
	private List<Map<String, Object>> listDecrypt;
	Map<String, Object> mapToDecrypt = new HashMap<String, Object>();
	private DecryptParamsManager decryptParamsManager;
	
	/**
	 * Session restored from shared preferences by initPreferences. When nothing was saved the
	 * defaults are an empty string and 0.
	 */
	private String lastSessionid;
	private int lastSessionType;
	
	/**
	 * Lets the account scan hand control back to the activity on the main thread once Config.TOKEN
	 * and accountExist are known.
	 */
	public interface InitCallback
	{
		public void callbackOnCreate(Context context);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceBundle)
	{
		super.onCreate(savedInstanceBundle);
		
		// Config.init runs before any other use of Config below. TEMP_CONNECTION starts false on
		// every creation and is set true later only by getNumberOfSpacesTempAccount.
		Config.init(getApplicationContext());
		Config.TEMP_CONNECTION = false;
		
		// With move_to_back true the whole task is sent behind other apps at once, while the
		// loading work below still runs.
		taskToBack = this.getIntent().getBooleanExtra("move_to_back", false);
		if (taskToBack)
		{
			moveTaskToBack(true);
		}
		
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Config.tab chooses the layout from the display metrics. Only the phone layout is locked
		// to portrait.
		boolean isTablet = Config.tab(metrics, getApplicationContext());
		if (isTablet)
		{
			this.setContentView(R.layout.loader_activity_tablet);
		}
		else
		{
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			this.setContentView(R.layout.loader_activity);
		}
		
		String copyright = String.format(getString(R.string.lbl_copyright_html_white), getString(R.string.copyright_year));
		TextView tvCopyright = (TextView) findViewById(R.id.copyright);
		tvCopyright.setText(Html.fromHtml(copyright));
		
		// called when call decryptParams is done
		decryptParamsManager = new DecryptParamsManager(new DecryptParamsManager.DecryptParamsManagerCallback()
		{
			@Override
			public void onDecryptParams(Boolean isXMLRPC_OK, Integer xmlrpcFaultCode, String xmlrpcException, Map<String, Object> decryptParams)
			{
				if (isXMLRPC_OK)
				{
					manageXMLRPC_OK_DecryptParams(decryptParams);
				}
				else if (xmlrpcFaultCode.intValue() == -1)
				{
					manageXMLRPCException_DecryptParams(xmlrpcException);
				}
				else
				{
					manageXMLRPCFault_DecryptParams(xmlrpcFaultCode);
				}
			}
		});
		
		// AccountManagerFuture.getResult blocks until the token is available, so the account scan
		// runs off the main thread.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				accountExist = false;
				AccountManager accountManager = AccountManager.get(getApplicationContext());
				Account accounts[] = accountManager.getAccounts();
				// Every account of the app's authenticator type is tried. If several succeed, the
				// last one's token and name stay in Config. A failure on one account is printed
				// and skipped, and accountExist keeps whatever the earlier accounts left.
				for (int i = 0 ; i < accounts.length ; i++)
				{
					if (accounts[i].type.equals("org.evletro.authenticator"))
					{
						try
						{
							// notifyAuthFailure is false and no callback or handler is given, so
							// the result is read only through the blocking getResult on the next
							// line.
							AccountManagerFuture<Bundle> accFut = AccountManager.get(LoaderActivity.this).getAuthToken(accounts[i], "auth.token", false, null, null);
							Bundle authTokenBundle = accFut.getResult();
							Config.TOKEN = authTokenBundle.getString(AccountManager.KEY_AUTHTOKEN).toString();
							Config.ACCOUNT_EMAIL = authTokenBundle.getString(AccountManager.KEY_ACCOUNT_NAME).toString();
							accountExist = true;
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}
				
				// Posting to the main looper runs callBack on the UI thread after the scan has
				// finished. It can then start activities and XML-RPC calls with accountExist and
				// Config.TOKEN already settled.
				new Handler(LoaderActivity.this.getMainLooper())
					.post(new Runnable()
					{
						@Override
						public void run()
						{
							callBack.callbackOnCreate(LoaderActivity.this);
						}
					});
			}
		}).start();
	}
	
	/**
	 * Preferences file that keeps the last session id and type between launches. setPreferences
	 * writes it and initPreferences reads it.
	 */
	private static final String PREFS_NAME = "EvletroViewer_lastConnection";
	
	/**
	 * Link parameters are tested in a fixed order: _sessionid, then param, then space. A link
	 * carrying both param and space therefore decrypts param and keeps space only for the fallback
	 * handlers. getBooleanQueryParameter treats a missing key, or a value of false or 0, as false,
	 * so such a value skips that branch.
	 */
	InitCallback callBack = new InitCallback()
	{
		@Override
		public void callbackOnCreate(Context context)
		{
			LoaderActivity loader = ((LoaderActivity)context);
			if (loader.getIntent().getData() != null)
			{
				// broadcast that the app was opened from a link
				Intent icontact = new Intent(intentLaunchFromFriend);
				sendBroadcast(icontact);
				
				uri = loader.getIntent().getData();
				if (uri != null)
				{
					// A link with _sessionid opens that existing server session directly through
					// initSession.
					if (uri.getBooleanQueryParameter("_sessionid", false))
					{
						String sessionid = uri.getQueryParameter("_sessionid");
						initSession(sessionid);
					}
					else if (uri.getBooleanQueryParameter("param", false))
					{
						String paramCrypt = uri.getQueryParameter("param");
						decryptParamsManager.decryptParams(Config.APIKEY, paramCrypt);
					}
					else if (uri.getBooleanQueryParameter("space", false))
					{
						String space = uri.getQueryParameter("space");
						// A link with only space opens the invitation screen for that space
						// without contacting the server here.
						Intent inviteConnectActivity = new Intent(LoaderActivity.this, InvitedConnectActivity.class);
						inviteConnectActivity.putExtra("spacename", space);
						startActivity(inviteConnectActivity);
						finish();
					}
					else
					{
						// None of the recognised parameters: clearing uri lets the no-link startup
						// below run as for a normal launch.
						uri = null;
					}
				}
			}
			// uri is null here for a launch without data or for a link whose parameters were not
			// recognised. The link branches above leave uri set, so they skip this block.
			if (uri == null)
			{
				// No account: the timer opens the first-use screen after INTERVAL milliseconds.
				if (!accountExist)
				{
					loaderTimer = new Timer();
					loaderTimer.schedule(new TimerTask()
					{
						@Override
						public void run()
						{
							startEvletroActivity();
						}
					}, INTERVAL, INTERVAL);
				}
				else if (!Config.TOKEN.equals(""))
				{	

					// An account with a token first tries the session saved by the last launch and
					// opens a new token session only when none was saved. If an account exists but
					// Config.TOKEN is empty, neither branch runs.
					initPreferences();
					if (lastSessionid != null && !lastSessionid.equals(""))
					{	
						// Config is filled before reinitSession answers, so the session values are
						// already in place. If the server rejects the saved session, reinitSession
						// falls back to connect with the token.
						Config.SESSION_ID = lastSessionid;
						Config.SESSION_TYPE = lastSessionType;
						reinitSession(lastSessionid);
					}
					else
					{
						connect(Config.TOKEN);
					}
				}
			}
		}
	};
	
	/**
	 * Cancelling first stops the repeating timer, so the first-use screen starts once. When called
	 * from the TimerTask, this runs on the timer's thread.
	 */
	public void startEvletroActivity()
	{
		if (loaderTimer != null)
		{
			loaderTimer.cancel();
		}
		
		Intent newActivity = new Intent(this, FirstUseActivity.class);
		newActivity.putExtra("move_to_back", taskToBack);
		startActivity(newActivity);
		finish();
	}
	
	@Override
	public void onDestroy()
	{
		if (loaderTimer != null)
		{
			loaderTimer.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Any decrypt fault, whatever its code, falls back to the invitation screen, carrying the
	 * link's space value when there is one.
	 */
	protected void manageXMLRPCFault_DecryptParams(Integer faultCode)
	{
		Intent inviteConnectActivity = new Intent(LoaderActivity.this, InvitedConnectActivity.class);
		if (uri != null && uri.getBooleanQueryParameter("space", false))
		{
			String spacename = uri.getQueryParameter("space");
			inviteConnectActivity.putExtra("spacename", spacename);
		}
		startActivity(inviteConnectActivity);
		finish();
	}
	
	/**
	 * Same fallback as for a fault. The exception text is not shown, and the invitation screen
	 * opens with the link's space if present.
	 */
	protected void manageXMLRPCException_DecryptParams(String exception)
	{
		Intent inviteConnectActivity = new Intent(LoaderActivity.this, InvitedConnectActivity.class);
		if (uri != null && uri.getBooleanQueryParameter("space", false))
		{
			String spacename = uri.getQueryParameter("space");
			inviteConnectActivity.putExtra("spacename", spacename);
		}
		startActivity(inviteConnectActivity);
		finish();
	}
	
	/**
	 * Continues after the encrypted param was decrypted. The result counts as complete only when
	 * login, spacename and passwd are all present. If any one of the three is missing, the code
	 * takes the same path as for a null result.
	 */
	protected void manageXMLRPC_OK_DecryptParams(Map<String, Object> result)
	{
		if (result == null ||
				(result.get("login") == null ||
						result.get("spacename") == null ||
								result.get("passwd") == null))
		{
			// Incomplete result with an account: if the link names a space, the token session's
			// network is searched for it. Without a space the activity finishes and starts no
			// other screen.
			if (accountExist)
			{
				if (uri != null && uri.getBooleanQueryParameter("space", false))
				{
					String invitedSpace = null;
					String spacename = uri.getQueryParameter("space");
					invitedSpace = spacename;
					
					getSessionIdToCompare(Config.TOKEN, invitedSpace);
				}
				else
				{
					finish();
				}
			}
			else
			{
				// Incomplete result without an account goes to the invitation screen, as the
				// decrypt failures do.
				Intent inviteConnectActivity = new Intent(LoaderActivity.this, InvitedConnectActivity.class);
				if (uri != null && uri.getBooleanQueryParameter("space", false))
				{
					String spacename = uri.getQueryParameter("space");
					inviteConnectActivity.putExtra("spacename", spacename);
				}
				startActivity(inviteConnectActivity);
				finish();
			}
		}
		else
		{
			// Complete credentials: with an account they are matched against, or added to, the
			// user's network through a token session. Without one they open a session directly,
			// which may then create a token.
			final String spacename = result.get("spacename").toString();
			final String username = result.get("login").toString();
			final String password = result.get("passwd").toString();
			
			if (accountExist)
			{
				initSessionToAddNetwork(spacename, username, password);
			}
			else
			{    			
				connect(spacename, username, password);
			}
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		boolean isTablet = Config.tab(metrics, getApplicationContext());
		if (isTablet)
		{
			LoaderActivity.this.setContentView(R.layout.loader_activity_tablet);
		}
		else
		{
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			this.setContentView(R.layout.loader_activity);
		}
		
		String copyright = String.format(getString(R.string.lbl_copyright_html_white), getString(R.string.copyright_year));
		TextView tvCopyright = (TextView) findViewById(R.id.copyright);
		tvCopyright.setText(Html.fromHtml(copyright));
	}
	
	/**
	 * Fills lastSessionid and lastSessionType. With nothing saved they become an empty string and
	 * 0, and callBack then takes the connect path.
	 */
	private void initPreferences()
	{
		// Restore preferences
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		lastSessionid = settings.getString("sessionid", "");
		lastSessionType = settings.getInt("sessionType", 0);
	}

	/**
	 * commit writes synchronously, so the session is stored before the next call in the chain
	 * starts.
	 */
	private void setPreferences(String sessionID, int sessionType)
	{
		// Save preferences
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("sessionid", sessionID);
		editor.putInt("sessionType", sessionType);
		editor.commit();
	}
	
	/**
	 * Checks a saved session id with evletro.session.getProperties. On success the session type
	 * comes from the saved preference, not the server result, and only this session's cache is
	 * cleared. Upload thumbnails are dropped only when the upload database is empty: 0 files
	 * removes them, 2 keeps them. The space count then decides the next screen.
	 */
	public void reinitSession(final String sessionID)
	{	
		Map<String, Object> params;
		XMLRPCMethod method = new XMLRPCMethod("evletro.session.getProperties", new XMLRPCMethodCallback()
		{
			@Override
			public void callFinished(Object arg0)
			{
				Map<String, Object> result = (Map<String, Object>) arg0;
				Config.SESSION_ID = sessionID;
				Config.SESSION_TYPE = lastSessionType;
				Config.SPACE_NAME = (String) result.get("spacename");
				
				CacheManager cacheManager = new CacheManager(LoaderActivity.this);
				cacheManager.clearSessionCache(sessionID);
				UploadFileDB uploadFileDB = new UploadFileDB(LoaderActivity.this);
				uploadFileDB.open();
				int nbFile = uploadFileDB.getNbFile();
				uploadFileDB.close();
				if (nbFile == 0)
				{
					UploadFileUtils.removeThumbnailsFromCache(getApplicationContext());
				}
				
				getNumberOfSpaces(Config.APIKEY, Config.SESSION_ID, false, null);
			}
			
			// A fault on the saved session is not shown to the user. A fresh session is requested
			// with the stored token instead.
			@Override
			public void callXMLRPCFault(XMLRPCFault arg0)
			{
				connect(Config.TOKEN);
			}
			
			@Override
			public void callXMLRPCException(XMLRPCException arg0)
			{
				// A transport error ends startup with the connection-failure Toast.
				Toast.makeText(getApplicationContext(), (arg0.getCause() instanceof ConnectException)?getString(R.string.err_fail_connect):getString(R.string.err_fail_connect), Toast.LENGTH_LONG).show();
				finish();
			}
			
			@Override
			public void callXMLRPCAborded(XMLRPCAborded arg0)
			{
			}
		});
		params = new HashMap<String, Object>();
		params.put("apikey", Config.APIKEY);
		params.put("sessionid", sessionID);
		method.call(new Object[]{params});
	}
	
	/**
	 * Opens the session named by a link. The session id, type and space name come from the server
	 * result rather than the argument. The cached contact list is cleared, and getUserProperties
	 * follows with an empty user name and password.
	 */
	public void initSession(String sessionID)
	{
        Map<String, Object> params;
        XMLRPCMethod method = new XMLRPCMethod("evletro.session.getProperties", new XMLRPCMethodCallback()
        {
            @Override
            public void callFinished(Object arg0)
            {
                Map<String, Object> result = (Map<String, Object>) arg0;
                Config.SESSION_ID = (String) result.get("sessionid");
                Config.SESSION_TYPE = (Integer) result.get("sessionType");
                Config.SPACE_NAME = (String) result.get("spacename");
                ContactActivity.contacts = null;
                getUserProperties(result.get("sessionid").toString(), ((Integer)result.get("sessionType")).intValue(), "", result.get("spacename").toString(), "");
            }
            
            @Override
            public void callXMLRPCFault(XMLRPCFault arg0)
            {
                // The message depends on the fault code: 302 gives bad login and 300 gives
                // authentication failed. 202, 203, 205 or 206 give service unavailable, any other
                // code below 202 gives internal error, and anything else gives unknown error. For
                // example, 201 gives the internal-error text and 204 the unknown-error text.
                Toast.makeText(getApplicationContext(),(arg0.getFaultCode()==302)?getString(R.string.alt_bad_login):(arg0.getFaultCode()==300)?getString(R.string.err_authentification_failed):(arg0.getFaultCode()==202 || arg0.getFaultCode()==203 || arg0.getFaultCode()==205 || arg0.getFaultCode()==206)?getString(R.string.txt_evletro_unavailable):(arg0.getFaultCode()<202)?getString(R.string.err_internal_evletro):getString(R.string.alt_unknown_error), Toast.LENGTH_LONG).show();
                finish();
            }
            
            @Override
            public void callXMLRPCException(XMLRPCException arg0)
            {
                Context context = getApplicationContext();
                // When Config.internet reports true the generic error is shown, otherwise the
                // network error. The other exception handlers make the same choice.
                Toast.makeText(context, Config.internet(context)?getString(R.string.err_unknown):getString(R.string.err_network), Toast.LENGTH_LONG).show();
                finish();
            }
            
            @Override
            public void callXMLRPCAborded(XMLRPCAborded arg0)
            {
            }
        });
        params = new HashMap<String, Object>();
        params.put("apikey", Config.APIKEY);
        params.put("sessionid", sessionID);
        method.call(new Object[]{params});
	}
	
	/**
	 * Opens a new session from the stored token. The new id and type are saved to preferences for
	 * the next launch's reinitSession. Unlike reinitSession, this clears the whole cache.
	 */
	public void connect(String token)
	{
		Map<String, Object> params;
		XMLRPCMethod method = new XMLRPCMethod("evletro.session.initWithToken", new XMLRPCMethodCallback()
		{
			@Override
			@SuppressWarnings("unchecked")
			public void callFinished(Object result)
			{
				Map<String, Object> resul = (Map<String, Object>) result;
				Config.SESSION_ID = (String) resul.get("sessionid");
				Config.SESSION_TYPE = (Integer) resul.get("sessionType");
				Config.SPACE_NAME = (String) resul.get("spacename");
				setPreferences(Config.SESSION_ID, Config.SESSION_TYPE);
				
				CacheManager cacheManager = new CacheManager(LoaderActivity.this);
				cacheManager.clear();
				UploadFileDB uploadFileDB = new UploadFileDB(LoaderActivity.this);
				uploadFileDB.open();
				int nbFile = uploadFileDB.getNbFile();
				uploadFileDB.close();
				if (nbFile == 0)
				{
					UploadFileUtils.removeThumbnailsFromCache(getApplicationContext());
				}

				getNumberOfSpaces(Config.APIKEY, Config.SESSION_ID, false, null);
			}
			
			@Override
			public void callXMLRPCFault(XMLRPCFault arg0)
			{
				Context context = getApplicationContext();
				// Utils.manageFaultCode gets the first chance to word the message. Only a null or
				// empty answer falls back to the local code mapping, which here also handles 302.
				String messageAlert = Utils.manageFaultCode(arg0, context);
				if (messageAlert == null || messageAlert.equals(""))
				{
					messageAlert = (arg0.getFaultCode()==302)?getString(R.string.alt_bad_login):(arg0.getFaultCode()==300)?getString(R.string.err_authentification_failed):(arg0.getFaultCode()==202 || arg0.getFaultCode()==203 || arg0.getFaultCode()==205 || arg0.getFaultCode()==206)?getString(R.string.txt_evletro_unavailable):(arg0.getFaultCode()<202)?getString(R.string.err_internal_evletro):getString(R.string.alt_unknown_error);
				}
				Toast.makeText(context, messageAlert, Toast.LENGTH_LONG).show();
				finish();
			}
			
			@Override
			public void callXMLRPCException(XMLRPCException arg0)
			{
				Context context = getApplicationContext();
				Toast.makeText(context, Config.internet(context)?getString(R.string.err_unknown):getString(R.string.err_network), Toast.LENGTH_LONG).show();
				finish();
			}
			
			@Override
			public void callXMLRPCAborded(XMLRPCAborded arg0)
			{
			}
			
		});
		
		params = new HashMap<String, Object>();
		params.put("apikey", Config.APIKEY);
		params.put("token", token);
		method.call(new Object[]{params});
	}
	
	
	/**
	 * Reached when a credential login gives session type 0 without an account. The returned token
	 * and the login go into Config, and getNumberOfSpaces runs with addAccount true so the
	 * password is passed on to HomeActivity.
	 */
	public void createToken(final String sessionID, final String login, final String password)
	{
		Map<String, Object> params;
		XMLRPCMethod method = new XMLRPCMethod("evletro.session.getToken", new XMLRPCMethodCallback()
		{
			@Override
			public void callFinished(Object arg0)
			{
				Map<String, Object> result = (Map<String, Object>) arg0;
				Config.TOKEN = result.get("token").toString();
				Config.USER_NAME = login;
				getNumberOfSpaces(Config.APIKEY, sessionID, true, password);
			}
			
			@Override
			public void callXMLRPCFault(XMLRPCFault arg0)
			{
				Context context = getApplicationContext();
				// Same mapping as elsewhere, but 302 has no case of its own here, so it falls
				// through to the unknown-error text.
				Toast.makeText(context,(arg0.getFaultCode()==300)?getString(R.string.err_authentification_failed):(arg0.getFaultCode()==202 || arg0.getFaultCode()==203 || arg0.getFaultCode()==205 || arg0.getFaultCode()==206)?getString(R.string.txt_evletro_unavailable):(arg0.getFaultCode()<202)?getString(R.string.err_internal_evletro):getString(R.string.alt_unknown_error), Toast.LENGTH_LONG).show();
				finish();
			}
			
			@Override
			public void callXMLRPCException(XMLRPCException arg0)
			{
				Context context = getApplicationContext();
				Toast.makeText(context, Config.internet(context)?getString(R.string.err_unknown):getString(R.string.err_network), Toast.LENGTH_LONG).show();
				finish();
			}
			
			@Override
			public void callXMLRPCAborded(XMLRPCAborded arg0)
			{
			}
			
		});
		params = new HashMap<String, Object>();
		params.put("apikey", Config.APIKEY);
		params.put("sessionid", sessionID);
		method.call(new Object[]{params});
	}
	
	
	/**
	 * Overload used after a link session or a credential login. It records whether video streaming
	 * is on. For session type 0 it then asks for the space count as a temporary account; for any
	 * other type it opens LibraryActivity at once.
	 */
	public void getUserProperties(final String sessionID, final int sessionType, final String username, final String spacename, final String password)
	{
		Map<String, Object> params;
		XMLRPCMethod method = new XMLRPCMethod("evletro.user.getProperties", new XMLRPCMethodCallback()
		{
			@Override
			public void callFinished(Object arg0)
			{
				Map<String, Object> result = (Map<String, Object>) arg0;
				String videoStreaming = result.get("video_streaming").toString();
				// Only the exact string 1 turns streaming on. Any other value, such as 0 or true,
				// stores 0.
				if (videoStreaming.equals("1"))
				{
					streamingVideo = 1;
				}
				else
				{
					streamingVideo = 0;
				}
				
				if (sessionType == 0)
				{
					// Passing addAccount false makes getNumberOfSpacesTempAccount set
					// Config.TEMP_CONNECTION to true.
					getNumberOfSpacesTempAccount(Config.APIKEY, sessionID, false, password);
				}
				else
				{	
					Intent intent = new Intent(LoaderActivity.this, LibraryActivity.class);
					intent.putExtra("apikey", Config.APIKEY);
					intent.putExtra("sessionType", String.valueOf(Config.SESSION_TYPE));
					intent.putExtra("sessionid", Config.SESSION_ID);
					intent.putExtra("spaceName", Config.SPACE_NAME);
					intent.putExtra("userName", Config.USER_NAME);
					intent.putExtra("streamingVideo", String.valueOf(streamingVideo));
					startActivityForResult (intent, 0);
					finish();
				}
			}
			
			@Override
			public void callXMLRPCFault(XMLRPCFault arg0)
			{
				Context context = getApplicationContext();
				Toast.makeText(context, (arg0.getFaultCode()==302)?getString(R.string.alt_bad_login):(arg0.getFaultCode()==300)?getString(R.string.err_authentification_failed):(arg0.getFaultCode()==202 || arg0.getFaultCode()==203 || arg0.getFaultCode()==205 || arg0.getFaultCode()==206)?getString(R.string.txt_evletro_unavailable):(arg0.getFaultCode()<202)?getString(R.string.err_internal_evletro):getString(R.string.alt_unknown_error), Toast.LENGTH_LONG).show();
				finish();
			}
			
			@Override
			public void callXMLRPCException(XMLRPCException arg0)
			{
				Context context = getApplicationContext();
				Toast.makeText(context, Config.internet(context)?getString(R.string.err_unknown):getString(R.string.err_network), Toast.LENGTH_LONG).show();
				finish();
			}
			
			@Override
			public void callXMLRPCAborded(XMLRPCAborded arg0)
			{
			}
			
		});
		params = new HashMap<String, Object>();
		params.put("apikey", Config.APIKEY);
		params.put("sessionid", sessionID);
		method.call(new Object[]{params});
	}
	
	/**
	 * Set by either getUserProperties overload and sent as the streamingVideo extra. It stays 0 on
	 * paths that never call them.
	 */
	private int streamingVideo;

	/**
	 * Overload used after getNumberOfSpaces. Besides the streaming flag it copies email, first
	 * name and last name into Config only when present, so missing keys keep earlier values. The
	 * space count then picks the screens.
	 */
	public void getUserProperties(final String sessionID, final String numberOfSpaces, final boolean addAccount, final String password)
	{
		Map<String, Object> params;
		XMLRPCMethod method = new XMLRPCMethod("evletro.user.getProperties", new XMLRPCMethodCallback()
		{
			@Override
			public void callFinished(Object arg0)
			{
				Map<String, Object> result = (Map<String, Object>) arg0;
				String videoStreaming = result.get("video_streaming").toString();
				if (videoStreaming.equals("1"))
				{
					streamingVideo = 1;
				}
				else
				{
					streamingVideo = 0;
				}
				
				if (result.get("email") != null) Config.ACCOUNT_EMAIL = result.get("email").toString();
				if (result.get("firstname") != null) Config.FIRSTNAME = result.get("firstname").toString();
				if (result.get("lastname") != null) Config.LASTNAME = result.get("lastname").toString();

				// A non-zero count opens HomeActivity alone. A count of 0 opens HomeActivity with
				// CLEAR_TOP and NEW_TASK, and LibraryActivity above it. For example, numberSpaces
				// 3 opens one screen and 0 opens both. parseInt throws on a count that is not a
				// number.
				if (numberOfSpaces != null && Integer.parseInt(numberOfSpaces) != 0)
				{
					Intent networkIntent = new Intent(LoaderActivity.this, HomeActivity.class);
					networkIntent.putExtra("apikey", Config.APIKEY);
					networkIntent.putExtra("sessionType", String.valueOf(Config.SESSION_TYPE));
					networkIntent.putExtra("sessionid", Config.SESSION_ID);
					networkIntent.putExtra("userName", Config.USER_NAME);
					networkIntent.putExtra("spaceName", Config.SPACE_NAME);
					networkIntent.putExtra("move_to_back", taskToBack);
					networkIntent.putExtra("selectMode", false);
					networkIntent.putExtra("accountExist", accountExist);
					networkIntent.putExtra("password", password);
					networkIntent.putExtra("numberSpaces", numberOfSpaces.toString());
					networkIntent.putExtra("streamingVideo", String.valueOf(streamingVideo));
					startActivity(networkIntent);
				}
				else
				{
					Intent networkIntent = new Intent(LoaderActivity.this, HomeActivity.class);
					networkIntent.putExtra("apikey", Config.APIKEY);
					networkIntent.putExtra("sessionType", String.valueOf(Config.SESSION_TYPE));
					networkIntent.putExtra("sessionid", Config.SESSION_ID);
					networkIntent.putExtra("userName", Config.USER_NAME);
					networkIntent.putExtra("spaceName", Config.SPACE_NAME);
					networkIntent.putExtra("move_to_back", taskToBack);
					networkIntent.putExtra("selectMode", false);
					networkIntent.putExtra("accountExist", accountExist);
					networkIntent.putExtra("password", password);
					networkIntent.putExtra("numberSpaces", numberOfSpaces.toString());
					networkIntent.putExtra("streamingVideo", String.valueOf(streamingVideo));
					networkIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					networkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(networkIntent);
					
					// Started after HomeActivity, so the library screen ends up on top of it.
					Intent intent = new Intent(LoaderActivity.this, LibraryActivity.class);
					intent.putExtra("apikey", Config.APIKEY);
					intent.putExtra("sessionType", String.valueOf(Config.SESSION_TYPE));
					intent.putExtra("sessionid", Config.SESSION_ID);
					intent.putExtra("userName", Config.USER_NAME);
					intent.putExtra("spaceName", Config.SPACE_NAME);
					intent.putExtra("selectMode", false);
					intent.putExtra("streamingVideo", String.valueOf(streamingVideo));
					startActivity(intent);
				}
				finish();
			}
			
			@Override
			public void callXMLRPCFault(XMLRPCFault arg0)
			{
				Context context = getApplicationContext();
				Toast.makeText(context, (arg0.getFaultCode()==302)?getString(R.string.alt_bad_login):(arg0.getFaultCode()==300)?getString(R.string.err_authentification_failed):(arg0.getFaultCode()==202 || arg0.getFaultCode()==203 || arg0.getFaultCode()==205 || arg0.getFaultCode()==206)?getString(R.string.txt_evletro_unavailable):(arg0.getFaultCode()<202)?getString(R.string.err_internal_evletro):getString(R.string.alt_unknown_error), Toast.LENGTH_LONG).show();
				finish();
			}
			
			@Override
			public void callXMLRPCException(XMLRPCException arg0)
			{
				Context context = getApplicationContext();
				Toast.makeText(context, Config.internet(context)?getString(R.string.err_unknown):getString(R.string.err_network), Toast.LENGTH_LONG).show();
				finish();
			}
			
			@Override
			public void callXMLRPCAborded(XMLRPCAborded arg0)
			{
			}
			
		});
		params = new HashMap<String, Object>();
		params.put("apikey", Config.APIKEY);
		params.put("sessionid", sessionID);
		method.call(new Object[]{params});
	}
	
	/**
	 * Opens a session for a network contact with evletro.session.initContact, using the current
	 * Config session. On success HomeActivity keeps the main session. LibraryActivity gets the
	 * contact's session id and space name, with type 1 and streaming fixed to 1.
	 */
	public void initContact(String contactID, final String networkName)
	{
		XMLRPCMethod method;
		Map<String, Object> params;
		method = new XMLRPCMethod("evletro.session.initContact", new XMLRPCMethodCallback()
		{
			@Override
			public void callFinished(Object arg0)
			{
				Map<String, Object> result = (Map<String, Object>) arg0;
				
				// start HomeActivity
				String numberOfSpaces = (networks != null && !networks.isEmpty())?String.valueOf(networks.size()):"0";
				
				Intent intent = new Intent(LoaderActivity.this, HomeActivity.class);
				intent.putExtra("apikey", Config.APIKEY);
				intent.putExtra("sessionType", String.valueOf(Config.SESSION_TYPE));
				intent.putExtra("sessionid", Config.SESSION_ID);
				intent.putExtra("userName", Config.USER_NAME);
				intent.putExtra("spaceName", Config.SPACE_NAME);
				intent.putExtra("streamingVideo", String.valueOf(streamingVideo));
				intent.putExtra("selectMode", false);
				intent.putExtra("numberSpaces", numberOfSpaces);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				
				// start LibraryActivity
				String fullname = result.get("spacename").toString();
				String sessionID = result.get("sessionid").toString();
				int sessionType = 1;
				Intent intent2 = new Intent(LoaderActivity.this, LibraryActivity.class);
				intent2.putExtra("apikey", Config.APIKEY);
				intent2.putExtra("sessionType", String.valueOf(sessionType));
				intent2.putExtra("sessionid", sessionID);
				intent2.putExtra("spaceName", fullname);
				intent2.putExtra("userName", Config.USER_NAME);
				intent2.putExtra("streamingVideo", String.valueOf(1));
				startActivity(intent2);
				finish();
			}
			
			@Override
			public void callXMLRPCFault(XMLRPCFault arg0)
			{
				Context context = getApplicationContext();
				Toast.makeText(context, Config.internet(context)?getString(R.string.err_unknown):getString(R.string.err_network), Toast.LENGTH_LONG).show();
				finish();
			}
			
			@Override
			public void callXMLRPCException(XMLRPCException arg0)
			{
				Context context = getApplicationContext();
				Toast.makeText(context, Config.internet(context)?getString(R.string.err_unknown):getString(R.string.err_network), Toast.LENGTH_LONG).show();
				finish();
			}
			
			@Override
			public void callXMLRPCAborded(XMLRPCAborded arg0)
			{
			}
			
		});
		
		params = new HashMap<String, Object>();
		params.put("apikey", Config.APIKEY);
		params.put("sessionid", Config.SESSION_ID);
		params.put("contactid", contactID);
		method.call(new Object[]{params});
	}
	
	/**
	 * Opens a token session and saves it as connect does, then checks whether the invited space is
	 * already in the user's network.
	 */
	private void getSessionIdToCompare(String token, final String invitedSpace)
	{
		Map<String, Object> params;
		XMLRPCMethod method = new XMLRPCMethod("evletro.session.initWithToken", new XMLRPCMethodCallback()
		{
			@Override
			public void callFinished(Object arg0)
			{
				Map<String, Object> result = (Map<String, Object>) arg0;
				Config.SESSION_ID = (String) result.get("sessionid");
				Config.SESSION_TYPE = (Integer) result.get("sessionType");
				Config.SPACE_NAME = (String) result.get("spacename");
				setPreferences(Config.SESSION_ID, Config.SESSION_TYPE);
				
				getNetworkToCompare(invitedSpace);
			}
			
			@Override
			public void callXMLRPCFault(XMLRPCFault arg0)
			{
				Context context = getApplicationContext();
				String messageAlert = Utils.manageFaultCode(arg0, context);
				if (messageAlert == null || messageAlert.equals(""))
				{
					messageAlert = (arg0.getFaultCode()==300)?getString(R.string.err_authentification_failed):(arg0.getFaultCode()==202 || arg0.getFaultCode()==203 || arg0.getFaultCode()==205 || arg0.getFaultCode()==206)?getString(R.string.txt_evletro_unavailable):(arg0.getFaultCode()<202)?getString(R.string.err_internal_evletro):getString(R.string.alt_unknown_error);
				}
				Toast.makeText(context, messageAlert, Toast.LENGTH_LONG).show();
				finish();
			}
			
			@Override
			public void callXMLRPCException(XMLRPCException arg0)
			{
				Context context = getApplicationContext();
				Toast.makeText(context, Config.internet(context)?getString(R.string.err_unknown):getString(R.string.err_network), Toast.LENGTH_LONG).show();
				finish();
			}
			
			@Override
			public void callXMLRPCAborded(XMLRPCAborded arg0)
			{
			}
			
		});
		
		params = new HashMap<String, Object>();
		params.put("apikey", Config.APIKEY);
		params.put("token", Config.TOKEN);
		method.call(new Object[]{params});
	}
	
	/**
	 * Rebuilds networks from evletro.user.getNetwork, tagging each entry with its index as
	 * position. An entry whose username equals the invited space sets the contact to open; if
	 * several match, the last one wins.
	 */
	private void getNetworkToCompare(final String invitedSpace)
	{
		Map<String, Object> params;
		XMLRPCMethod method = new XMLRPCMethod("evletro.user.getNetwork", new XMLRPCMethodCallback()
		{
			@Override
			public void callFinished(Object arg0)
			{
				Object result[] = (Object[]) arg0;
				Boolean spaceInNetwork = false;
				networks = new ArrayList<Map<String, Object>>();
				
				String contactID = "";
				String networkName = "";
				
				for (int i = 0; i < result.length; i++)
				{
					Map<String, Object> network = (Map<String, Object>)result[i];
					network.put("position", i);
					networks.add(network);
					if (network.get("username") != null && network.get("username").toString().equals(invitedSpace))
					{
						spaceInNetwork = true;
						contactID = network.get("contactid").toString();
						networkName = network.get("username").toString();
					}
				}
				
				// A match opens that contact's session. With no match, the invitation screen opens
				// with accountExist true and the link's space, if any.
				if (spaceInNetwork)
				{
					initContact(contactID, networkName);
				}
				else
				{
					Intent inviteConnectActivity = new Intent(LoaderActivity.this, InvitedConnectActivity.class);
					inviteConnectActivity.putExtra("accountExist", true);
					if (uri != null && uri.getBooleanQueryParameter("space", false))
					{
						String space = uri.getQueryParameter("space");
						inviteConnectActivity.putExtra("spacename", space);
					}
					startActivity(inviteConnectActivity);
					finish();
				}
			}
			
			@Override
			public void callXMLRPCFault(XMLRPCFault arg0)
			{
				Context context = getApplicationContext();
				Toast.makeText(context, Config.internet(context)?getString(R.string.err_unknown):getString(R.string.err_network), Toast.LENGTH_LONG).show();
				finish();
			}
			
			@Override
			public void callXMLRPCException(XMLRPCException arg0)
			{
				Context context = getApplicationContext();
				Toast.makeText(context, Config.internet(context)?getString(R.string.err_unknown):getString(R.string.err_network), Toast.LENGTH_LONG).show();
				finish();
			}
			
			@Override
			public void callXMLRPCAborded(XMLRPCAborded arg0)
			{
			}
			
		});
		
		params = new HashMap<String, Object>();
		params.put("apikey", Config.APIKEY);
		params.put("sessionid", Config.SESSION_ID);
		method.call(new Object[]{params});
	}
	
	/**
	 * Same network scan as getNetworkToCompare, but matched on the decrypted spacename. A match
	 * logs in to that space with the decrypted credentials; otherwise the space is first added to
	 * the network.
	 */
	private void getNetwork(String sessionID, final String spacename, final String username, final String password)
	{
		Map<String, Object> params;
		XMLRPCMethod method = new XMLRPCMethod("evletro.user.getNetwork", new XMLRPCMethodCallback()
		{
			@Override
			public void callFinished(Object arg0)
			{
				Object result[] = (Object[]) arg0;
				Boolean spaceInNetwork = false;
				
				networks = new ArrayList<Map<String, Object>>();
				
				String contactID = "";
				String networkName = "";
				
				for (int i = 0; i < result.length; i++)
				{
					Map<String, Object> network = (Map<String, Object>)result[i];
					network.put("position", i);
					networks.add(network);
					if (network.get("username") != null && network.get("username").toString().equals(spacename))
					{
						spaceInNetwork = true;
						contactID = network.get("contactid").toString();
						networkName = network.get("username").toString();
					}
				}
				
				if (spaceInNetwork)
				{
					connectToNetwork(spacename, username, password);
				}
				else
				{
					addNetwork(sessionID, spacename, username, password);
				}
			}
			
			@Override
			public void callXMLRPCFault(XMLRPCFault arg0)
			{
				Context context = getApplicationContext();
				Toast.makeText(context, Config.internet(context)?getString(R.string.err_unknown):getString(R.string.err_network), Toast.LENGTH_LONG).show();
				finish();
			}
			
			@Override
			public void callXMLRPCException(XMLRPCException arg0)
			{
				Context context = getApplicationContext();
				Toast.makeText(context, Config.internet(context)?getString(R.string.err_unknown):getString(R.string.err_network), Toast.LENGTH_LONG).show();
				finish();
			}
			
			@Override
			public void callXMLRPCAborded(XMLRPCAborded arg0)
			{
			}
		});
		
		params = new HashMap<String, Object>();
		params.put("apikey", Config.APIKEY);
		params.put("sessionid", sessionID);
		method.call(new Object[]{params});
	}
	
	/**
	 * Entry point for decrypted credentials when an account exists. A token session is opened and
	 * saved, and its id is used for the network lookup.
	 */
	private void initSessionToAddNetwork(final String spacename, final String username, final String password)
	{
		Map<String, Object> params;
		XMLRPCMethod method = new XMLRPCMethod("evletro.session.initWithToken", new XMLRPCMethodCallback()
		{
			@Override
			public void callFinished(Object arg0)
			{
				Map<String, Object> result = (Map<String, Object>) arg0;
				
				Config.SESSION_ID = (String) result.get("sessionid");
				Config.SESSION_TYPE = (Integer) result.get("sessionType");
				Config.SPACE_NAME = (String) result.get("spacename");
				setPreferences(Config.SESSION_ID, Config.SESSION_TYPE);
				
				getNetwork(Config.SESSION_ID, spacename, username, password);
			}
			
			@Override
			public void callXMLRPCFault(XMLRPCFault arg0)
			{
				Context context = getApplicationContext();
				String messageAlert = Utils.manageFaultCode(arg0, context);
				
				if (messageAlert == null || messageAlert.equals(""))
				{
					messageAlert = (arg0.getFaultCode()==300)?getString(R.string.err_authentification_failed):(arg0.getFaultCode()==202 || arg0.getFaultCode()==203 || arg0.getFaultCode()==205 || arg0.getFaultCode()==206)?getString(R.string.txt_evletro_unavailable):(arg0.getFaultCode()<202)?getString(R.string.err_internal_evletro):getString(R.string.alt_unknown_error);
				}
				Toast.makeText(context,messageAlert, Toast.LENGTH_LONG).show();
				finish();
			}
			
			@Override
			public void callXMLRPCException(XMLRPCException arg0)
			{
				Context context = getApplicationContext();
				Toast.makeText(context, Config.internet(context)?getString(R.string.err_unknown):getString(R.string.err_network), Toast.LENGTH_LONG).show();
				finish();
			}
			
			@Override
			public void callXMLRPCAborded(XMLRPCAborded arg0)
			{
			}
			
		});
		
		params = new HashMap<String, Object>();
		params.put("apikey", Config.APIKEY);
		params.put("token", Config.TOKEN);
		method.call(new Object[]{params});
	}
	
	/**
	 * Logs in to a space already in the network with evletro.session.init. Config keeps the token
	 * session for HomeActivity. The new session from the result goes only to LibraryActivity, with
	 * type 1, the given username and streaming 1.
	 */
	private void connectToNetwork(final String spacename, final String username, final String password)
	{
		Map<String, Object> params;
		XMLRPCMethod method = new XMLRPCMethod("evletro.session.init", new XMLRPCMethodCallback()
		{
			@Override
			public void callFinished(Object arg0)
			{
				Map<String, Object> result = (Map<String, Object>) arg0;
				
				// get number space and start HomeActivity
				String numberOfSpaces = (networks != null && !networks.isEmpty())?String.valueOf(networks.size()):"0";

				Intent intent = new Intent(LoaderActivity.this, HomeActivity.class);
				intent.putExtra("apikey", Config.APIKEY);
				intent.putExtra("sessionType", String.valueOf(Config.SESSION_TYPE));
				intent.putExtra("sessionid", Config.SESSION_ID);
				intent.putExtra("userName", Config.USER_NAME);
				intent.putExtra("spaceName", Config.SPACE_NAME);
				intent.putExtra("streamingVideo", String.valueOf(streamingVideo));
				intent.putExtra("selectMode", false);
				intent.putExtra("numberSpaces", numberOfSpaces);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				
				String fullname = spacename;
				String sessionID = result.get("sessionid").toString();
				int sessionType = 1;
				Intent intent2 = new Intent(LoaderActivity.this, LibraryActivity.class);
				intent2.putExtra("apikey", Config.APIKEY);
				intent2.putExtra("sessionType", String.valueOf(sessionType));
				intent2.putExtra("sessionid", sessionID);
				intent2.putExtra("spaceName", fullname);
				intent2.putExtra("userName", username);
				intent2.putExtra("streamingVideo", String.valueOf(1));
				startActivity(intent2);
				finish();
			}
			
			@Override
			public void callXMLRPCFault(XMLRPCFault arg0)
			{
				Context context = getApplicationContext();
				String messageAlert = Utils.manageFaultCode(arg0, context);
				
				if (messageAlert == null || messageAlert.equals(""))
				{
					messageAlert = (arg0.getFaultCode()==300)?getString(R.string.err_authentification_failed):(arg0.getFaultCode()==202 || arg0.getFaultCode()==203 || arg0.getFaultCode()==205 || arg0.getFaultCode()==206)?getString(R.string.txt_evletro_unavailable):(arg0.getFaultCode()<202)?getString(R.string.err_internal_evletro):getString(R.string.alt_unknown_error);
				}
				Toast.makeText(context,messageAlert, Toast.LENGTH_LONG).show();
				finish();
			}
			
			@Override
			public void callXMLRPCException(XMLRPCException arg0)
			{
				Context context = getApplicationContext();
				Toast.makeText(context, Config.internet(context)?getString(R.string.err_unknown):getString(R.string.err_network), Toast.LENGTH_LONG).show();
				finish();
			}
			
			@Override
			public void callXMLRPCAborded(XMLRPCAborded arg0)
			{
			}
			
		});
		
		params = new HashMap<String, Object>();
		params.put("apikey", Config.APIKEY);
		params.put("spacename", spacename);
		params.put("login", username);
		params.put("password", password);
		method.call(new Object[]{params});
	}
	
	/**
	 * Credential login without an account. Config takes the session id and type from the result
	 * but the space and user name from the arguments, and the cached contacts are cleared.
	 */
	private void connect(final String spacename, final String username, final String password)
	{
		Map<String, Object> params;
		XMLRPCMethod method = new XMLRPCMethod("evletro.session.init", new XMLRPCMethodCallback()
		{
			@Override
			public void callFinished(Object arg0)
			{
				Map<String, Object> result = (Map<String, Object>) arg0;
				Config.SESSION_ID = (String) result.get("sessionid");
				Config.SESSION_TYPE = (Integer) result.get("sessionType");
				Config.SPACE_NAME = spacename;
				Config.USER_NAME = username;
				ContactActivity.contacts = null;
				
				// Type 0 without an account first creates a token, and that chain ends in
				// getNumberOfSpaces. Every other case goes to the getUserProperties overload that
				// branches on session type.
				if (Config.SESSION_TYPE == 0 && !accountExist)
				{
					createToken(Config.SESSION_ID, username, password);
				}
				else
				{ 
					getUserProperties(result.get("sessionid").toString(), (Integer)result.get("sessionType"), username, spacename, password);
				}
			}
			
			@Override
			public void callXMLRPCFault(XMLRPCFault arg0)
			{
				Context context = getApplicationContext();
				String messageAlert = Utils.manageFaultCode(arg0, context);
				if (messageAlert == null || messageAlert.equals(""))
				{
					messageAlert = (arg0.getFaultCode()==300)?getString(R.string.err_authentification_failed):(arg0.getFaultCode()==202 || arg0.getFaultCode()==203 || arg0.getFaultCode()==205 || arg0.getFaultCode()==206)?getString(R.string.txt_evletro_unavailable):(arg0.getFaultCode()<202)?getString(R.string.err_internal_evletro):getString(R.string.alt_unknown_error);
				}
				Toast.makeText(context,messageAlert, Toast.LENGTH_LONG).show();
				finish();
			}
			
			@Override
			public void callXMLRPCException(XMLRPCException arg0)
			{
				Context context = getApplicationContext();
				Toast.makeText(context, Config.internet(context)?getString(R.string.err_unknown):getString(R.string.err_network), Toast.LENGTH_LONG).show();
				finish();
			}
			
			@Override
			public void callXMLRPCAborded(XMLRPCAborded arg0)
			{
			}
			
		});
		
		params = new HashMap<String, Object>();
		params.put("apikey", Config.APIKEY);
		params.put("spacename", spacename);
		params.put("login", username);
		params.put("password", password);
		method.call(new Object[]{params});
	}
	
	/**
	 * Space count for a type-0 session. Success opens HomeActivity, plus LibraryActivity when the
	 * count is 0, passing accountExist and the password. Failure still opens HomeActivity with the
	 * current Config session, but without a count.
	 */
	public void getNumberOfSpacesTempAccount(String apikey, final String sessionID, final boolean addAccount, String password)
	{
		XMLRPCMethod method;
		Map<String, Object> params;
		method = new XMLRPCMethod("evletro.user.getNumberSpaceInNetwork", new XMLRPCMethodCallback()
		{
			@Override
			public void callFinished(Object arg0)
			{
				Map<String, Object> result = (Map<String, Object>) arg0;
				String numberOfSpaces = result.get("numberSpaces").toString();
				
				if (result.get("email") != null) Config.ACCOUNT_EMAIL = result.get("email").toString();
				if (result.get("firstname") != null) Config.FIRSTNAME = result.get("firstname").toString();
				if (result.get("lastname") != null) Config.LASTNAME = result.get("lastname").toString();
				
				if (numberOfSpaces != null && Integer.parseInt(numberOfSpaces) != 0)
				{
					Intent intent = new Intent(LoaderActivity.this, HomeActivity.class);
					intent.putExtra("apikey", Config.APIKEY);
					intent.putExtra("sessionType", String.valueOf(Config.SESSION_TYPE));
					intent.putExtra("sessionid", Config.SESSION_ID);
					intent.putExtra("userName", Config.USER_NAME);
					intent.putExtra("spaceName", Config.SPACE_NAME);
					intent.putExtra("selectMode", false);
					intent.putExtra("accountExist", accountExist);
					intent.putExtra("password", password);
					intent.putExtra("numberSpaces", numberOfSpaces.toString());
					intent.putExtra("streamingVideo", String.valueOf(streamingVideo));
					startActivity(intent);
				}
				else
				{
					Intent intent = new Intent(LoaderActivity.this, HomeActivity.class);
					intent.putExtra("apikey", Config.APIKEY);
					intent.putExtra("sessionType", String.valueOf(Config.SESSION_TYPE));
					intent.putExtra("sessionid", Config.SESSION_ID);
					intent.putExtra("userName", Config.USER_NAME);
					intent.putExtra("spaceName", Config.SPACE_NAME);
					intent.putExtra("selectMode", false);
					intent.putExtra("accountExist", accountExist);
					intent.putExtra("password", password);
					intent.putExtra("numberSpaces", numberOfSpaces.toString());
					intent.putExtra("streamingVideo", String.valueOf(streamingVideo));
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					
					Intent intent2 = new Intent(LoaderActivity.this, LibraryActivity.class);
					intent2.putExtra("apikey", Config.APIKEY);
					intent2.putExtra("sessionType", String.valueOf(Config.SESSION_TYPE));
					intent2.putExtra("sessionid", Config.SESSION_ID);
					intent2.putExtra("userName", Config.USER_NAME);
					intent2.putExtra("spaceName", Config.SPACE_NAME);
					intent2.putExtra("selectMode", false);
					intent2.putExtra("streamingVideo", String.valueOf(streamingVideo));
					startActivity(intent2);
				}
				// With addAccount false, the connection is marked temporary in Config before
				// finishing.
				if (!addAccount)
				{
					Config.TEMP_CONNECTION = true;
				}
				finish();
			}
			
			@Override
			public void callXMLRPCFault(XMLRPCFault arg0)
			{
				// As in getNumberOfSpaces, failures fall back to HomeActivity. Unlike there,
				// move_to_back is not passed.
				Intent intent = new Intent(LoaderActivity.this, HomeActivity.class);
				intent.putExtra("apikey", Config.APIKEY);
				intent.putExtra("sessionType", String.valueOf(Config.SESSION_TYPE));
				intent.putExtra("sessionid", Config.SESSION_ID);
				intent.putExtra("userName", Config.USER_NAME);
				intent.putExtra("spaceName", Config.SPACE_NAME);
				intent.putExtra("streamingVideo", String.valueOf(streamingVideo));
				intent.putExtra("selectMode", false);
				startActivity(intent);
				finish();
			}
			
			@Override
			public void callXMLRPCException(XMLRPCException arg0)
			{
				Intent intent = new Intent(LoaderActivity.this, HomeActivity.class);
				intent.putExtra("apikey", Config.APIKEY);
				intent.putExtra("sessionType", String.valueOf(Config.SESSION_TYPE));
				intent.putExtra("sessionid", Config.SESSION_ID);
				intent.putExtra("userName", Config.USER_NAME);
				intent.putExtra("spaceName", Config.SPACE_NAME);
				intent.putExtra("streamingVideo", String.valueOf(streamingVideo));
				intent.putExtra("selectMode", false);
				startActivity(intent);
				finish();
			}
			
			@Override
			public void callXMLRPCAborded(XMLRPCAborded arg0)
			{
			}
			
		});
		params = new HashMap<String, Object>();
		params.put("apikey", apikey);
		params.put("sessionid", sessionID);
		method.call(new Object[]{params});
	}

	/**
	 * Asks for the number of spaces in the user's network and hands it to the profile overload of
	 * getUserProperties. The password is passed on only when addAccount is true and the password
	 * is non-null. A result without a numberSpaces key starts no further call and no screen.
	 */
	public void getNumberOfSpaces(String apikey, final String sessionID, final boolean addAccount, final String password)
	{
		XMLRPCMethod method;
		Map<String, Object> params;
		method = new XMLRPCMethod("evletro.user.getNumberSpaceInNetwork", new XMLRPCMethodCallback()
		{
			@Override
			public void callFinished(Object arg0)
			{
				Map<String, Object> result = (Map<String, Object>) arg0;
				if (result.get("numberSpaces") != null)
				{
					if (addAccount && password != null)
					{
						getUserProperties(sessionID, result.get("numberSpaces").toString(), true, password);
					}
					else
					{
						getUserProperties(sessionID, result.get("numberSpaces").toString(), false, null);
					}
				}
			}
			
			@Override
			public void callXMLRPCFault(XMLRPCFault arg0)
			{
				// A failed count still opens HomeActivity with the current Config session, without
				// numberSpaces or password extras.
				Intent intent = new Intent(LoaderActivity.this, HomeActivity.class);
				intent.putExtra("apikey", Config.APIKEY);
				intent.putExtra("sessionType", String.valueOf(Config.SESSION_TYPE));
				intent.putExtra("sessionid", Config.SESSION_ID);
				intent.putExtra("userName", Config.USER_NAME);
				intent.putExtra("spaceName", Config.SPACE_NAME);
				intent.putExtra("move_to_back", taskToBack);
				intent.putExtra("streamingVideo", String.valueOf(streamingVideo));
				intent.putExtra("selectMode", false);
				startActivity(intent);
				finish();
			}
			
			@Override
			public void callXMLRPCException(XMLRPCException arg0)
			{
				Intent intent = new Intent(LoaderActivity.this, HomeActivity.class);
				intent.putExtra("apikey", Config.APIKEY);
				intent.putExtra("sessionType", String.valueOf(Config.SESSION_TYPE));
				intent.putExtra("sessionid", Config.SESSION_ID);
				intent.putExtra("userName", Config.USER_NAME);
				intent.putExtra("spaceName", Config.SPACE_NAME);
				intent.putExtra("move_to_back", taskToBack);
				intent.putExtra("streamingVideo", String.valueOf(streamingVideo));
				intent.putExtra("selectMode", false);
				startActivity(intent);
				finish();
			}
			
			@Override
			public void callXMLRPCAborded(XMLRPCAborded arg0)
			{
			}
			
		});
		params = new HashMap<String, Object>();
		params.put("apikey", apikey);
		params.put("sessionid", sessionID);
		method.call(new Object[]{params});
	}
	
	/**
	 * Adds a space that is not yet in the network, using the given credentials. The returned entry
	 * is appended to networks with position equal to the old size; after entries 0 to 2 it gets 3.
	 * Its contact id then opens the contact session.
	 */
	private void addNetwork(String sessionID, final String spacename, final String login, final String password)
	{
        Map<String, Object> params;
        XMLRPCMethod methodAddSpaceInNetwork = new XMLRPCMethod("evletro.user.addSpaceInNetwork", new XMLRPCMethodCallback()
        {
            @Override
            public void callFinished(Object arg0)
            {
                Map<String, Object> result = (Map<String, Object>) arg0;
                
                result.put("position", networks.size());
                networks.add(result);
                initContact(result.get("contactid").toString(), spacename);
            }
            
            @Override
            public void callXMLRPCFault(XMLRPCFault arg0)
            {
                // Codes 439001 and 439002 give the add-network error text. Other codes follow the
                // usual mapping.
                Toast.makeText(getApplicationContext(),(arg0.getFaultCode()==439002 || arg0.getFaultCode()==439001)?getString(R.string.err_adding_network):(arg0.getFaultCode()==202 || arg0.getFaultCode()==203 || arg0.getFaultCode()==205 || arg0.getFaultCode()==206)?getString(R.string.txt_evletro_unavailable):(arg0.getFaultCode()<202)?getString(R.string.err_internal_evletro):getString(R.string.alt_unknown_error), Toast.LENGTH_LONG).show();
                finish();
            }
            
            @Override
            public void callXMLRPCException(XMLRPCException arg0)
            {
                Context context = getApplicationContext();
                // Negated form of the usual check: the network error text is shown when
                // Config.internet reports false.
                Toast.makeText(context, !Config.internet(context)?getString(R.string.err_network):getString(R.string.err_unknown), Toast.LENGTH_LONG).show();
                finish();
            }
            
            @Override
            public void callXMLRPCAborded(XMLRPCAborded arg0)
            {
            }
            
        });
        
        params = new HashMap<String, Object>();
        params.put("apikey", Config.APIKEY);
        params.put("sessionid", sessionID);
        params.put("spacename", spacename);
        params.put("login", login);
        params.put("password", password);
        methodAddSpaceInNetwork.call(new Object[]{params});
	}
	
}
