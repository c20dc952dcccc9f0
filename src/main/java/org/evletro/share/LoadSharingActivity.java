/*
 * Receives files shared from other apps, checks them, finds the app's account and opens or resumes
 * a remote session before passing the files on to the next screen. onCreate first makes sure
 * storage permission is held, then parseFileToShare reads a single URI or a list; a list is
 * scanned on a ParseFilesToUpload thread that reports progress to the main thread through
 * progressHandler. checkAccountManager fetches the account token off the main thread and posts
 * callBack, which either sends the user to connection-mode selection or, with a token, resumes the
 * session saved in shared preferences through reinitSession, falling back to connect. Every route
 * that leaves for another screen adds the upload state through getSelectModeIntent, broadcasts
 * ACTION_LAUNCH_FROM_UPLOAD and finishes this activity.
 */
package org.evletro.share;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.DisplayMetrics;
import android.widget.TextView;
import android.widget.Toast;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.BraviRa.R;
import org.evletro.Config;
import org.evletro.Utils;
import org.evletro.activity.ChooseConectionModeActivity;
import org.evletro.activity.HomeActivity;
import org.evletro.library.api.xmlrpc.XMLRPCMethod;
import org.evletro.library.api.xmlrpc.XMLRPCMethodCallback;
import org.evletro.library.cache.CacheManager;
import org.evletro.library.upload.UploadFileObject;
import org.evletro.library.upload.UploadFileUtils;
import org.evletro.library.upload.UploadFileUtilsCallback;
import org.caltetec.android.XMLRPCAborded;
import org.caltetec.android.XMLRPCException;
import org.caltetec.android.XMLRPCFault;

import static org.evletro.Config.APIKEY;
import static org.evletro.Config.SESSION_ID;
import static org.evletro.Config.SESSION_TYPE;
import static org.evletro.Config.SPACE_NAME;
import static org.evletro.Config.TOKEN;
import static org.evletro.Config.USER_NAME;

public class LoadSharingActivity extends Activity
{
    protected final String TAG = LoadSharingActivity.class.getSimpleName();

    /**
     * Session saved by the last successful connect and loaded by initPreferences; the values are
     * "" and 0 when nothing was saved.
     */
    private int lastSessionType;
    private String lastSessionid;
    /**
     * Scan progress dialog, created lazily by progressHandler on the first MSG_PROGRESS and set
     * back to null on MSG_HIDE so that a later scan builds a new one.
     */
    private ProgressDialog barProgressDialog;
    /**
     * Upload state filled by parseFileToShare for a single share or by ParseFilesToUpload for a
     * multiple share; getSelectModeIntent copies whichever values are non-null into the next
     * intent, and a null fileToUpload is what marks the share as MULTIPLE.
     */
    protected UploadFileObject fileObjectToUpload;
    protected Uri fileToUpload;
    protected ArrayList<UploadFileObject> filesToUpload;
    protected String filenameToUpload;
    /**
     * Written on the account worker thread in checkAccountManager and read on the main thread in
     * callBack, which runs only after that thread posts it.
     */
    private boolean accountExist = false;
    /**
     * Hook run on the main thread once the account lookup has finished.
     */
    public interface InitCallback {
           void callbackOnCreate(Context context);
        }
    InitCallback callBack = new InitCallback() {
        public void callbackOnCreate(Context context) {
            // No account of the expected type was found, so the files go to the connection-mode
            // chooser instead of a session being opened.
            if(!accountExist){
                Intent launchFromUploadIntent = new Intent(ACTION_LAUNCH_FROM_UPLOAD);
                sendBroadcast(launchFromUploadIntent);

                Intent i = new Intent(LoadSharingActivity.this, ChooseConectionModeActivity.class);
                Intent intent = getSelectModeIntent(i);
                startActivityForResult(intent,0);
                // The activity closes right after the launch, so no result comes back to it.
                finish();
            } else if (!TOKEN.equals("")) {

                // With a token, resuming the saved session is tried first; an empty saved id means
                // none was stored, so a new session is opened from the token.
                initPreferences();
                if(lastSessionid!=null && !lastSessionid.equals(""))
                {
                    // Config's globals are set before the server confirms the session;
                    // reinitSession sets them again on success and calls connect on a fault.
                    SESSION_ID = lastSessionid;
                    SESSION_TYPE = lastSessionType;
                    reinitSession(lastSessionid);
                }else
                {
                    connect(TOKEN);
                }
            }
        }
    };
    /**
     * Values of the "session" extra: SINGLE when one URI was shared, MULTIPLE otherwise.
     */
    public static final int SINGLE = 1;
    public static final int MULTIPLE = 0;
    /**
     * Message codes for progressHandler; MSG_TOTAL has to arrive before MSG_PROGRESS so that the
     * dialog's max is right when the dialog is built.
     */
    public static final int MSG_PROGRESS = 0;
    public static final int MSG_TOTAL = 1;
    public static final int MSG_SHOW = 2;
    public static final int MSG_HIDE = 3;
    /**
     * Broadcast sent just before this activity leaves for another screen.
     */
    public static final String ACTION_LAUNCH_FROM_UPLOAD = "launch_from_upload";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Initialises Config from the application context before any of its helpers or static
        // values are used below.
        Config.init(getApplicationContext());

