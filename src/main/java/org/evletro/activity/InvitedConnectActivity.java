/*
 * Runs the guest login screen: it takes a space name, login and password, then chains asynchronous
 * XML-RPC calls whose callbacks start the next step. The usual path is evletro.session.init, then
 * evletro.user.getProperties, then either LibraryActivity directly (session type 1) or
 * evletro.session.getToken and evletro.user.getNumberSpaceInNetwork before HomeActivity opens.
 * When the accountExist extra is set, it first re-inits a session from Config.TOKEN and adds the
 * space to LoaderActivity.networks. Session data is written to static Config fields and shared
 * preferences, and a cancel flag set from the progress dialog makes the pending success callbacks
 * do nothing.
 */
package org.evletro.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.BraviRa.LoaderActivity;
import org.BraviRa.R;
import org.evletro.Config;
import org.evletro.Utils;
import org.evletro.library.api.xmlrpc.XMLRPCMethod;
import org.evletro.library.api.xmlrpc.XMLRPCMethodCallback;
import org.evletro.library.cache.CacheManager;
import org.evletro.library.upload.UploadFileObject;
import org.caltetec.android.XMLRPCAborded;
import org.caltetec.android.XMLRPCException;
import org.caltetec.android.XMLRPCFault;

public class InvitedConnectActivity extends Activity {

    /**
     * Built in the constructor, registered in onCreate for two actions and unregistered in
     * onDestroy, so it only fires while this screen exists.
     */
    protected BroadcastReceiver broadcastReceiver ;

    /**
     * Read from the "accountExist" extra. It picks initSessionToAddNetwork over connect when the
     * button is pressed, and it changes which activities getUserProperties opens.
     */
    private boolean accountExist ;
    private RelativeLayout backButton ;
    private Button btnConnect ;
    private EditText txtSpacename ;
    private EditText txtUsername ;
    private EditText txtPassword ;
    private CheckBox rememberMe ;
    /**
     * Replaced on every connect click by createCancelProgressDialog. Callbacks null-check it
     * before cancelling, because a callback can arrive when no dialog was ever created.
     */
    private ProgressDialog dialog ;
    /**
     * Set to true when the user cancels the progress dialog and reset to false on each new connect
     * click. Only the callFinished handlers check it; the fault and exception handlers run
     * regardless.
     */
    private boolean cancel = false ;
    /**
     * Becomes 1 when getUserProperties reports video_streaming as "1", and 0 otherwise. It is
     * passed on to the next activities as a string extra.
     */
    private int streamingVideo ;
    /**
     * Read from the "selectMode" extra. The upload fields below are only filled from the intent
     * when it is true, and they are forwarded unchanged to HomeActivity and LibraryActivity.
     */
    private boolean selectMode = false;
    protected HashMap<String, Object> fileMapToUpload ;
    protected ArrayList<UploadFileObject> filesToUpload ;
    protected int session ;

    /**
     * Request codes used with startActivityForResult for the activities opened after login.
     */
    protected static final int HOMEACTIVITY = 2;
    private static final int WEBACTIVITY = 1;
    private static final int LIBRARYACTIVITY = 0;
    /**
     * Preference file holding the remembered space name, username, password and remember flag.
     */
    private static final String REMEMBER_ME_PREFERENCE_NAME = "Evletro_lastInvitedConnection";

    /**
     * Broadcast action sent just before this screen finishes after a successful hand-off to the
     * next activity.
     */
    public static final String CONNECTION_DONE = "evletro_connection_done_invited";

