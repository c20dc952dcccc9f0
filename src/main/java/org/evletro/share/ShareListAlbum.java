package org.evletro.share;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.BraviRa.R;
import org.evletro.Config;
import org.evletro.library.api.xmlrpc.XMLRPCMethod;
import org.evletro.library.api.xmlrpc.XMLRPCMethodCallback;
import org.evletro.library.upload.UploadFileUtils;
import org.evletro.upload.UploadFile;
import org.evletro.upload.UploadManager;
import org.caltetec.android.XMLRPCAborded;
import org.caltetec.android.XMLRPCException;
import org.caltetec.android.XMLRPCFault;

/**
 * Display the list of Evletro albums of the current space and allow to choose in which one we want to add the file(s) to send.
 * 
 * <br> - The layout depends on the screen size (phone or tablet).
 * <br> - A new album can be created when the session allows it.
 * <br> - Network errors while loading the list open a dialog with the choice to retry or to quit.
 */
public class ShareListAlbum extends Activity{
	protected final String TAG = "Simple List";
	
	
    /**
     * Value stored in action. It shares 0 with DIALOG_QUIT, but the two are never compared with
     * each other: one is matched against action, the other against a dialog id.
     */
    protected final static int GET_ALBUM_LIST = 0;
    /**
     * UNKNOWN_ERROR, NO_NETWORK, DIALOG_QUIT and DIALOG_ALBUM_NAME are all ids for showDialog and
     * are matched in onCreateDialog, so they must stay distinct.
     */
    protected final static int UNKNOWN_ERROR = 4;
    protected final static int NO_NETWORK = 3;
    protected final static int DIALOG_QUIT = 0;
    protected final static int DIALOG_IMPORT = 1;
    protected final static int DIALOG_ALBUM_NAME=2;

    
 // Menu
    /**
	 * Definition of the menu item IDs
	 * 
	 */
    protected final static int MENU_QUIT=0;
        protected final static int MENU_FILTER=1;
    


	/**
	 * ProgressDialog for waiting information when we send message to system
	 * possible message :
	 * <br>	- loading of the albums
	 * <br>	- preparing the files to upload
	 */
	 protected ProgressDialog dialog;
	
	/**
	 * Apikey : the developper key given by Evletro
	 */
	protected String apikey;
	
	/**
	 * Session id on Evletro Server, we use this id to send commande to the server
	 */
	protected String sessionid;
	protected String userName;
	protected String spaceName;
	/**
	 * Unboxed by == 0, so ShareActivity must set it before this activity starts. 0 allows album
	 * creation and lists every album; any other value lists only albums whose allowupload is 1.
	 */
	protected Integer sessionType ;
	protected boolean isUser;

	/**
	 * Return context of the application
	 */
	protected Context context;

    /** Array of album list content */
    protected Object[] albumList;
    
    /** List of maps (simulating HTML rows when viewed through the adapter) */
    protected List<Map<String, Object>> albums;
    
    protected SimpleAdapter albumAdapter ;
    
    /** The Spinner that holds the album titles. */
    protected Spinner albumListView;

    /** The user's action */
    protected int action;
    
    
	/**
	 * Broadcast action sent when a new album is created
	 */
	public final static String intentAddAlbum="addAlbum";
    /** Object currently selected in the Spinner.  */
    protected Map<String, Object> currentSelection;
    /** 1 to send a single file, 0 to send a list of files */
    protected int session;
    protected Uri fileToUpload;
    protected ArrayList<Uri> filesToUpload;
    protected String filenameToUpload;
    
/**
* 	Called when the activity is first created, when the user sends the media to upload to Evletro.
* 
* <br>-	Get last information useful for the application
* 
* - Display choice of album
*/                
    @Override
	protected void onCreate(Bundle icicle){
     	super.onCreate(icicle);
     	
     	DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm); 
		