        // Check resolution.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Tablets keep any orientation and get the tablet layout; phones are locked to portrait.
        if (Config.tab(metrics, getApplicationContext())) {
            // If Tablet.
            setContentView(R.layout.loader_activity_tablet);
        } else {
            // If Phone.
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            setContentView(R.layout.loader_activity);
        }

        // Copyright.
        String copyrighttxt = String.format(getString(R.string.lbl_copyright_html_white),getString(R.string.copyright_year));
        TextView copyright = (TextView) findViewById(R.id.copyright);
        copyright.setText(Html.fromHtml(copyrighttxt));

     // When a permission is missing, the request is sent and parsing waits for
     // onRequestPermissionsResult, which calls parseFileToShare once access is granted.
     if(requestReadWritePermission(MY_PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL_FOR_UPLOAD))
     {
         parseFileToShare();
     }
    }

    /**
     * Reads the share intent and picks one of three outcomes: check the account now, close, or
     * leave the decision to the scan thread. checkAccount starts true, so an action other than
     * SEND or SEND_MULTIPLE, or a SEND_MULTIPLE without EXTRA_STREAM, goes straight to the account
     * check.
     */
    public void parseFileToShare()
    {
        Boolean checkAccount=true;
        Boolean closeActivity=false;

        Intent intent = getIntent();

        if ("android.intent.action.SEND".equals(intent.getAction()))
        {
            Bundle extras = intent.getExtras();

            if (extras.containsKey(Intent.EXTRA_STREAM))
            {
                fileToUpload = extras.getParcelable(Intent.EXTRA_STREAM);

                UploadFileUtils ufu = new UploadFileUtils(getApplicationContext());

                // Verify that the file is a correct file (Image/Video).
                if (! ufu.checkCompatibility(fileToUpload))
                {
                    // An incompatible file is flagged for closing, but its data and name are still
                    // read below before the activity finishes.
                    Toast.makeText(this, getString(R.string.err_share_file_src), Toast.LENGTH_LONG).show();
                    checkAccount = false;
                    closeActivity=true;
                }
                // Grab data about uri and description.
                fileObjectToUpload = ufu.getFileData(fileToUpload,true);

                // Grab the filename for show to user.
                filenameToUpload = getFileName(fileToUpload);
            }

            // Covers both a missing EXTRA_STREAM key and a key that holds null.
            if(fileToUpload == null)
            {
                Toast.makeText(this, getString(R.string.err_image_transmission), Toast.LENGTH_SHORT).show();
                checkAccount = false;
                closeActivity=true;
            }
        }

        else if ("android.intent.action.SEND_MULTIPLE".equals(intent.getAction()))
        {
            Bundle extras = intent.getExtras();

            if (extras.containsKey(Intent.EXTRA_STREAM))
            {
                ArrayList<Uri> listPhoto = extras.getParcelableArrayList(Intent.EXTRA_STREAM);

                if (listPhoto != null && !listPhoto.isEmpty())
                {
                    // Runs on the scan thread, so progress is passed to the main thread as
                    // messages: total first, then current, then MSG_HIDE once current reaches
                    // total, so that for example 3 of 3 closes the dialog.
                    UploadFileUtilsCallback callback = new UploadFileUtilsCallback()
                    {
                        @Override
                        public void getFileUploadArrayProgress(int current, int total)
                        {
                            Message mm = progressHandler.obtainMessage(MSG_TOTAL, total);
                            progressHandler.sendMessage(mm);
                            Message mm2 = progressHandler.obtainMessage(MSG_PROGRESS, current);
                            progressHandler.sendMessage(mm2);
                            if (current == total)
                            {
                                Message mm3 = progressHandler.obtainMessage(MSG_HIDE, null);
                                progressHandler.sendMessage(mm3);
                            }
                        }

                        @Override
                        public void addFilesToUploadListProgress(int current, int total)
                        {
                        }
                    };

                    // The thread starts itself in its constructor and makes the account-or-close
                    // decision on its own, so both flags are cleared here.
                    new ParseFilesToUpload(this.getApplicationContext(), listPhoto, callback);

                    checkAccount = false;
                    closeActivity=false;
                }
                else
                {
                    Toast.makeText(this, getString(R.string.err_image_transmission), Toast.LENGTH_LONG).show();
                    checkAccount = false;
                    closeActivity=true;
                }
            }
        }

        // When both flags are false nothing happens here, and the activity stays open while the
        // scan thread decides.
        if (checkAccount)
            checkAccountManager();
        else if(closeActivity)
            finish();
    }

    /**
     * Looks up the token on a worker thread because AccountManagerFuture.getResult blocks. Every
     * account of the app's type is tried, so when there are several, the last one that returns a
     * token sets TOKEN and USER_NAME. A failed lookup is only printed and leaves accountExist
     * unchanged.
     */
    public void checkAccountManager() {
        new Thread(new Runnable() {
            public void run() {
                // Reset so that a repeated check, for example after the partial-files dialog,
                // starts from no account.
                accountExist=false;
                AccountManager accountManager = AccountManager.get(getApplicationContext());
                Account[] accounts = accountManager.getAccounts();
                for (int i = 0; i < accounts.length; ++i) {
                    String typeAccount=accounts[i].type;
                    if(typeAccount.equals("org.evletro.authenticator"))
                    {
                        try {
                            // No callback or handler is given, so the result is awaited
                            // synchronously on this thread.
                            AccountManagerFuture<Bundle> accFut = AccountManager.get(LoadSharingActivity.this).getAuthToken(accounts[i],"auth.token",false, null, null);
                            Bundle result= accFut.getResult();
                            TOKEN = result.getString("authtoken").toString();
                            USER_NAME = result.getString("authAccount").toString();
                            accountExist = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // callBack starts activities and shows UI, so it is posted to the main looper
                // instead of running on this thread.
                Handler mainHandler = new Handler(getMainLooper());

                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        callBack.callbackOnCreate(LoadSharingActivity.this);
                    }
                };
                mainHandler.post(myRunnable);

            }
        }).start();
    }
    /**
     * Adds the upload state to the given intent and returns that same instance, or null when given
     * null. For example, one shared image gives session SINGLE, the URI as data, fileMapToUpload
     * and filename, while a multiple share leaves fileToUpload null and gives session MULTIPLE
     * plus the filesToUpload list.
     */
    private Intent getSelectModeIntent(Intent i) {
        if(i!=null){
            i.putExtra("selectMode", true);
            if(filesToUpload!= null)
            {
                i.putParcelableArrayListExtra("filesToUpload",filesToUpload);
            }
            if (fileObjectToUpload != null)
            {
                Bundle bundle = new Bundle();
                bundle.putSerializable("fileMapToUpload", fileObjectToUpload.getHashMap());
                i.putExtras(bundle);
            }
            if(fileToUpload == null){
                i.putExtra("session", MULTIPLE);
            }
            else {
                i.setData(fileToUpload);
                i.putExtra("session", SINGLE);
            }
            if(filenameToUpload!= null)
            {
                i.putExtra("filename", filenameToUpload);
            }
        }
        return i;
    }
    /**
     * Returns the display name from the first row for a content URI, or null when the query gives
     * no cursor or no rows; the cursor is closed in both cases.
     */
    public String getFileName(Uri uri) {
        // query the MediaStore for the specific columnName
        Cursor cursor = getContentResolver().query(uri, new String[] { "_display_name" }, null, null, null);
        String result = null;
        if (cursor != null && cursor.moveToFirst())
        {
            result = cursor.getString(0);
        }
        if (cursor != null)
        {
            cursor.close();
        }
        return result;
    }

    /**
     * Opens a new session from the account token over XML-RPC; the request carries only apikey and
     * token, inside one struct parameter.
     */
    public void connect(String token)
    {
        XMLRPCMethod connect = new XMLRPCMethod("evletro.session.initWithToken", new XMLRPCMethodCallback()
        {
            @Override
            public void callFinished(Object result)
            {
                @SuppressWarnings({ "unchecked"})
                Map<String, Object> res = (Map<String, Object>)result;

                // The reply's sessionid, sessionType and spacename become Config globals, and the
                // id and type are saved so that the next share can resume this session through
                // reinitSession.
                SESSION_ID = (String)res.get("sessionid");
                SESSION_TYPE = (Integer)res.get("sessionType");
                SPACE_NAME = (String)res.get("spacename");
                setPreferences(SESSION_ID, SESSION_TYPE);

                // Clear all cache when the session init to force reload albums.
                new CacheManager(LoadSharingActivity.this).clear();
                Intent intent;

                // The broadcast goes out before HomeActivity is started.
                intent = new Intent(ACTION_LAUNCH_FROM_UPLOAD);
                sendBroadcast(intent);

                // sessionType is sent as a string, while the saved preference holds it as an int.
                intent = new Intent(LoadSharingActivity.this, HomeActivity.class);
                intent.putExtra("apikey", APIKEY);
                intent.putExtra("sessionType", String.valueOf(SESSION_TYPE));
                intent.putExtra("sessionid", SESSION_ID);
                intent.putExtra("userName", USER_NAME);
                intent.putExtra("spaceName", SPACE_NAME);
                Intent i = getSelectModeIntent(intent);
                startActivityForResult(i,0);
                finish();
            }

            @Override
            public void callXMLRPCFault(XMLRPCFault fault)
            {
                Context context = getApplicationContext();
                String txt = Utils.manageFaultCode(fault, context);

                // Fallback text by code when manageFaultCode gives none: 300 means authentication
                // failed; 202, 203, 205 and 206 mean unavailable; any other code from 202 up, such
                // as 204 or 301, means unknown error; a code below 202, such as 150, means
                // internal error.
                if (txt == null || txt.equals(""))
                {
                    if (fault.getFaultCode() == 300)
                        txt = getString(R.string.err_authentification_failed);
                        // 202-203-205-206
                    else if (fault.getFaultCode() == 202 || fault.getFaultCode() == 203 || fault.getFaultCode() == 205 || fault.getFaultCode() == 206)
                        txt = getString(R.string.txt_evletro_unavailable);
                    else if (fault.getFaultCode() >= 202)
                        txt = getString(R.string.alt_unknown_error);
                    else
                        txt = getString(R.string.err_internal_evletro);
                }

                // Every fault ends the share after the toast.
                Toast.makeText(context, txt, Toast.LENGTH_LONG).show();
                finish();
            }

            @Override
            public void callXMLRPCException(XMLRPCException e)
            {
                Context context = getApplicationContext();

                // A transport error is reported as unknown when Config.internet says a connection
                // exists, and as a network error otherwise.
                String result = Boolean.valueOf(Config.internet(context)) ? getString(R.string.err_unknown) : getString(R.string.err_network);
                Toast.makeText(context, result, Toast.LENGTH_LONG).show();
                finish();
            }

            // An aborted call shows nothing and leaves the activity open.
            @Override
            public void callXMLRPCAborded(XMLRPCAborded aborded)
            {
            }
        });

        Map<String, Object> params = new HashMap<String, Object>();

        params.put("apikey", APIKEY);
        params.put("token", token);

        connect.call(new Object[] {params});
    }

    /**
     * Checks that the saved session still exists by asking the server for its properties; the
     * parameter shadows the field of the same name.
     */
    public void reinitSession(final String lastSessionid)
    {
        XMLRPCMethod getProperties = new XMLRPCMethod("evletro.session.getProperties",
                new XMLRPCMethodCallback()
                {

                    @Override
                    public void callFinished(Object result)
                    {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> res = (Map<String, Object>) result;

                        // Only spacename is taken from the reply, and the id and type come from
                        // the saved values; unlike connect, only this session's cache is cleared,
                        // not all of it.
                        SESSION_ID = lastSessionid;
                        SESSION_TYPE = lastSessionType;
                        SPACE_NAME = (String)res.get("spacename");


                        // Clear all cache when the session init to force reload albums.
                        new CacheManager(LoadSharingActivity.this).clearSessionCache(lastSessionid);
                        Intent intent;

                            intent = new Intent(ACTION_LAUNCH_FROM_UPLOAD);
                            sendBroadcast(intent);

                            intent = new Intent(LoadSharingActivity.this, HomeActivity.class);
                            intent.putExtra("apikey", APIKEY);
                            intent.putExtra("sessionType", String.valueOf(SESSION_TYPE));
                            intent.putExtra("sessionid", SESSION_ID);
                            intent.putExtra("userName", USER_NAME);
                            intent.putExtra("spaceName", SPACE_NAME);

                        Intent i = getSelectModeIntent(intent);
                        startActivityForResult(i,0);
                        finish();
                    }

                    // Any fault, not only a missing session, leads to a fresh connect with the
                    // current TOKEN.
                    @Override
                    public void callXMLRPCFault(XMLRPCFault fault)
                    {
                        // No session found. So create a new.
                        connect(TOKEN);
                    }

                    @Override
                    public void callXMLRPCException(XMLRPCException e)
                    {
                        // Both branches pick the same text, so every transport error shows
                        // err_fail_connect and closes the share.
                        String res = e.getCause() instanceof ConnectException ? getString(R.string.err_fail_connect) : getString(R.string.err_fail_connect);
                        Toast.makeText(getApplicationContext(), res, Toast.LENGTH_LONG).show();
                        finish();
                    }

                    @Override
                    public void callXMLRPCAborded(XMLRPCAborded aborded)
                    {
                    }
                });

        // Only apikey and the saved session id are sent; the token is used only if the fault path
        // calls connect.
        Map<String, Object> params = new HashMap<String, Object>();

        params.put("apikey", Config.APIKEY);
        params.put("sessionid", lastSessionid);

        getProperties.call(new Object[] {params});
    }

    /**
     * Loads the last saved session from private preferences, with defaults "" and 0 when none was
     * stored; callBack treats the empty id as the cue to connect.
     */
    private void initPreferences()
    {
        SharedPreferences settings = getSharedPreferences("EvletroViewer_lastConnection",
                Context.MODE_PRIVATE);
        lastSessionid = settings.getString("sessionid", "");
        lastSessionType = settings.getInt("sessionType", 0);
    }

    /**
     * Called only after a successful connect; commit writes synchronously before the activity
     * moves on.
     */
    private void setPreferences(String sessionid, int sessionType)
    {
        SharedPreferences settings = getSharedPreferences("EvletroViewer_lastConnection",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("sessionid", sessionid);
        editor.putInt("sessionType", sessionType);
        editor.commit();
    }

    /**
     * Called from the scan thread to make the accepted files available to getSelectModeIntent.
     */
    public void set_filesToUpload(ArrayList<UploadFileObject> _filesToUpload) {
        filesToUpload = _filesToUpload;
    }

    /**
     * Shown when the scan kept some but not all files: yes continues with the kept files through
     * the account check, and no closes the share.
     */
    public void showAlertSomeFilesNotGood()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(getString(R.string.alt_share_files_src))
                .setCancelable(true)
                .setPositiveButton(getString(R.string.lbl_yes), new DialogInterface.OnClickListener()
                {
                    public void onClick(final DialogInterface dialog, final int id)
                    {
                        LoadSharingActivity.this.checkAccountManager();
                    }
                })
                .setNegativeButton(getString(R.string.lbl_no), new DialogInterface.OnClickListener()
                {
                    public void onClick(final DialogInterface dialog, final int id)
                    {
                        LoadSharingActivity.this.finish();
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Created while the activity is constructed, so it is bound to the main thread's looper and
     * may touch the dialog. progress and total persist between messages, so each MSG_PROGRESS uses
     * the last total received.
     */
    protected final Handler progressHandler = new Handler()
    {
        private int progress = 0;
        private int total = 0;

        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case MSG_TOTAL:
                    total = (Integer) msg.obj;
                    break;
                case MSG_PROGRESS:
                    progress = (Integer) msg.obj;

                    String statusText = String.format(getString(R.string.alt_share_scan_files), String.valueOf(progress), String.valueOf(total));

                    // The first progress message builds and shows the dialog with its max set from
                    // total; the bar itself starts at 0 and moves on the next update.
                    if (barProgressDialog == null)
                    {
                        barProgressDialog = new ProgressDialog(LoadSharingActivity.this);
                        barProgressDialog.setMessage(statusText);
                        barProgressDialog.setProgress(0);
                        barProgressDialog.setMax(total);
                        barProgressDialog.setCancelable(false);
                        barProgressDialog.show();
                    }
                    else
                    {
                        barProgressDialog.setMax(total);
                        barProgressDialog.setProgress(progress);
                        barProgressDialog.setMessage(statusText);
                    }
                    break;
                case MSG_SHOW:
                    if (barProgressDialog != null)
                        barProgressDialog.show();
                    break;
                // Dismisses and drops the dialog so that the next MSG_PROGRESS builds a new one;
                // MSG_SHOW re-shows it only while it still exists.
                case MSG_HIDE:
                    if (barProgressDialog != null)
                    {
                        barProgressDialog.dismiss();
                        barProgressDialog = null;
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Worker that turns shared URIs into upload objects, then makes the same account-or-close
     * decision that parseFileToShare makes for a single file.
     */
    protected class ParseFilesToUpload extends Thread
    {
        protected ArrayList<UploadFileObject> mFilesToUpload;
        protected ArrayList<Uri> listPhoto;
        protected Context mContext;
        protected UploadFileUtilsCallback mCallback;

        ParseFilesToUpload(Context context, ArrayList<Uri> photos, UploadFileUtilsCallback callback)
        {
            listPhoto = photos;
            mContext = context;
            mCallback = callback;
            // Starting inside the constructor means that creating the object is enough to run it.
            start();
        }

        public void run()
        {
            // The toasts and the question are shown from the main thread, which keeps them while
            // they show. The looper is quit before Looper.loop at the end, so the thread ends there.
            Looper.prepare();

            boolean checkAccount = false;
            boolean closeActivity = true;

            if (listPhoto != null && !listPhoto.isEmpty())
            {
                // The callback passed here is what drives progressHandler while the list is
                // scanned.
                ArrayList<UploadFileObject> fileUploadArray = new UploadFileUtils(mContext, mCallback)
                        .getFileUploadArray(listPhoto, true);

                if (fileUploadArray.isEmpty())
                {
                    runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            Toast.makeText(LoadSharingActivity.this, getString(R.string.err_share_files_src), Toast.LENGTH_LONG).show();
                        }
                    });
                }
                else
                {
                    // Some URIs were rejected, for example 3 kept out of 5: the kept files are
                    // stored and the user decides, so neither the account check nor closing
                    // happens here.
                    if (fileUploadArray.size() < listPhoto.size())
                    {
                        mFilesToUpload = fileUploadArray;
                        set_filesToUpload(mFilesToUpload);

                        runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                LoadSharingActivity.this.showAlertSomeFilesNotGood();
                            }
                        });
                    }
                    else
                    {
                        // Every URI was accepted, for example 5 of 5, so the account check starts
                        // at once.
                        mFilesToUpload = fileUploadArray;
                        set_filesToUpload(mFilesToUpload);

                        checkAccount = true;
                    }
                    closeActivity = false;
                }
            }
            else
                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        Toast.makeText(LoadSharingActivity.this, getString(R.string.err_image_transmission), Toast.LENGTH_LONG).show();
                    }
                });

            // checkAccountManager starts its own thread and does not depend on this one staying
            // alive.
            if (checkAccount)
                checkAccountManager();
            else if(closeActivity)
                finish();

            Looper.myLooper().quit();
            Looper.loop();
        }
    }


    /**
     * Returns true when both storage permissions are held or the platform is below Android M,
     * where they are granted at install. Otherwise it requests both at once with the given request
     * code and returns false, and the answer arrives in onRequestPermissionsResult.
     */
    public boolean requestReadWritePermission(int type) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if ((ContextCompat.checkSelfPermission((Activity) LoadSharingActivity.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                    || (ContextCompat.checkSelfPermission((Activity) LoadSharingActivity.this,
                    Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {

                    ActivityCompat.requestPermissions((Activity) LoadSharingActivity.this, new String[]{
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        }, type);
                    return false;
            }
        }
        return true;
    }
    /**
     * Tells the user that storage access was refused; OK closes the share.
     */
    public void showAlertReadNotAllowed()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(getString(R.string.err_updload_read_not_allowed))
                .setCancelable(true)
                .setPositiveButton("OK", new DialogInterface.OnClickListener()
                {
                    public void onClick(final DialogInterface dialog, final int id)
                    {
                        LoadSharingActivity.this.finish();
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Only the first result is checked, which is READ_EXTERNAL_STORAGE because it comes
            // first in the request; an empty array from a cancelled request is treated as a
            // refusal.
            case MY_PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL_FOR_UPLOAD: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    parseFileToShare();
                } else {
                    showAlertReadNotAllowed();
                }
            }
        }
    }
    /**
     * Request code that ties the request made in onCreate to the matching case in
     * onRequestPermissionsResult.
     */
    protected static final int MY_PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL_FOR_UPLOAD = 1;

    /**
     * Repeats onCreate's tablet or phone layout choice when the configuration changes, inflating a
     * new copy of the layout.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Check resolution.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        if (Config.tab(metrics, getApplicationContext())) {
            // If Tablet.
            setContentView(R.layout.loader_activity_tablet);
        } else {
            // If Phone.
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            setContentView(R.layout.loader_activity);
        }
    }
}