    /**
     * The receiver calls getApplicationContext only inside onReceive. That happens after onCreate
     * has registered it, when the context is already attached.
     */
    public InvitedConnectActivity() {
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                // When an account has been created, LoaderActivity is restarted with CLEAR_TOP and
                // the move_to_back extra, and this screen closes. NEW_TASK is set because the
                // start goes through the application context rather than an Activity.
                if (action.equals("evletro_account_created")) {
                    Intent i = new Intent(getApplicationContext(), LoaderActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.putExtra("move_to_back", true);
                    getApplicationContext().startActivity(i);
                    finish();
                }
                else if (action.equals(LoaderActivity.intentLaunchFromFriend)) {
                	finish() ;
                }
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Config.tab receives the display metrics and decides whether the tablet layout is used.
        // The two layouts set titles on different view ids.
        DisplayMetrics display = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(display);

        if (Config.tab(display, getApplicationContext())) {
            setContentView(R.layout.invited_connect_activity_tablet);

            String txtCopyright = String.format(getString(R.string.lbl_copyright_html),getString(R.string.copyright_year)) ;            
            TextView txtViewCopyright = (TextView) findViewById(R.id.copyright) ;
            txtViewCopyright.setText(Html.fromHtml(txtCopyright));

            final TextView titleText = (TextView) findViewById(R.id.titleText);
            titleText.setText(getString(R.string.lbl_guest_login).toUpperCase()) ;
            final TextView titleSubHeader = (TextView) findViewById(R.id.titleSubHeader);
            titleSubHeader.setText(getString(R.string.lbl_enter_connection_infos).toUpperCase()) ;
        }
        else {
            // The phone layout is locked to portrait before the content view is set.
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            setContentView(R.layout.invited_connect_activity);

            final TextView titleSubHeader = (TextView) findViewById(R.id.titleSubHeaderLog);
            titleSubHeader.setText(getString(R.string.lbl_guest_login).toUpperCase()) ;
        }

        // These ids are looked up after either setContentView call, so both layouts must define
        // them; otherwise setEvents would hit a null view.
        backButton = (RelativeLayout)findViewById(R.id.BackButton);

        btnConnect = (Button) findViewById(R.id.connectButton) ;
        btnConnect.setText(getString(R.string.btn_connect).toUpperCase()) ;

        txtSpacename = (EditText) findViewById(R.id.EntrySpacename) ;
        txtUsername = (EditText) findViewById(R.id.EntryUsername) ;
        txtPassword = (EditText) findViewById(R.id.EntryPassword) ;
        rememberMe = (CheckBox) findViewById(R.id.rememberMe) ;

        txtSpacename.setHint(getString(R.string.lbl_spacename).toUpperCase()) ;
        txtUsername.setHint(getString(R.string.lbl_username).toUpperCase()) ;
        txtPassword.setHint(getString(R.string.lbl_password).toUpperCase()) ;
        rememberMe.setText(getString(R.string.lbl_remember_connections).toUpperCase()) ;
        
        // A "spacename" extra fills the space field, locks it and moves focus to the username.
        Intent intent = getIntent() ;
        if (intent.getStringExtra("spacename") != null) {
        	txtSpacename.setText(intent.getStringExtra("spacename")) ;
        	txtSpacename.setEnabled(false) ;
        	txtUsername.requestFocus() ;
        }

        accountExist = intent.getBooleanExtra("accountExist", false);

        // In select mode, session defaults to 0. fileMapToUpload is read from the extras bundle,
        // which can be null, and filesToUpload from a parcelable list extra.
        selectMode= getIntent().getBooleanExtra("selectMode",false);
        if (selectMode) {
            session = getIntent().getIntExtra("session", 0) ;
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                fileMapToUpload = (HashMap<String, Object>) bundle.getSerializable("fileMapToUpload");
            }
            filesToUpload = getIntent().getParcelableArrayListExtra("filesToUpload");
        }

        // The same receiver is registered with two separate filters. The single unregisterReceiver
        // in onDestroy removes both.
        IntentFilter filter = new IntentFilter("evletro_account_created");
        this.registerReceiver(broadcastReceiver, filter);

        filter= new IntentFilter(LoaderActivity.intentLaunchFromFriend);
        this.registerReceiver(broadcastReceiver, filter);
        // setRememberDatas runs after the spacename extra was applied, so a remembered space name
        // replaces it even in the locked field.
        setEvents() ;
        setRememberDatas() ;
    }