     	// Both layouts must define every view id looked up below except R.id.legend, which is
     	// null-checked before use.
     	if(!Config.tab(dm)){
     	
     		// requestWindowFeature must come before setContentView, or Android rejects it. Phones
     		// are locked to portrait; tablets follow the sensor.
     		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    		setContentView(R.layout.share_list_album);
     	}else{
     	
    		//SET DISPLAY
    		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    		setContentView(R.layout.share_list_album_tablet);
     	}

    	context=getApplicationContext();
    	
    	apikey=Config.APIKEY;
    	// Session values come from ShareActivity's static fields, which must be filled before this
    	// screen opens.
    	sessionid=ShareActivity.sessionid;
    	spaceName=ShareActivity.spaceName;
    	userName=ShareActivity.userName;
    	sessionType=ShareActivity.sessionType;
    
    	
    	//TO display space name on the screen
    	Intent intent=getIntent();	
    	   
    	TextView txt_spacename = (TextView) findViewById(R.id.LabelEvletroSpaceName);
    	txt_spacename.setText(spaceName);
    	
    	// A missing extra gives 0, which is handled as a list of files.
    	session=intent.getIntExtra("session", 0);
    	
    	fileToUpload = (Uri)intent.getData();
    	//TODO rajouter des erreurs
    	
    	filenameToUpload=intent.getStringExtra("filename");
    	
    	// Read only on the session 0 path.
    	filesToUpload=intent.getParcelableArrayListExtra("filesToUpload");
    	
    	// Put a miniature and filename
    	if(session==1){
    		// Without a Uri there is nothing to preview or send, so the activity is closed.
    		if(fileToUpload==null){
    			Toast.makeText(context, getString(R.string.err_image_transmission), Toast.LENGTH_SHORT).show();
    			finish();
    		}
    		TextView filename=(TextView)findViewById(R.id.Filename);
    		filename.setText(filenameToUpload);
    		
    		ImageView miniature=(ImageView)findViewById(R.id.Preview);
        	UploadFileUtils.setMiniature(context, fileToUpload, miniature);
    	}else{
    		// Several files have no single preview, so the preview block is hidden.
    		RelativeLayout layout=(RelativeLayout)findViewById(R.id.RelativeLayoutPreview);
    		layout.setVisibility(View.GONE);
    	}
    	
    	
    	
    	//Button for cancel action
    	Button cancel = (Button)findViewById(R.id.ButtonCancel);
    	cancel.setText(getString(R.string.btn_cancel).toUpperCase());
        /**
        * Called when cancel button are clicked.
        * Finish the activity
        */
    	cancel.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				// Cancel, quit and a finished send all return this same result code.
				setResult(Activity.RESULT_FIRST_USER);
				finish();
			}
    	});
  

    	//Button for sending the file(s) to the selected album
    	Button send = (Button)findViewById(R.id.ButtonSend);
    	send.setText(getString(R.string.lbl_upload).toUpperCase());
    	
        /**
        * Called when send button are clicked.
        * 
        */
    	send.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				// The legend field may be absent from the current layout; an empty legend is sent
				// in that case.
				EditText legend=(EditText)findViewById(R.id.legend);
				int position = albumListView.getSelectedItemPosition();
				// -1 is the Spinner's INVALID_POSITION (nothing selected, for example an empty
				// list), so the click does nothing. Otherwise currentSelection holds the selected
				// row.
				if(position!=-1){
					if(session==1){
						if(legend!=null)
						addPhoto(fileToUpload,currentSelection.get("albumid").toString(),currentSelection.get("title").toString(),legend.getText().toString());
						else
							addPhoto(fileToUpload,currentSelection.get("albumid").toString(),currentSelection.get("title").toString(),"");
						//TODO check if send correctly
						if(isConnected()){
							// Close only when a network is reported; otherwise addPhoto has shown
							// a network toast and the user stays here to retry.
							setResult(Activity.RESULT_FIRST_USER);
							finish();
						}
					}else if(session==0){
						// On the list path, SendFileListToUpload closes the activity once the
						// files are queued.
						addListPhoto(filesToUpload,currentSelection.get("albumid").toString(),currentSelection.get("title").toString());
					}
				}
			}
    	});
    	
    	//Button for creating a new Album
    	Button add_album = (Button)findViewById(R.id.ButtonAdd);
    	
        /**
         * Called when add button is clicked.
         *  
    	 * Open a dialog widget to input the new album name.
    	 *
    	 */
    	if(sessionType == 0){
    		// Only sessionType 0 may create albums; other sessions get a disabled button.
    		add_album.setOnClickListener(new OnClickListener(){
    			public void onClick(View v){
    				showDialog(DIALOG_ALBUM_NAME);
    			}
    		});

    	}else{
    		add_album.setEnabled(false);
    	}
    	// Fills the spinner. albumListView and selectedListener are only set once this call
    	// succeeds.
    	getAlbumList();
    }
    
    /**
     * Call Evletro XMLRPC evletro.user.addAlbum method with the new album name.
     * On success the new album is put at the top of the list and a broadcast
     * is sent with its information.
     * @param label album name to create
     */
    
    public void addAlbum(final String label){
    	XMLRPCMethod method = new XMLRPCMethod("evletro.user.addAlbum", new XMLRPCMethodCallback() {
			@SuppressWarnings("unchecked")
			public void callFinished(Object result) {
				// The response must carry albumid and allowupload; allowupload is cast to Integer.
				final Map<String, Object> response = (Map<String, Object>)result;
    			Map<String, Object> map = createItem(label,response.get("albumid").toString(),new String("0 photo"),null,new Integer(0),new Integer(0),(Integer)response.get("allowupload"));
    			// The new album goes first, and every position is rewritten to match the list
    			// index again. For example, with 3 albums the old ones move from 0,1,2 to 1,2,3.
    			albums.add(0,map);
    			for (Integer i=0; i<albums.size(); i++){
            		albums.get(i).put("position",i);
            	}
    			// A new adapter is set on the same Spinner so it shows the changed list.
    			albumAdapter = new SimpleAdapter(context, albums, R.layout.share_list_album_adapter, new String[] {"title"}, new int[]{R.id.AlbumTitle});
    			albumListView.setAdapter(albumAdapter);
    			
    			//Update space with the new album
    			Intent receiverIntent = new Intent(intentAddAlbum);
    			receiverIntent.putExtra("label", label);
    			receiverIntent.putExtra("albumid", response.get("albumid").toString());
    			receiverIntent.putExtra("spacename",spaceName);
    			receiverIntent.putExtra("username",userName);
    			receiverIntent.putExtra("sessionid",sessionid);
    			// setPackage keeps the broadcast inside this application.
    			receiverIntent.setPackage(context.getPackageName());
    	    			
    			//We send broadcast about this change
    			context.sendBroadcast(receiverIntent);
			}
			public void callXMLRPCException(XMLRPCException exception) {
				// Socket and unknown-host causes get the network message; any other cause gets the
				// generic one.
				Context mContext = getApplicationContext();
				CharSequence text;
				Throwable e = exception.getCause();
				if(e instanceof SocketException || e instanceof UnknownHostException){
					text = getString(R.string.err_network);
				}
				else{
					text = getString(R.string.err_unknown);
				}
				
				Toast toast = Toast.makeText(mContext, text, Toast.LENGTH_LONG);
				toast.show();
			}
			public void callXMLRPCFault(XMLRPCFault fault) {
					dialog.cancel();
				Context mContext = getApplicationContext();
				CharSequence text;
				Throwable e = fault.getCause();
				if(e instanceof SocketException || e instanceof UnknownHostException){
					text = getString(R.string.err_network);
				}
				else{
					text = getString(R.string.err_unknown);
				}
				
				Toast toast = Toast.makeText(mContext, text, Toast.LENGTH_LONG);
				toast.show();
			}
			public void callXMLRPCAborded(XMLRPCAborded aborded) {}
        });
        // All parameters go in a single XML-RPC struct.
        java.util.Map<String,Object> params = new java.util.HashMap<String,Object>();
        params.put("apikey",apikey);
        params.put("sessionid",sessionid);
        params.put("label", label);
        method.call(new Object[]{params});
    }
    
    /**
     * Create a HashMap describing one album of the list.
     * @param label : the album name
     * @param albumid : Evletro id of this album
     * @param numberPhoto : text with the number of photos
     * @param image : image of the album
     * @param position : position in the list
     * @param numberOfPhotos : number of photos
     * @param allowUpload : 1 if upload is allowed in this album
     * @return HashMap java struct with element to fill the Spinner
     */
    public Map<String, Object> createItem(String label,String albumid,String numberPhoto ,Uri image, Integer position,Integer numberOfPhotos, Integer allowUpload) {
        Map<String, Object> item = new HashMap<String, Object>();
        item.put("title", label);
        item.put("albumid", albumid);
        item.put("nbPhotos", numberPhoto);
        item.put("file",image);
        item.put("position", position);
        item.put("numberOfPhotos",numberOfPhotos);
        item.put("allowupload", allowUpload);
        return item;
    }
   

    
    /**
     * Initialization of the Spinner. <br>
     * Call getAlbumList Evletro XMLRPC method while a cancelable ProgressDialog is shown. <br>
     * 
     * When the session is not a user session, only the albums allowing upload are kept. <br>
     * 
     * <br>
     * In case of network transmission fail we open a Dialog
     * Alert NO_NETWORK
     * 
     * In case of others unknown failure, we open a Dialog
     * Alert UNKNOWN_ERROR
     * 
     */
    public void getAlbumList(){
    	
    	XMLRPCMethod method = new XMLRPCMethod("evletro.user.getAlbumList", new XMLRPCMethodCallback() {
			
			@SuppressWarnings("unchecked")
			public void callFinished(Object result) {
				// Each element is an album struct read for label, albumid and allowupload.
				albumList=(Object[])result;
				Context mContext = getApplicationContext();
				
				// A fresh list on every load, so a retry replaces the rows rather than appending
				// to them.
				albums = new LinkedList<Map<String, Object>>();
				if(sessionType==0){
					for (int x=0; x<albumList.length; x++){
						Map<String, Object> current_album=(Map<String, Object>)albumList[x];
						Integer allowUpload = (Integer)current_album.get("allowupload");
						Map<String, Object> map = createItem(current_album.get("label").toString(),current_album.get("albumid").toString(),"",null,x,null,allowUpload);
						albums.add(map);
	    			}
				}else{
					for (int x=0; x<albumList.length; x++){
						Map<String, Object> current_album=(Map<String, Object>)albumList[x];
						Integer allowUpload = (Integer)current_album.get("allowupload");
						// allowUpload is unboxed here, so every album must carry allowupload when
						// sessionType is not 0. The stored position is the index in the server
						// array, which differs from the list index once entries are skipped.
						if(allowUpload==1){
							Map<String, Object> map = createItem(current_album.get("label").toString(),current_album.get("albumid").toString(),"",null,x,null,allowUpload);
							albums.add(map);
						}
	    			}
				}
				albumListView = (Spinner)findViewById(R.id.AlbumList);
				albumAdapter = new SimpleAdapter(mContext, albums, R.layout.share_list_album_adapter, new String[] {"title"}, new int[]{R.id.AlbumTitle});
				albumListView.setAdapter(albumAdapter);
				// The listener fills currentSelection, which the send button reads.
				albumListView.setOnItemSelectedListener(selectedListener);
				// cancel is still false here unless the user cancelled, so dismissing the dialog
				// leaves the activity open.
				dialog.cancel();
				
    		}
			
			public void callXMLRPCException(XMLRPCException exception) {
					dialog.cancel();
				// Tells the error dialog's retry button what to run again.
				action=GET_ALBUM_LIST;
				Throwable e = exception.getCause();
				if(e instanceof SocketException || e instanceof UnknownHostException){
					showDialog(NO_NETWORK);
				}
				else{
					showDialog(UNKNOWN_ERROR);
				}
				
			}
			public void callXMLRPCFault(XMLRPCFault fault) {
					dialog.cancel();
				action=GET_ALBUM_LIST;
				Throwable e = fault.getCause();
				if(e instanceof SocketException || e instanceof UnknownHostException){
					showDialog(NO_NETWORK);
				}
				else{
					showDialog(UNKNOWN_ERROR);
				}
			}
			public void callXMLRPCAborded(XMLRPCAborded aborded) {}
        });
        java.util.Map<String,Object> params = new java.util.HashMap<String,Object>();
        params.put("apikey", apikey);
        params.put("sessionid", sessionid);
        params.put("type", 0);
        // The progress dialog is shown before the call so that every callback can dismiss it.
        dialog = createCancelProgressDialog(getString(R.string.alt_load_album), getString(R.string.lbl_wait));
        dialog.show();
        method.call(new Object[]{params});    	
    }
    
    
    /**
     * Shows a non-cancelable, indeterminate progress dialog that SendFileListToUpload dismisses
     * when done.
     */
    public void addListPhoto(ArrayList<Uri> list,String albumid,String title){
    	dialog = ProgressDialog.show(this, null, getString(R.string.alt_load_file_to_upload), true);
	new SendFileListToUpload(this,filesToUpload,currentSelection.get("albumid").toString(),currentSelection.get("title").toString());
    }
    
    /**
     * Queues a list of files on a background thread, then starts the upload service and the upload
     * manager screen. The thread starts itself from its constructor.
     */
    protected class SendFileListToUpload extends Thread{
    	protected Context mContext;
    	protected ArrayList<Uri> listPhoto;
    	protected String albumid;
    	protected String title;
    	
    	SendFileListToUpload(Context context,ArrayList<Uri> listPhoto,String albumid,String title){
    		this.listPhoto=listPhoto;
    		this.albumid=albumid;
    		this.title=title;
    		mContext=context;
    		start();
    	}
    	
    	@Override
    	public void run() {
    		// The toast is shown from the main thread, which keeps it until it hides. The looper is
    		// quit before Looper.loop at the end, so the thread ends there.
    		Looper.prepare();
    		if(isConnected()){
				// Files are queued before the service and the manager screen are started.
				new UploadFileUtils(mContext).addFileToUploadList(listPhoto, sessionid,sessionType, albumid, title, -1);
				Intent intent=new Intent(mContext, UploadFile.class);
				intent.putExtra("errorAllOnFreeSpaceReach", true);
				startService(intent);
				Intent myIntent = new Intent(mContext, UploadManager.class);
				myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(myIntent);
				setResult(Activity.RESULT_FIRST_USER);
				finish();
    		}else{
    			runOnUiThread(new Runnable() {
    				public void run() {
    					Toast.makeText(getApplicationContext(), getString(R.string.err_network), Toast.LENGTH_LONG).show();
    				}
    			});
    		}
    		// Dismissed on both paths, whether or not a network is reported.
    		dialog.cancel();
			Looper.myLooper().quit();
			Looper.loop();
    	}
    }
    
    /**
     * Queues one file with its legend, then starts the upload service and the upload manager. When
     * no network is reported, only a toast is shown and nothing is queued.
     */
    public void addPhoto(Uri bitmap,String albumid,String title,String legend){
    	
    	if(isConnected()){
    		new UploadFileUtils(this).addFileToUploadList(bitmap, sessionid,sessionType, albumid, title,legend, -1);
			Intent intent=new Intent(this, UploadFile.class);
			//TODO passer la variable en config
			intent.putExtra("cancelAllOnFreeSpaceReach", true);
			startService(intent);
			Intent myIntent = new Intent(this, UploadManager.class);
			myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(myIntent);
    	}else{
    		Toast.makeText(getApplicationContext(), getString(R.string.err_network), Toast.LENGTH_LONG).show();}


    }
    
    
    /**
     * Implement the Spinner listener. <br>
     * 
     * View selectedView in the spinner is save in currentSelection Object <br>
     * We use this object later to get user selection and get the album Id
     * 
     */
    Boolean cancel=false;
    /**
     * A Spinner reports its first item as selected once an adapter with rows is set, so
     * currentSelection is filled as soon as a non-empty list loads.
     */
    AdapterView.OnItemSelectedListener selectedListener = new AdapterView.OnItemSelectedListener() {
    	@SuppressWarnings("unchecked")
    	public void onItemSelected(AdapterView<?> parent, View view, int position,long id) {
    		currentSelection = (Map<String, Object>)parent.getItemAtPosition(position);
    	}
    	public void onNothingSelected(AdapterView<?>parent) {}
    };
    
    /**
     * Set when the user presses the hardware back key while the album list is loading.
     */ 
    protected Boolean keyBackPressed=false;
 
    
    /** Create a dialog box with different title and message with choice to quit or
     *  to retry the action, or the dialog to input a new album name.
     */
    @Override
    public AlertDialog onCreateDialog(int id) {
  	  	// Android calls onCreateDialog once per id and reuses the dialog afterwards, so state
  	  	// inside it, such as the typed name, persists unless cleared.
  	  	if (id == DIALOG_QUIT) {
  		  AlertDialog.Builder builder = new AlertDialog.Builder(this);
  		   builder.setMessage(getString(R.string.alt_quit))
  		   .setCancelable(true)
  		   .setPositiveButton(getString(R.string.lbl_yes), new DialogInterface.OnClickListener() {
  		       public void onClick(final DialogInterface dialog, final int id) {
  		    	  setResult(Activity.RESULT_FIRST_USER);
  		    	   finish();
  		       }
  		   })
  		   .setNegativeButton(getString(R.string.lbl_no), new DialogInterface.OnClickListener() {
  		       public void onClick(final DialogInterface dialog, final int id) {
  		            dialog.cancel();
  		       }
  		   });
  		   return builder.create();
  	  	}else if (id == UNKNOWN_ERROR) {
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setTitle(getString(R.string.lbl_information));
    		builder.setMessage(getString(R.string.err_network))
    		.setCancelable(false)
    		.setPositiveButton(getString(R.string.lbl_retry), new DialogInterface.OnClickListener() {
    			public void onClick(final DialogInterface dialog, final int id) {
    				//Depends of action
    				if(action==GET_ALBUM_LIST){
    					getAlbumList();
    				}
    			}
    		})
    		.setNegativeButton(getString(R.string.lbl_quit), new DialogInterface.OnClickListener() {
    			public void onClick(final DialogInterface dialog, final int id) {
    				finish();
    			}
    		});
    		return builder.create();
    	  	}else if (id == NO_NETWORK) {
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setTitle(getString(R.string.lbl_information));
    		builder.setMessage(getString(R.string.err_network))
    		.setCancelable(false)
    		.setPositiveButton(getString(R.string.lbl_retry), new DialogInterface.OnClickListener() {
    			public void onClick(final DialogInterface dialog, final int id) {
    				//Depends of action
    				if(action==GET_ALBUM_LIST){
    					getAlbumList();
    				}
    			}
    		})
    		.setNegativeButton(getString(R.string.lbl_quit), new DialogInterface.OnClickListener() {
    			public void onClick(final DialogInterface dialog, final int id) {
    				finish();
    			}
    		});
    		return builder.create();
    	} else if (id == DIALOG_ALBUM_NAME) {
  		//Create a Dialog box with contains an Edit bar, OK and Cancel button
  		LayoutInflater factory = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  		// The layout brings its own OK and Cancel buttons instead of the AlertDialog ones.
  		final View textEntryView = factory.inflate(R.layout.dialog_text, null);
  		
  		AlertDialog.Builder builder = new AlertDialog.Builder(this);
  		builder.setTitle(getString(R.string.lbl_add_album));

  		//This dialog box is cancelable
  		builder.setCancelable(true);
  		builder.setView(textEntryView);

  		final AlertDialog alert = builder.create();
    
  		final Button btOK = (Button) textEntryView.findViewById(R.id.ButtonOk);
  		Button btCancel = (Button) textEntryView.findViewById(R.id.ButtonCancel);
  		final EditText edit =  (EditText) textEntryView.findViewById(R.id.value);
  		final TextView title = (TextView) textEntryView.findViewById(R.id.textLabel);
  		title.setText(getString(R.string.lbl_album_name));

  		//set the "ok" button to disable when box is create
  		btOK.setEnabled(false);
    
  		/**
  		* Called when text change in the EditText widget.
  		* 
  		* Check if text contains character with length > 0
  		* Allow the "ok" button to be selected.
  		* 
  		*/
  		edit.addTextChangedListener( new TextWatcher() {
  			public void onTextChanged(CharSequence s, int start, int before, int count) {}
  			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
  			public void afterTextChanged(Editable editedText) {
  				// OK stays disabled for an empty name; whitespace alone still counts as a name.
  				if(edit.getText().toString().length () > 0){
  					btOK.setEnabled(true);
  				}else{
  					btOK.setEnabled(false);
  				}
  			}
  		});

  		/**	
  		 * Called when OK button are clicked.
  		 * 
  		 * Call addAlbum with the typed name, close the dialog box and clear the text.
  		 * 
  		 * @see ShareListAlbum#addAlbum
  		 */
		btOK.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				addAlbum(edit.getText().toString());
   			alert.cancel();
   			// Cleared because the next showDialog reuses this dialog. Clearing also disables OK
   			// again through the watcher.
   			edit.setText("");
			}
  		});
    
  		/**	
  		 * Called when Cancel button is clicked.
  		 * 
  		 * Close the dialog box and clear the text.
  		 */
  		btCancel.setOnClickListener(new OnClickListener() {
  			public void onClick(View v) {
    				alert.cancel();
    				edit.setText("");
  			}
  		});

  		return alert;    	
    	}
  	  
      return null;
    } 
    
    /**
     * The back key and the cancel button set cancel before dismissing, so onCancel finishes the
     * activity. Dismissing from code after loading leaves cancel false.
     */
    private ProgressDialog createCancelProgressDialog(String title, String message) {
    	final ProgressDialog dialog = new ProgressDialog(this);
    	dialog.setTitle(title);
    	dialog.setMessage(message);
    	
    	dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {				
    		public boolean onKey(DialogInterface arg0, int keyCode,KeyEvent event) {
    		if(keyCode == KeyEvent.KEYCODE_BACK){
    			keyBackPressed=true;
    			cancel = true;
    			dialog.cancel();
    		}
    			// Every key is consumed, not only back, so none reaches the dialog's default
    			// handling.
    			return true;
    		}
    	});

    	//leave the activity if the user cancelled the loading
    	dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
    		public void onCancel(DialogInterface dialog) {
    		// cancel must be set before dialog.cancel() is called, because it is read here.
    		if(cancel)
    			finish();
    	}
    });
    
    dialog.setButton("Annuler", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialogInterface, int i) {
			cancel = true;
			dialog.cancel();
		}
    });
    	return dialog;
    }
    
    /**
     * Any non-null active network counts; its connected state is not checked.
     */
    public boolean isConnected(){
    	ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE); 
    	NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
    	
    	if( activeNetwork != null){
    		return true;
    	}else{
    		return false;
    	}
    }
    
   
    
    
    @Override
    public void onDestroy(){
		super.onDestroy();
    }
}