    public void setEvents() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	finish() ;
            }
        });

        btnConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All three fields must hold at least one character, and spaces count. Otherwise
                // only a toast appears and no request is sent.
                if (txtSpacename.length() > 0 && txtUsername.length() > 0 && txtPassword.length() > 0) {
                    // The dialog is shown and cancel is cleared before the first request, so a
                    // cancel from an earlier attempt does not block this one.
                    dialog = createCancelProgressDialog(getString(R.string.alt_connection_process), getString(R.string.lbl_wait));
                    dialog.show();
                    cancel = false;
                    if (accountExist) {
                        initSessionToAddNetwork(txtSpacename.getText().toString(), txtUsername.getText().toString(), txtPassword.getText().toString());
                    } else {
                        connect(txtSpacename.getText().toString(), txtUsername.getText().toString(), txtPassword.getText().toString());
                    }
                } else {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.alt_fill_field),
                            Toast.LENGTH_LONG).show();
                }
            }
        });
        // "Join now" opens Config.REGISTER_URL with ACTION_VIEW, which leaves the choice of
        // handler to the system.
        final TextView joinNow = (TextView) findViewById(R.id.ButtonJoinNow);
        joinNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent= new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(Config.REGISTER_URL));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
    }

    /**
     * Calls evletro.user.addSpaceInNetwork with the current Config.SESSION_ID and the entered
     * credentials. Every outcome, success, fault, exception or abort, then goes on to connect with
     * the same credentials, so login is attempted whether or not the space was added.
     */
    private void addNetwork(final String spacename, final String login, final String password){
        XMLRPCMethod method = new XMLRPCMethod("evletro.user.addSpaceInNetwork", new XMLRPCMethodCallback() {
            public void callFinished(Object result) {
                Map<String, Object> map = (Map<String, Object>) result;
                // The position is the list size before the add, which makes it the new entry's
                // index. For example, with two networks already listed, the new map gets position
                // 2.
                map.put("position", LoaderActivity.networks.size()) ;
                LoaderActivity.networks.add(map);
                connect(spacename, login, password);
            }
            public void callXMLRPCFault(XMLRPCFault fault) {
                connect(spacename, login, password);
                // connect is asynchronous, so this toast can show while the login request is still
                // running. Fault codes 439001 and 439003 skip the toast; every other code shows
                // err_network.
                if ((fault.getFaultCode() != 439001) && (fault.getFaultCode() != 439003)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.err_network), Toast.LENGTH_LONG).show();
                }
            }
            public void callXMLRPCException(XMLRPCException exception) {
            	connect(spacename, login, password);
                Context context = getApplicationContext();
                // Config.internet chooses the message: err_unknown when a connection is available,
                // err_network when it is not.
                Toast.makeText(context, Config.internet(context) ? getString(R.string.err_unknown) : getString(R.string.err_network), Toast.LENGTH_LONG).show();
            }
            public void callXMLRPCAborded(XMLRPCAborded aborded) {
            	connect(spacename, login, password);
            }
        });
        Map<String, String> contentHash = new HashMap<String, String>();
        contentHash.put("apikey", Config.APIKEY);
        contentHash.put("sessionid", Config.SESSION_ID);
        contentHash.put("spacename", spacename);
        contentHash.put("login", login);
        contentHash.put("password", password);
        Object[] params = {contentHash};
        method.call(params);
    }

    /**
     * Re-initialises the existing account's session from Config.TOKEN with
     * evletro.session.initWithToken. The result is not read; success just moves on to addNetwork.
     * A fault or exception shows a toast, closes the dialog and finishes the screen. An abort does
     * nothing.
     */
    private void initSessionToAddNetwork(final String spacename, final String login, final String password) {
        XMLRPCMethod method = new XMLRPCMethod("evletro.session.initWithToken", new XMLRPCMethodCallback() {
            public void callFinished(Object result) {
                addNetwork(spacename, login, password);
            }
            public void callXMLRPCFault(XMLRPCFault fault) {
                // Fault codes below 202 show the internal-error message; all other codes show the
                // unknown-error message.
                Toast.makeText(getApplicationContext(), fault.getFaultCode() < 202 ? getString(R.string.err_internal_evletro) : getString(R.string.alt_unknown_error), Toast.LENGTH_LONG).show();
                if (dialog != null)
                    dialog.cancel();
                finish();
            }
            public void callXMLRPCException(XMLRPCException exception) {
                Context context = getApplicationContext();
                Toast.makeText(context, Config.internet(context) ? getString(R.string.err_unknown) : getString(R.string.err_network), Toast.LENGTH_LONG).show();
                if (dialog != null)
                    dialog.cancel();
                finish();
            }
            public void callXMLRPCAborded(XMLRPCAborded aborded) {}
        });
        Map<String, String> contentHash = new HashMap<String, String>();
        contentHash.put("apikey", Config.APIKEY);
        contentHash.put("token", Config.TOKEN);
        Object[] params = {contentHash};
        method.call(params);
    }

    /**
     * Fetches the properties of the session that connect just opened. For session type 1 it goes
     * straight to LibraryActivity and finishes. For any other type it stores the session in Config
     * and continues with createToken.
     */
    public void getUserProperties(final String sessionid, final int sessionType, final String username, final String spacename, final String password) {
        XMLRPCMethod method = new XMLRPCMethod("evletro.user.getProperties", new XMLRPCMethodCallback() {
            public void callFinished(Object result) {
                if (!cancel) {
                    Map<String, Object> map = (Map<String, Object>) result;
                    // The value is compared through toString, so an Integer 1 and a String "1"
                    // both give streamingVideo 1.
                    if (map.get("video_streaming").toString().equals("1"))
                        streamingVideo = 1;
                    else
                        streamingVideo = 0;

                    if (sessionType == 1) {
                        // For an existing account, HomeActivity is opened with the session already
                        // held in Config rather than the new guest session. It gets sessionType
                        // "0", streamingVideo "1" and the current network count, and
                        // LibraryActivity is started after it.
                        if (accountExist == true) {
                            Intent intent = new Intent(InvitedConnectActivity.this, HomeActivity.class);
                            intent.putExtra("apikey", Config.APIKEY);
                            intent.putExtra("sessionType", String.valueOf(0));
                            intent.putExtra("sessionid", Config.SESSION_ID);
                            intent.putExtra("userName", Config.USER_NAME);
                            intent.putExtra("spaceName", Config.SPACE_NAME);
                            intent.putExtra("selectMode", false);
                            intent.putExtra("streamingVideo", String.valueOf(1));
                            intent.putExtra("numberSpaces", String.valueOf(LoaderActivity.networks.size()));
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                        else {
                            // Only this guest branch of session type 1 saves the remembered login.
                            // The path through createToken never calls saveDataToRemember.
                            if (rememberMe.isChecked()) {
                                saveDataToRemember(spacename, username, password);
                            }
                            // Config now points to the guest session. In the existing-account
                            // branch above, Config keeps the earlier session.
                            Config.SESSION_ID = sessionid;
                            Config.SPACE_NAME = spacename;
                            Config.USER_NAME = username;
                        }

                        // LibraryActivity always receives the guest session id, space and user
                        // passed into this method, in both branches.
                        Intent intent = new Intent(InvitedConnectActivity.this, LibraryActivity.class);
                        intent.putExtra("apikey", Config.APIKEY);
                        intent.putExtra("sessionType", String.valueOf(sessionType));
                        intent.putExtra("sessionid", sessionid);
                        intent.putExtra("spaceName", spacename);
                        intent.putExtra("userName", username);
                        intent.putExtra("streamingVideo", String.valueOf(streamingVideo));
                        intent.putExtra("selectMode", selectMode);

                        if (filesToUpload != null) {
                            intent.putParcelableArrayListExtra("filesToUpload", filesToUpload);
                        }
                        if (fileMapToUpload != null) {
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("fileMapToUpload", fileMapToUpload);
                            intent.putExtras(bundle);

                        }
                        // The dialog is closed and cancel reset before the library starts.
                        // CONNECTION_DONE is then broadcast and this screen finishes.
                        intent.putExtra("session", session);
                        if (dialog != null)
                            dialog.cancel();
                        cancel = false;
                        startActivityForResult(intent, LIBRARYACTIVITY);
                        Intent i = new Intent(CONNECTION_DONE);
                        sendBroadcast(i) ;
                        finish() ;
                    } else {
                        // Other session types store the session and any profile fields present in
                        // the result. email, firstname and lastname are each set only when not
                        // null, so a missing field leaves the previous Config value.
                        Config.SESSION_ID = sessionid;
                        Config.SESSION_TYPE = sessionType;
                        Config.SPACE_NAME = spacename;
                        Config.USER_NAME = username;
                        if (map.get("email") != null)
                            Config.ACCOUNT_EMAIL = map.get("email").toString();
                        if (map.get("firstname") != null)
                            Config.FIRSTNAME = map.get("firstname").toString();
                        if (map.get("lastname") != null)
                            Config.LASTNAME = map.get("lastname").toString();
                        // The password is passed through createToken only so that
                        // getNumberOfSpaces can forward it to HomeActivity.
                        createToken(sessionid, username, password);
                    }
                }
            }

            // On a fault or exception the dialog is closed and a toast shown, but the screen stays
            // open so the user can retry.
            public void callXMLRPCFault(XMLRPCFault fault) {
                if (dialog != null)
                    dialog.cancel();
                Toast.makeText(getApplicationContext(), fault.getFaultCode() < 202 ? getString(R.string.err_internal_evletro) : getString(R.string.alt_unknown_error), Toast.LENGTH_LONG).show();
            }

            public void callXMLRPCException(XMLRPCException exception) {
                if (dialog != null)
                    dialog.cancel();
                Context context = getApplicationContext();
                Toast.makeText(context, Config.internet(context) ? getString(R.string.err_unknown) : getString(R.string.err_network), Toast.LENGTH_LONG).show();
            }

            public void callXMLRPCAborded(XMLRPCAborded aborded) {
            }
        });

        Map<String, String> contentHash = new HashMap<String, String>();
        contentHash.put("apikey", Config.APIKEY);
        contentHash.put("sessionid", sessionid);
        Object[] params = {contentHash};
        method.call(params);
    }

    /**
     * Requests evletro.session.getToken for the session. On success it saves the token in Config,
     * persists the session id and type, clears the CacheManager cache and then asks
     * getNumberOfSpaces how many spaces the network holds.
     */
    public void createToken(final String sessionid, final String username, final String password) {
        XMLRPCMethod method = new XMLRPCMethod("evletro.session.getToken", new XMLRPCMethodCallback() {
            public void callFinished(Object result) {
                if (!cancel) {
                    Map<String, Object> contentHash = (Map<String, Object>) result;
                    Config.TOKEN = contentHash.get("token").toString();
                    Config.USER_NAME = username;

                    // Config.SESSION_ID and SESSION_TYPE were set by getUserProperties before this
                    // call, so they hold the current guest session.
                    setPreferences(Config.SESSION_ID, Config.SESSION_TYPE);
                    CacheManager cache = new CacheManager(InvitedConnectActivity.this);
                    cache.clear();

                    getNumberOfSpaces(Config.APIKEY, Config.SESSION_ID, password);
                }
            }

            public void callXMLRPCFault(XMLRPCFault fault) {
                Context context = getApplicationContext();
                if (dialog != null)
                    dialog.cancel();
                String error = "";
                // Fault mapping: 300 gives authentication failed; 202, 203, 205 and 206 give
                // unavailable; below 202 gives internal error; anything else gives unknown. For
                // example, 204 is neither in the list nor below 202, so it shows the unknown-error
                // message.
                if (fault.getFaultCode() == 300)
                    error = getString(R.string.err_authentification_failed);
                else if ((fault.getFaultCode() == 202) || (fault.getFaultCode() == 203) || (fault.getFaultCode() == 205) || (fault.getFaultCode() == 206))
                    error = getString(R.string.txt_evletro_unavailable);
                else if (fault.getFaultCode() < 202)
                    error = getString(R.string.err_internal_evletro);
                else
                    error = getString(R.string.alt_unknown_error);
                Toast.makeText(context, error, Toast.LENGTH_LONG).show();
            }

            public void callXMLRPCException(XMLRPCException exception) {
                Context context = getApplicationContext();
                if (dialog != null)
                    dialog.cancel();
                Toast.makeText(context, Config.internet(context) ? getString(R.string.err_unknown) : getString(R.string.err_network), Toast.LENGTH_LONG).show();
            }

            public void callXMLRPCAborded(XMLRPCAborded aborded) {
            }
        });

        Map<String, String> contentHash = new HashMap<String, String>();
        contentHash.put("apikey", Config.APIKEY);
        contentHash.put("sessionid", sessionid);
        Object[] params = {contentHash};
        method.call(params);
    }

    /**
     * Asks how many spaces the network holds and opens HomeActivity either way. A present,
     * non-zero count opens HomeActivity alone. A missing or zero count opens HomeActivity with
     * CLEAR_TOP and NEW_TASK, then LibraryActivity on top of it.
     */
    public void getNumberOfSpaces(final String apikey, final String sessionid, final String password) {
        XMLRPCMethod method = new XMLRPCMethod("evletro.user.getNumberSpaceInNetwork", new XMLRPCMethodCallback() {
            public void callFinished(Object result) {
                if (!cancel) {
                    Map<String, Object> map = (Map<String, Object>) result;
                    // The null check runs first, so parseInt only sees a value that exists. For
                    // example, "3" takes this branch, while "0" or a missing key falls to the
                    // else.
                    if ((map.get("numberSpaces") != null) && (Integer.parseInt(map.get("numberSpaces").toString()) != 0)) {
                        Intent intent = new Intent(InvitedConnectActivity.this, HomeActivity.class);
                        intent.putExtra("apikey", Config.APIKEY);
                        intent.putExtra("sessionType", String.valueOf(Config.SESSION_TYPE));
                        intent.putExtra("sessionid", Config.SESSION_ID);
                        intent.putExtra("userName", Config.USER_NAME);
                        intent.putExtra("spaceName", Config.SPACE_NAME);
                        intent.putExtra("accountExist", false);
                        intent.putExtra("password", password);
                        intent.putExtra("streamingVideo", String.valueOf(streamingVideo));
                        intent.putExtra("numberSpaces", map.get("numberSpaces").toString());
                        intent.putExtra("selectMode", selectMode);
                        if (filesToUpload != null) {
                            intent.putParcelableArrayListExtra("filesToUpload", filesToUpload);
                        }
                        if (fileMapToUpload != null) {
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("fileMapToUpload", fileMapToUpload);
                            intent.putExtras(bundle);
                        }
                        intent.putExtra("session", session);
                        startActivityForResult(intent, HOMEACTIVITY);
                    }
                    else {
                        // No other space in the network: open home and the library directly
                        Intent intent = new Intent(InvitedConnectActivity.this, HomeActivity.class);
                        intent.putExtra("apikey", Config.APIKEY);
                        intent.putExtra("sessionType", String.valueOf(Config.SESSION_TYPE));
                        intent.putExtra("sessionid", Config.SESSION_ID);
                        intent.putExtra("userName", Config.USER_NAME);
                        intent.putExtra("spaceName", Config.SPACE_NAME);
                        intent.putExtra("accountExist", false);
                        intent.putExtra("password", password);
                        intent.putExtra("streamingVideo", String.valueOf(streamingVideo));
                        // A missing count is passed on as "0", so HomeActivity always receives a
                        // numberSpaces extra here.
                        intent.putExtra("numberSpaces", map.get("numberSpaces") != null ? map.get("numberSpaces").toString() : "0");
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("selectMode", selectMode);
                        if (filesToUpload != null) {
                            intent.putParcelableArrayListExtra("filesToUpload", filesToUpload);
                        }
                        if (fileMapToUpload != null) {
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("fileMapToUpload", fileMapToUpload);
                            intent.putExtras(bundle);
                        }
                        intent.putExtra("session", session);
                        startActivityForResult(intent, HOMEACTIVITY);
                        
                        intent = new Intent(
                                InvitedConnectActivity.this,
                                LibraryActivity.class);
                        intent.putExtra("apikey", Config.APIKEY);
                        intent.putExtra("sessionType", String.valueOf(Config.SESSION_TYPE));
                        intent.putExtra("sessionid", Config.SESSION_ID);
                        intent.putExtra("userName", Config.USER_NAME);
                        intent.putExtra("spaceName", Config.SPACE_NAME);
                        intent.putExtra("streamingVideo",
                                String.valueOf(streamingVideo));
                        intent.putExtra("selectMode", selectMode);
                        if (filesToUpload != null) {
                            intent.putParcelableArrayListExtra("filesToUpload",
                                    filesToUpload);
                        }
                        if (fileMapToUpload != null) {
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("fileMapToUpload",
                                    fileMapToUpload);
                            intent.putExtras(bundle);
                        }
                        intent.putExtra("session", session);
                        startActivity(intent);
                    }
                    // Both branches end the same way: close the dialog, broadcast CONNECTION_DONE
                    // and finish.
                    if (dialog != null)dialog.cancel();
                    Intent i = new Intent(CONNECTION_DONE);
                    sendBroadcast(i) ;
                    finish() ;
                }
            }

            // A fault still opens HomeActivity with the session stored in Config, so login
            // completes even though the count failed. The extras sent here leave out the password,
            // streamingVideo, numberSpaces and accountExist values that the success path adds.
            public void callXMLRPCFault(XMLRPCFault fault) {
                if (dialog != null)
                    dialog.cancel();
                Intent intent = new Intent(InvitedConnectActivity.this, HomeActivity.class);
                intent.putExtra("apikey", Config.APIKEY);
                intent.putExtra("sessionType", String.valueOf(Config.SESSION_TYPE));
                intent.putExtra("sessionid", Config.SESSION_ID);
                intent.putExtra("userName", Config.USER_NAME);
                intent.putExtra("spaceName", Config.SPACE_NAME);
                intent.putExtra("selectMode", selectMode);

                if (filesToUpload != null) {
                    intent.putParcelableArrayListExtra("filesToUpload", filesToUpload);
                }
                if (fileMapToUpload != null) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("fileMapToUpload", fileMapToUpload);
                    intent.putExtras(bundle);
                }
                intent.putExtra("session", session);
                startActivityForResult(intent, HOMEACTIVITY);
                Intent i = new Intent(CONNECTION_DONE);
                sendBroadcast(i) ;
                finish() ;
            }

            // An exception is handled exactly like a fault: HomeActivity opens with the Config
            // session, then the screen broadcasts CONNECTION_DONE and finishes.
            public void callXMLRPCException(XMLRPCException exception) {
                if (dialog != null)
                    dialog.cancel();
                Intent intent = new Intent(InvitedConnectActivity.this, HomeActivity.class);
                intent.putExtra("apikey", Config.APIKEY);
                intent.putExtra("sessionType", String.valueOf(Config.SESSION_TYPE));
                intent.putExtra("sessionid", Config.SESSION_ID);
                intent.putExtra("userName", Config.USER_NAME);
                intent.putExtra("spaceName", Config.SPACE_NAME);
                intent.putExtra("selectMode", selectMode);

                if (filesToUpload != null) {
                    intent.putParcelableArrayListExtra("filesToUpload", filesToUpload);
                }
                if (fileMapToUpload != null) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("fileMapToUpload", fileMapToUpload);
                    intent.putExtras(bundle);
                }
                intent.putExtra("session", session);
                startActivityForResult(intent, HOMEACTIVITY);
                Intent i = new Intent(CONNECTION_DONE);
                sendBroadcast(i) ;
                finish() ;
            }

            public void callXMLRPCAborded(XMLRPCAborded aborded) {
            }
        });

        Map<String, String> contentHash = new HashMap<String, String>();
        contentHash.put("apikey", apikey);
        contentHash.put("sessionid", sessionid);
        Object[] params = {contentHash};
        method.call(params);
    }

    /**
     * Opens a session with evletro.session.init using the entered credentials. On success it
     * clears the static ContactActivity.contacts and passes the returned sessionid and sessionType
     * to getUserProperties. Both the button and addNetwork call this method.
     */
    public void connect(final String spacename, final String username, final String password) {
        XMLRPCMethod method = new XMLRPCMethod("evletro.session.init", new XMLRPCMethodCallback() {
            public void callFinished(Object result) {
                if (!cancel) {
                    Map<String, Object> contentHash = (Map<String, Object>) result;
                    ContactActivity.contacts = null;
                    // sessionType is cast to Integer and then unboxed into the int parameter of
                    // getUserProperties.
                    getUserProperties((String) contentHash.get("sessionid"), (Integer) contentHash.get("sessionType"), username, spacename, password);
                }
            }

            public void callXMLRPCFault(XMLRPCFault fault) {
                if (dialog != null)
                    dialog.cancel();

                Context context = getApplicationContext();

                // Utils.manageFaultCode is asked for a message first. The mapping below only
                // applies when it returns null or an empty string.
                String error = Utils.manageFaultCode(fault, context);

                // The else chain binds to the inner if, so the whole mapping runs only when
                // manageFaultCode gave nothing. Its codes match the mapping in createToken.
                if (error == null || error.equals(""))
                    if (fault.getFaultCode() == 300)
                        error = getString(R.string.err_authentification_failed);
                    else if ((fault.getFaultCode() == 202) || (fault.getFaultCode() == 203) || (fault.getFaultCode() == 205) || (fault.getFaultCode() == 206))
                        error = getString(R.string.txt_evletro_unavailable);
                    else if (fault.getFaultCode() < 202)
                        error = getString(R.string.err_internal_evletro);
                    else
                        error = getString(R.string.alt_unknown_error);
                Toast.makeText(context, error, Toast.LENGTH_LONG).show();
            }

            public void callXMLRPCException(XMLRPCException exception) {
                if (dialog != null)
                    dialog.cancel();
                Context context = getApplicationContext();

                Toast.makeText(context, Config.internet(context) ? getString(R.string.err_unknown) : getString(R.string.err_network), Toast.LENGTH_LONG).show();
            }

            public void callXMLRPCAborded(XMLRPCAborded aborded) {
            }
        });

        Map<String, String> contentHash = new HashMap<String, String>();
        contentHash.put("apikey", Config.APIKEY);
        contentHash.put("spacename", spacename);
        contentHash.put("login", username);
        contentHash.put("password", password);
        Object[] params = {contentHash};
        method.call(params);
        // This runs right after the request is sent, whatever its outcome. With the box unchecked,
        // the remembered login is erased even if the login later fails.
        if (!rememberMe.isChecked())
            removeRememberDatas();
    }

    /**
     * Stores the session id and type in a separate preference file from the remembered login.
     * commit writes synchronously before returning.
     */
    private void setPreferences(final String sessionId, final int sessionType) {
        final SharedPreferences settings = getSharedPreferences("EvletroViewer_lastConnection", MODE_PRIVATE);
        final SharedPreferences.Editor editor = settings.edit();
        editor.putString("sessionid", sessionId);
        editor.putInt("sessionType", sessionType);
        editor.commit();
    }

    /**
     * Fields are filled only when the remember flag is true. Missing keys fall back to empty
     * strings.
     */
    private void setRememberDatas() {
        final SharedPreferences settings = getSharedPreferences(REMEMBER_ME_PREFERENCE_NAME, MODE_PRIVATE);
        final boolean remember = settings.getBoolean("remember", false);
        if (remember) {
            rememberMe.setChecked(true);
            txtSpacename.setText(settings.getString("spacename", ""));
            txtUsername.setText(settings.getString("username", ""));
            txtPassword.setText(settings.getString("password", ""));
        }
    }

    /**
     * Stores the three entered values with remember set to true, which is what setRememberDatas
     * checks on the next onCreate.
     */
    private void saveDataToRemember(final String spacename, final String username, final String password) {
        final SharedPreferences settings = getSharedPreferences(REMEMBER_ME_PREFERENCE_NAME, MODE_PRIVATE);
        final SharedPreferences.Editor editor = settings.edit();
        editor.putString("spacename", spacename);
        editor.putString("username", username);
        editor.putString("password", password);
        editor.putBoolean("remember", true);
        editor.commit();
    }

    /**
     * Clears the whole file, including the remember flag, so the next launch opens with empty
     * fields and the box unchecked.
     */
    private void removeRememberDatas() {
        final SharedPreferences settings = getSharedPreferences(REMEMBER_ME_PREFERENCE_NAME, MODE_PRIVATE);
        final SharedPreferences.Editor editor = settings.edit();
        editor.clear();
        editor.commit();
    }

    @Override
    protected void onDestroy() {
        // Called before super.onDestroy. It removes both filter registrations made in onCreate.
        unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }

    /**
     * Stores the new dialog in the field as well as returning it, so callbacks can cancel
     * whichever dialog is current. Touching outside does not cancel it.
     */
    private ProgressDialog createCancelProgressDialog(final String title, final String message) {
        dialog = new ProgressDialog(this);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            // Runs when the dialog is cancelled with the back key or through dialog.cancel.
            // Requests already sent are not stopped.
            public void onCancel(final DialogInterface dialog) {
                cancel = true;
                dialog.cancel();
            }
        });
        // The cancel flag makes the pending callbacks ignore their results
        dialog.setButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
            // The button sets the flag itself, then closes the dialog through cancel, which also
            // fires the cancel listener.
            public void onClick(final DialogInterface dialog, final int which) {
                cancel = true;
                dialog.cancel();
            }
        });
        return dialog;
    }
}
