/*
 * Shows the photos of one remote album in a thumbnail grid, a finer miniature grid or a filterable
 * list. From it the user can open a photo in the gallery, select several photos to download,
 * delete or send to print ordering, upload a picked image or video, and change the album's title,
 * visibility and contact access. Album and session values come from the intent or the saved state.
 * loadAlbumFiles fills infoList over XML-RPC, changeDisplayMode builds the adapter for the stored
 * layout, and preloadGridPreviews fetches images into it. infoList is the model shared by every
 * adapter, receiver, dialog and callback, and each entry's "position" must match its index in that
 * list. Server calls are asynchronous XMLRPCMethod callbacks that share the single progress dialog
 * field. Selection state (selectMode, allSelected, mapSel) changes only through setSelectMode and
 * the adapters' check callbacks.
 */
package org.evletro.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.BraviRa.LoaderActivity;
import org.BraviRa.R;
import org.evletro.Config;
import org.evletro.MyListManager;
import org.evletro.adapter.AlbumImageAdapter;
import org.evletro.adapter.AlbumImageListAdapter;
import org.evletro.adapter.ContactDialogListAdapter;
import org.evletro.adapter.ImageAdapterCallback;
import org.evletro.adapter.SuperImageAdapter;
import org.evletro.cache.CacheFile;
import org.evletro.download.DownloadFile;
import org.evletro.download.DownloadManager;
import org.evletro.library.adapter.AlbumImageAdapterCallBack;
import org.evletro.library.api.xmlrpc.XMLRPCMethod;
import org.evletro.library.api.xmlrpc.XMLRPCMethodCallback;
import org.evletro.library.cache.ImagesPreloader;
import org.evletro.library.cache.ImagesPreloaderCallback;
import org.evletro.library.download.DownloadFileDB;
import org.evletro.library.download.DownloadFileUtils;
import org.evletro.library.upload.UploadFileDB;
import org.evletro.library.upload.UploadFileObject;
import org.evletro.library.upload.UploadFileUtils;
import org.evletro.upload.UploadFile;
import org.evletro.upload.UploadManager;
import org.caltetec.android.XMLRPCAborded;
import org.caltetec.android.XMLRPCException;
import org.caltetec.android.XMLRPCFault;

/**
 * The activity finishes with setResult codes that the caller reads: 1 from quit and from account
 * deletion, 2 from deconnect or a gallery that returned 2, and 999 from home. onActivityResult
 * passes a 999 from any child on through home(), so one 999 unwinds every AlbumActivity on the
 * stack.
 */
public class AlbumActivity extends Activity {
	

	protected final String TAG = "AlbumActivity";				
		
	/**
	 * Context menu item ids. onContextItemSelected dispatches on the group id first, so an id only
	 * has to be unique inside its group. That is why MENU_DISPLAY (group DISPLAY) can share the
	 * value 2 with MENU_IMPORT (group MAIN).
	 */
	private final int MENU_HOME				= 0; 
	protected final int MENU_FILTER 		= 1; 	
	protected final int MENU_IMPORT 		= 2; 
	
	
	private final int MENU_PARAMETERS		= 4; 	
	protected final int MENU_SELECT_FILES	= 5; 
	protected final int MENU_UPDATE_ALBUM	= 6; 
	protected final int MENU_DOWNLOAD_FILES	= 7; 
	protected final int MENU_DELETE_FILES	= 8; 
	protected final int MENU_CANCEL_SELECT	= 9; 
	protected final int MENU_DELETE_ALBUM	= 10; 
	private final int MENU_SHARE_ALBUM 		= 11; 	
	private final int MENU_CONTACT_MANAGING = 12;	
	private final int MENU_ALERT_CONTACT 	= 13;	
	private final int MENU_CONTACT	 		= 17;			
	protected final int SUBMENU_MINIATURE 	= 18;
	protected final int SUBMENU_GRID 		= 19;
	protected final int SUBMENU_LIST 		= 20;	
	protected final int MENU_PHOTOLAB		= 21; 	
	protected final int SUBMENU_PRINT_ORDER = 22;
	protected final int SUBMENU_SHOPPING_CART = 23;
	
	/**
	 * MENU_DISPLAY, MENU_MANAGE_ALBUM and MENU_MANAGE_CONTACTS are the ids of submenu headers.
	 * MENU_DOWNLOAD_MANAGER and MENU_UPLOAD_MANAGER are plain items in MENU_GROUP_MAIN.
	 */
	protected static final int MENU_DISPLAY = 2;
	private static final int MENU_DOWNLOAD_MANAGER = 14; 
	private static final int MENU_MANAGE_ALBUM = 15;
	private static final int MENU_MANAGE_CONTACTS = 16;	
	protected static final int MENU_UPLOAD_MANAGER = 3; 

	
	/**
	 * Dialog ids passed to showDialog and built in onCreateDialog. LOAD_FILES and DELETE_PHOTO are
	 * also the values stored in the action field, which tells the retry buttons of the NO_NETWORK
	 * and UNKNOWN_ERROR dialogs what to run again.
	 */
	protected static final int LOAD_FILES = 1;	
	protected static final int IMPORT_CHOICE = 5;
	protected static final int DELETE_PHOTO = 2;	
	protected static final int UNKNOWN_ERROR = 4;	
	protected static final int NO_NETWORK = 3;	
	protected static final int INITIALIZATION_ERROR = 14;	
	protected static final int DOWNLOAD_FILES = 6;
	protected static final int DIALOG_MODIFY_ALBUM = 7;	
	protected static final int DIALOG_SELECT_CONTACT_ALBUM = 8;
	protected static final int DIALOG_DELETE_ALBUM = 9;
	protected static final int DIALOG_SHARE_ALBUM = 10;
	protected static final int DIALOG_ALERT_CONTACT = 11;
	protected static final int DIALOG_SETTINGS = 12;
	protected static final int DIALOG_DELETE_FILES = 13;
	protected static final int DIALOG_PRINTORDER_FILES = 15;

	/**
	 * The framework builds a managed dialog once per id and reuses it. Dialogs whose content
	 * depends on current state are therefore dropped with removeDialog before being shown again,
	 * or refreshed in onPrepareDialog.
	 */
	private static final int DIALOG_HOME = 0;
	private static final int DIALOG_IMPORT = 2;
	private static final int DIALOG_IMPORT_NOT_ALLOWED = 17;
	private static final int DIALOG_DOWNLOAD_NOT_ALLOWED = 18;
	private static final int DIALOG_IMPORT_NOT_SUPPORTED = 16;
	
	/**
	 * Request codes passed to requestPermissions. onRequestPermissionsResult uses them to resume
	 * either the upload dialog or the queued download once permission is granted.
	 */
	protected static final int MY_PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL_FOR_UPLOAD = 1;
	protected static final int MY_PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL_FOR_DOWNLOAD = 2;

	
	/**
	 * Group ids given to every menu entry. onContextItemSelected switches on them to choose the
	 * handler for the selected item.
	 */
	protected static final int MENU_GROUP_MAIN = 0;
	protected static final int MENU_GROUP_MAIN_DISPLAY = 1;
	protected static final int MENU_GROUP_DISPLAY = 3;
	protected static final int MENU_GROUP_ALBUM = 4;
	protected static final int MENU_GROUP_SHARING = 5;
	protected static final int MENU_GROUP_PHOTOLAB = 6;

	
	/**
	 * Request codes for startActivityForResult. onActivityResult acts on ACTIVITY_GALLERY and
	 * ACTIVITY_PICK_IMAGE; from any child it only checks for result 999.
	 */
	private final int ACTIVITY_GALLERY 	= 0;
	private final int ACTIVITY_COMMENTS = 1;
	private final int ACTIVITY_CONTACTLIST = 4;
	private final int ACTIVITY_PICK_IMAGE		= 2;
	private final int ACTIVITY_PARAMETERS		= 6;
	
	/**
	 * Cell size used by getColumnSize for the miniature grid (type 2), scaled by
	 * Config.sizeForDensity before dividing the screen width.
	 */
	public static final int degradedWidth	= 50;
	public static final int degradedHeight	= 50;
	
	/**
	 * Broadcast actions sent after a successful album update or deletion. Each carries "albumid";
	 * updates also carry "title" and "public".
	 */
	public static final String intentActionUpdateAlbum		= "action_update_album";	
	public static final String intentActionDeleteAlbum 		= "action_delete_album";	

	/**
	 * Sent once for each photo removed, with "albumid" and "fileid". It is sent both by
	 * deletePhoto and by the receiver after a removal from the gallery.
	 */
	public static final String intentActionDeletePhoto	= "DeletePhoto";
	
	protected Boolean showingDialog					= false;
	/**
	 * Records which operation last failed, LOAD_FILES or DELETE_PHOTO, so the retry buttons know
	 * what to rerun. A successful load resets it to 0.
	 */
	protected int action;
	protected boolean allSelected = false;
	/**
	 * Starts at -1, which matches no display id, so the first changeDisplayMode call always
	 * differs from the current mode and builds an adapter.
	 */
	protected int displayMode						=-1;
	/**
	 * Index of the choice in the import dialog: 0 picks images and 1 picks videos. It keeps the
	 * last choice while the cached dialog is reused.
	 */
	protected int uploadChoice						=0;
	
	/**
	 * True when the contact selection dialog was opened from the sharing menu. Its Apply button
	 * then commits access changes at once; otherwise they wait for OK in the modify-album dialog.
	 */
	protected boolean manageContactsFromMenu		= false;	
	
	/**
	 * selectModeFromMenu decides what an empty selection does. After entering through the menu,
	 * unchecking everything keeps selection mode with the buttons disabled. After entering by long
	 * press, it leaves selection mode.
	 */
	private boolean selectMode						= false;	
	private boolean selectModeFromMenu 				= false;	
	/**
	 * albumid is the album on screen. albumID (below) only holds the id to pass to loadAlbumFiles
	 * when a failed load is retried.
	 */
	private String apikey, sessionid, userName, albumName, albumid;
	protected String albumID;
	private String spaceName;
	protected Integer sessionType;
	/**
	 * Static and parsed from the intent. The print flow sends the album session id when it equals
	 * 1 and Config.SESSION_ID otherwise.
	 */
	public static int onlinestore;
	public static int streamingVideo;
	/**
	 * Permission flags read with a default of 0; only the value 1 enables the matching action.
	 * When sessionType is 0, most menu and long-press checks allow actions whatever these flags
	 * say.
	 */
	protected Integer allowUpload, allowDownload, allowPrintOrder;
	/**
	 * 1 for a public album, 0 otherwise. It chooses between the settings prompt and contact
	 * sharing, and sets the radio buttons of the modify dialog.
	 */
	private Integer isPublic;
	private String orderby;
	/**
	 * Image size name used by the grid adapter and the grid preloader: "small" for the list and
	 * the default grid, "degraded" for the miniature grid.
	 */
	protected String formatImg;
	private String stringSelect;
	/**
	 * Image size name for the gallery, "large" or "medium", chosen in initView. preloadAfterError
	 * compares a failed format with it to decide which preloader refetches the image.
	 */
	protected String typePhoto;
	
	protected int orientation;
	protected Bundle savedState;
	
	/**
	 * Each entry maps keys such as fileid, filename, legend, checked ("0" or "1"), dateShooting,
	 * degraded, small and position. Code that removes an entry renumbers the positions that
	 * follow, because clicks, restore and preload callbacks use position as an index into this
	 * list.
	 */
	protected ArrayList<Map<String, Object>>	infoList;
	private Object[] 				rawFileList;
	/**
	 * Replaced each time the display mode changes. In list mode the receiver may also rebuild it
	 * so the text filter applies to new entries.
	 */
	private SuperImageAdapter					viewAdapter;		
	
	private Context context; 
	
	/**
	 * One shared progress dialog reference. Each network flow stores its dialog here and its
	 * callbacks cancel whatever is stored, so starting a second flow replaces the reference held
	 * by the first.
	 */
	private ProgressDialog dialog;	
	
	/**
	 * The grid preloader fetches adapter images in formatImg. The gallery preloader only fills the
	 * cache in typePhoto after a URL error.
	 */
	private ImagesPreloader gridPreloader, galleryPreloader;
	
	protected SharedPreferences displayPreference;	
	
	private TextView headerLabel;
	private TextView subHeaderLabel;
	private TextView subHeaderInfo;
	private TextView textSelect, textSelectAll; 
	private GridView gridView;
	private ListView listView;
	
	private RelativeLayout containsNoPhoto, backButton, btnSelectAll, headerLayoutBottom, layoutOrange;
	private Button menuButton;
	private ImageView imgCheck, btnDelete, btnDownload, btnPrintOrder;	

	protected boolean initialization = false;
	protected Boolean cancel 					= false;

	// -- Fin de l'envoi de la liste d'impression : sortie du mode sélection
	private Runnable endSendFileListToPrint = new Runnable() {
		public void run() {
			setSelectMode(false);
			
			if(dialog != null) {
				dialog.cancel();
			}
		}
	};
	
	/**
	 * Current selection. It is null after leaving selection mode, a copy of infoList after
	 * select-all actions, and infoList itself when printing from the menu. deletePhoto removes
	 * entries from it as each delete finishes.
	 */
	public ArrayList<Map<String, Object>> mapSel;
	
	/**
	 * Counters for one batch of invites. nbMailToSend is the batch size, and each finished or
	 * faulted sendMail increments nbMailSent. When the two are equal, the flags choose the
	 * summary: with 3 invites where one fails, both flags are true and err_send_some_email is
	 * shown.
	 */
	protected boolean mailFailed;
	protected boolean mailSuccess;
	protected Integer nbMailToSend;
	protected Integer nbMailSent;

	/**
	 * currentListContactAccess holds the contacts the server lists as allowed on this album.
	 * newListContactAccess holds the pending choice from the selection dialog. processAccess sends
	 * the difference and then makes the pending list current.
	 */
	protected List<Map<String, Object>> currentListContactAccess;
	protected List<Map<String, Object>> newListContactAccess;
	
	/**
	 * File picked for upload, filled by UploadFileUtils.getFileData. addPhoto completes it with
	 * the session and album values before queuing it.
	 */
	protected UploadFileObject fileObjectToUpload;
	protected String fileID;
	
	/**
	 * Becomes true once the selection dialog has been prepared. From then on, reopening it shows
	 * the pending newListContactAccess instead of fetching the allowed list again.
	 */
	protected boolean restoreDialogSelectContact = false;
	
	/**
	 * One receiver registered under several actions in initReceiver. It dispatches on the action,
	 * keeping infoList in step with uploads and gallery deletions and closing the screen on
	 * account, link or launch changes.
	 */
	protected BroadcastReceiver albumListBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			// An upload finished. The photo is appended only for this album, only after the
			// initial load has set initialization, and only when the adapter does not already know
			// its fileid.
			if(intent.getAction().equals("org.evletro.upload.UploadFile.addPhoto") == true) {
				
				String aid = intent.getStringExtra("albumid");
				String fileid ;
				String filename ;
				String rotation ;
				String legend ;
				String type ;
				double date ;
				
				Integer index;
				
				if(aid.equals(albumid) == true && initialization == true) {
					
					fileid = intent.getStringExtra("fileid");							
					index = viewAdapter.getPositionPhoto(fileid);					
						
					if(index < 0) {
						
						filename = intent.getStringExtra("filename");
						rotation = intent.getStringExtra("rotation");	
						legend = intent.getStringExtra("legend");
						type = intent.getStringExtra("evletro_type");	
						
						Map<String, Object> entry = new HashMap<String, Object>();
		
						entry.put("albumid", 	albumid);
						entry.put("legend", 	legend);
						entry.put("evletro_type", type);
						entry.put("filename", 	filename);
						entry.put("fileid", 	fileid);
						// The entry's position is the list size before the add, which is its index
						// once it is appended.
						entry.put("position", 	new Integer(infoList.size()));
						entry.put("checked", 	"0");						
						entry.put("degraded",	null);
						entry.put("small",	null);
						
						// A missing date extra gives -1, and getDate turns any value at or below 0
						// into an empty label.
						date = intent.getDoubleExtra("date", -1);
						entry.put("dateShooting", getDate(date));
						entry.put("rotation", 	rotation);

						infoList.add(entry);
						
						TextView tv = (TextView)findViewById(R.id.SubHeaderInfo);
						
						int nb = infoList.size();
						// Counts above 1 use the plural label, so both 0 and 1 use the singular
						// one.
						String desc = (nb>1)?getString(R.string.lbl_photos):
											 getString(R.string.lbl_photo);
						
						tv.setText(Integer.toString(nb) + " " + desc );
						containsNoPhoto.setVisibility(View.GONE);
						viewAdapter.notifyDataSetChanged();
						
						// The list adapter is rebuilt and filtered again so the current text
						// filter covers the new entry, then the scroll position is restored. Grid
						// adapters hold infoList itself and are told above.
						if(viewAdapter instanceof AlbumImageListAdapter ) {

							// The first visible row is saved so the rebuilt list can scroll back
							// to it after filtering.
							final int first = listView.getFirstVisiblePosition();
							listView.getLastVisiblePosition();
			
							// The check callback belongs to the old adapter, so it is carried over
							// to the rebuilt one; without it, selection changes would stop
							// updating the header.
							AlbumImageAdapterCallBack albumCallBack = ((AlbumImageListAdapter)viewAdapter).albumCallBack;
							
							viewAdapter = new AlbumImageListAdapter(AlbumActivity.this.context, infoList, R.layout.album_view_list_adapter, new String[] { "filename" },
									new int[] { R.id.FileTitle }, formatImg, new ImageAdapterCallback() {		
								public void onURLError(Map<String, Object> entry, int pos, String format) throws Exception {
									preloadAfterError(entry, pos, format);
								}
							}, selectMode);
							((AlbumImageListAdapter)viewAdapter).albumCallBack = albumCallBack;
							
							// The new adapter is attached only in onFilterComplete, so the list
							// shows it already filtered by the current text filter.
							viewAdapter.getFilter().filter(listView.getTextFilter(), new Filter.FilterListener() {

								public void onFilterComplete(int count) {

									listView.setAdapter(viewAdapter);
									
									listView.setSelection(first);
								}
							});
						}
		
						// Queues thumbnails for the whole list, which includes the new entry.
						preloadGridPreviews(infoList.toArray());
					}
					
				} 
				
			} else if(intent.getAction().equals("DeletePhotoGallery") == true) {

				// A photo was deleted from the gallery. Its entry is removed, the remaining
				// positions are renumbered, and the deletion is rebroadcast under
				// intentActionDeletePhoto.
				String aid = intent.getStringExtra("albumid");
				String fileid = intent.getStringExtra("fileid");
				
				if(aid.equals(albumid) == true) {

					// Only the first matching fileid is removed; the loop stops right after
					// renumbering.
					for (int index = 0; index<infoList.size(); index++) {

						if (infoList.get(index).get("fileid").toString().equals(fileid)) {
							infoList.remove(index);
							
							for (int i = 0; i < infoList.size(); i++) {
								infoList.get(i).put("position", i);
							}
							
							break;
						}
					}	
				}
				
				// The photo count is refreshed even when the broadcast was for another album.
				TextView tv = (TextView)findViewById(R.id.SubHeaderInfo);
				
				int nb = infoList.size();
				String desc = (nb>1)?getString(R.string.lbl_photos):
					 getString(R.string.lbl_photo);
				
				tv.setText(Integer.toString(nb) + " " + desc );
				
			   	viewAdapter.notifyDataSetChanged();
			   	
			   	Intent intentBroadcast = new Intent(AlbumActivity.intentActionDeletePhoto);
	
			   	intentBroadcast.putExtra("albumid", albumid);		 			
			   	intentBroadcast.putExtra("fileid", fileid);		 				
			 			   	
			   	AlbumActivity.this.sendBroadcast(intentBroadcast);				
				
			} else if(intent.getAction().equals("emptyCache") == true) {
				
				if(gridPreloader == null || gridPreloader.isAlive() == false ) {
					gridPreloader.stopToPreload();
				}
			} else if(intent.getAction().equals("evletro_account_deleted") == true) {
				
				// Account deletion closes the screen with result 1, the same code quit() returns.
				AlbumActivity.this.setResult(1);
				
				finish();
				
			} else if(intent.getAction().equals(LoaderActivity.intentLaunchFromFriend) == true 
					|| intent.getAction().equals("unlink_device") == true 
					|| intent.getAction().equals("launch_from_upload") == true) 
			{		
				finish();						
			}
		}
	};   
	
	/**
	 * A long press enters selection mode and checks the pressed item; in selection mode it toggles
	 * the item. For sessionType other than 0 with neither download nor print allowed, it returns
	 * false and leaves the event unconsumed.
	 */
	AdapterView.OnItemLongClickListener albumListViewLongListener = new AdapterView.OnItemLongClickListener() {
		public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
		
			if (sessionType!=0 && allowDownload!=1 && allowPrintOrder!=1) {
				return false;
			}
			
			@SuppressWarnings("unchecked")
			Map<String,Object> map = (Map<String,Object>)viewAdapter.getItem(position);
			
			if(!selectMode){
				
				Vibrator vibrator = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
				vibrator.vibrate(150);
				
				// setSelectMode(true) calls uncheckAll, so selection mode is entered first and the
				// pressed item is checked afterwards.
				setSelectMode(true);
				
				ImageView img = (ImageView)v.findViewById(R.id.imageSelect);

				String checked = map.get("checked").toString();

				if(checked != null && checked.equals("0")){
					img.setVisibility(View.VISIBLE);
					map.put("checked", "1");
					viewAdapter.setCheck(map, true);
				} 
			} else {
				
				ImageView img = (ImageView)v.findViewById(R.id.imageSelect);
				
				String checked = map.get("checked").toString();
				
				if(checked != null && checked.equals("0")){
					img.setVisibility(View.VISIBLE);
					map.put("checked", "1");
					viewAdapter.setCheck(map, true);
							
				} else {
					img.setVisibility(View.GONE);
					map.put("checked", "0");
					viewAdapter.setCheck(map, false);

				}
				
				// Redraws so every cell shows its new check mark.
				viewAdapter.notifyDataSetChanged();
				
			}
			
			return true;
		}
	};
	
	
	// -- Liste Album View
	AdapterView.OnItemClickListener albumListViewListener = new AdapterView.OnItemClickListener() {

		// Outside selection mode a tap opens the gallery at the tapped photo; inside it, the tap
		// toggles that photo's check like a long press does.
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {			

			@SuppressWarnings("unchecked")
			Map<String,Object> map = (Map<String,Object>)viewAdapter.getItem(position);
			
			if(!selectMode){
				
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(listView.getApplicationWindowToken(), 0);
				
			    Intent i;
			    
			    // Both preloaders stop before the gallery opens. onActivityResult restarts grid
			    // previews when the gallery returns an ordinary result.
			    if(gridPreloader != null && gridPreloader.isAlive() == true) {
			    	gridPreloader.stopToPreload();
			    }
			    if(galleryPreloader != null && galleryPreloader.isAlive() == true) {
			    	galleryPreloader.stopToPreload();
			    }
				// The index comes from the entry's own "position" rather than the click position,
				// because a filtered list shows fewer rows than infoList. For example, row 0 of a
				// filtered list can be entry 7.
				int pos = (Integer)map.get("position");
				Map<String, Object> data = infoList.get(pos);
		
				i = new Intent(AlbumActivity.this, GalleryActivity.class);
				
				Bundle bundle = new Bundle();
				
				bundle.putString("albumName", albumName);
				bundle.putString("albumid", albumid);
				
				bundle.putInt("position", pos);
				
				new MyListManager(infoList);
				
				i.putExtras(bundle);
				i.putExtra("apikey", apikey);
				i.putExtra("sessionType", String.valueOf(sessionType));
				i.putExtra("sessionid", sessionid);
				i.putExtra("spaceName", spaceName);
				
				i.putExtra("userName", userName);
				i.putExtra("allowdownload", allowDownload);
				i.putExtra("allowprintorder", allowPrintOrder);
				
				// onActivityResult handles the gallery's result: 1 quits, 2 disconnects, 999 goes
				// home, anything else reloads previews.
				startActivityForResult(i, ACTIVITY_GALLERY);
				
			} else{
				
				ImageView img = (ImageView)v.findViewById(R.id.imageSelect);
				
				String checked = map.get("checked").toString();
				
				if(checked != null && checked.equals("0")){
					img.setVisibility(View.VISIBLE);
					map.put("checked", "1");
					viewAdapter.setCheck(map, true);
							
				} else {
					img.setVisibility(View.GONE);
					map.put("checked", "0");
					viewAdapter.setCheck(map, false);

				}
				
				viewAdapter.notifyDataSetChanged();
				
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Static fields are lost when the process restarts. A null Config.SESSION_ID makes the
		// screen show a message and finish with result 2 instead of building itself.
		if(Config.SESSION_ID == null) {
			
			Toaster(getString(R.string.err_app_killed));
			deconnect();
			
		} else {
			
			Config.init(getApplicationContext());
			
			// initView must run first, because initData writes header views and may call
			// changeDisplayMode, which needs the grid and list views. Listeners and receivers are
			// attached once the data is in place.
			initView();
			initData(savedInstanceState);
			initEvent(true);
			initReceiver();
		}
	}

	/**
	 * Deletes the listed photos one at a time. The head of the list goes to the server, and only
	 * its response removes that entry and recurses, so requests never overlap. For 3 selected
	 * photos that means 3 calls in a row, then the empty-list branch, which closes the progress
	 * dialog, updates the count and leaves selection mode. The passed list is consumed.
	 */
	public void deletePhoto(final ArrayList<Map<String, Object>> deleteList) {

		if(deleteList != null && deleteList.size() > 0) {
			
			// The fileid is captured for the callback; the entry's index is looked up again when
			// the response arrives.
			final String fileid =deleteList.get(0).get("fileid").toString();

			XMLRPCMethod method = new XMLRPCMethod("evletro.user.album.deleteFile", 
					
			new XMLRPCMethodCallback() {
				
				public void callFinished(Object result) {
					
					Map<?, ?> entry =  (Map<?, ?>)result;
					
					Integer success = (Integer)entry.get("success");
					
					if(success.intValue() == 1) {
						
						// Earlier deletions have shifted indices, so the position is found by
						// fileid at response time.
						int position = viewAdapter.getPositionPhoto(fileid);
							
						infoList.remove(position);
						
						Integer i;
						
						// Renumbering keeps every position equal to its new index after the
						// removal.
						for(i=0; i<infoList.size(); i++) {
							
							(infoList.get(i)).put("position", i);
						}
						
					   	viewAdapter.notifyDataSetChanged();
					   			   	
					   	Intent intent = new Intent(AlbumActivity.intentActionDeletePhoto);

					   	intent.putExtra("albumid", albumid);		 			
					   	intent.putExtra("fileid", fileid);		 			
		 			   	
		 			   	AlbumActivity.this.sendBroadcast(intent);	
					   					
						
					} else {
						
						String errorMsg = getString(R.string.err_deleting);
						Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();
					}
					
					// Dropping the head and recursing starts the next delete only after this one
					// has answered.
					deleteList.remove(0);
					deletePhoto(deleteList);
								
				}
				
				// A fault or exception ends the chain. The remaining photos stay in the list and
				// selection mode stays on, but the progress dialog is closed.
				public void callXMLRPCFault(XMLRPCFault fault) {
					
					if(dialog != null) {
						  
						dialog.cancel();
					}
					
					String errorMsg;
					
					Boolean connectionAvailable;
					
					connectionAvailable = isConnected();
					
					if(connectionAvailable == false) {
						
						errorMsg = getString(R.string.err_network);
						
					} else {
						
						errorMsg = getString(R.string.err_unknown);
					}
					
					Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_LONG).show();									
				}
	
				public void callXMLRPCException(XMLRPCException e) {
					
					if(dialog != null) {
						  
						dialog.cancel();
					}
					
					String errorMsg;
					
					Boolean connectionAvailable;
					
					connectionAvailable = isConnected();
					
					if(connectionAvailable == false) {
						
						errorMsg = getString(R.string.err_network);
						
					} else {
						
						errorMsg = getString(R.string.err_unknown);
					}
					
					Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_LONG).show();							
				}				
				
				public void callXMLRPCAborded(XMLRPCAborded aborded) {
				}			
			});
	
			Map<String, String> map = new HashMap<String, String>();
			
			map.put("apikey", apikey);
			map.put("sessionid", sessionid);
			map.put("albumid", albumid);
			map.put("fileid", fileid);
			
			Object[] params = {map};
			
			method.call(params);
			
		} else {
			
			// The list is exhausted, either at once for an empty selection or at the end of the
			// chain.
			if(dialog != null) {
				  
				dialog.cancel();
			}
			
			if(infoList.size()==0) {
				containsNoPhoto.setVisibility(View.VISIBLE);
			} else {
				containsNoPhoto.setVisibility(View.GONE);
			}
			
			TextView tv = (TextView)findViewById(R.id.SubHeaderInfo);
			
			int nb = infoList.size();
			String desc = (nb>1)?getString(R.string.lbl_photos):
				 getString(R.string.lbl_photo);
			
			tv.setText(Integer.toString(nb) + " " + desc );
			
			setSelectMode(false);
		}
	}
	
	/**
	 * Loads the user's full contact list into the static ContactActivity.contacts and sorts it by
	 * the stored "sort" choice. For the share dialog it then shows that dialog; for any other
	 * caller it goes on to fetch the album's allowed contacts and show the selection dialog.
	 */
	public void getDialogContactList(final int dialogToDisplay) {

		XMLRPCMethod method = new XMLRPCMethod("evletro.user.getContactList", 
		
			new XMLRPCMethodCallback() {
				
				public void callFinished(Object result) {										
					
					ContactActivity.contacts = new ArrayList<Map<String, Object>>();

					Object[] userContactList = (Object[])result; 
					Integer i;
					
					for(i=0; i<userContactList.length; i++) {
						
						Map<?, ?> entry =  (Map<?, ?>)userContactList[i]; 
						
						@SuppressWarnings("unchecked")
						Map<String, Object> entryBis = (Map<String, Object>)entry;
						
						ContactActivity.contacts.add(entryBis);
					}
					
					SharedPreferences contactPref = getSharedPreferences("CONTACT_LIST", Context.MODE_PRIVATE);
					// Sort keys: 6 sorts by email, 7 by first name (the default), 8 by last name.
					// Any other stored value keeps the server's order.
					int criteria = contactPref.getInt("sort", 7);	
					
					switch (criteria) {
					case 6:
						
						Collections.sort(ContactActivity.contacts, ContactActivity.emailComparator);
						
						break;
						
					case 7:
						
						Collections.sort(ContactActivity.contacts, ContactActivity.firstnameComparator);
						
						break;
					case 8:
						
						Collections.sort(ContactActivity.contacts, ContactActivity.lastnameComparator);
						
						break;
					
					}
					
					Integer index;
					
					// Each contact's "position" is set to its index after sorting.
					for (index=0;index<ContactActivity.contacts.size();index++){
										
						ContactActivity.contacts.get(index).put("position", index);
					}
					
					
					
					if(dialog != null) {

						dialog.cancel();
					}
					if (dialogToDisplay == DIALOG_SHARE_ALBUM) {
						
						showDialog(dialogToDisplay);
						
					} else {
						// This path is used from the modify-album and contact-managing flows,
						// which need both the full list and the allowed list before the selection
						// dialog can mark checked contacts.
						getAllowedContactList(albumid, DIALOG_SELECT_CONTACT_ALBUM);
					}
				}
				
				public void callXMLRPCFault(XMLRPCFault fault) {										
					
					int faultCode = fault.getFaultCode();
					
					String message;
					
					// Fault codes below 202 show the internal error message; all others show the
					// generic one.
					if(faultCode < 202) {
						
						message = getString(R.string.err_internal_evletro);
						
					} else {
						
						message = getString(R.string.alt_unknown_error);
					}
					
					Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();	
					
					if(dialog != null) {
						
						dialog.cancel();
					}
				}
	
				public void callXMLRPCException(XMLRPCException e) {
										
					Boolean networkAvailable;
					
					String message;
					
					networkAvailable = isConnected();
					
					if(networkAvailable == false) {
						
						message = getString(R.string.err_network);
						
					} else {
						
						message = getString(R.string.alt_unknown_error);
					}
					
					Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();							
					
					if(dialog != null) {
					  
					  dialog.cancel();
					}
				}				
				
				public void callXMLRPCAborded(XMLRPCAborded aborded) {
				}			
			});

		Map<String, String> map = new HashMap<String, String>();
		
		map.put("apikey", apikey);
		map.put("sessionid", sessionid);
		
		Object[] params = {map};
		
		String title = getString(R.string.alt_load_contact);
		String message = getString(R.string.lbl_wait);
		
		// The progress dialog is stored before the call so every callback can cancel it.
		dialog = ProgressDialog.show(AlbumActivity.this, title, message, true);									
				  	
	    method.call(params);		
	}
	
	
	/**
	 * Fetches the contacts already allowed on the given album into currentListContactAccess, then
	 * shows the requested dialog, either the contact selection or the alert-contacts prompt.
	 */
	public void getAllowedContactList(String GetAllowedContactListAlbumID, final int dialogToDisplay) {

		XMLRPCMethod method = new XMLRPCMethod("evletro.user.album.getAllowedContactAccessList", 
		
			new XMLRPCMethodCallback() {
				
				public void callFinished(Object result) {										
					
					currentListContactAccess = new ArrayList<Map<String, Object>>();

					Object[] userContactList = (Object[])result; 
					Integer i;
					
					for(i=0; i<userContactList.length; i++) {
						
						Map<?, ?> entry =  (Map<?, ?>)userContactList[i]; 
						
						@SuppressWarnings("unchecked")
						Map<String, Object> entryBis = (Map<String, Object>)entry;
						
						currentListContactAccess.add(entryBis);
					}
					
					if(dialog != null) {

						dialog.cancel();
					}					
					showDialog(dialogToDisplay);
				}
				
				public void callXMLRPCFault(XMLRPCFault fault) {										
					
					int faultCode = fault.getFaultCode();
					
					String message;
					
					if(faultCode < 202) {
						
						message = getString(R.string.err_internal_evletro);
						
					} else {
						
						message = getString(R.string.alt_unknown_error);
					}
					
					Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();						
					if(dialog != null) {
						
						dialog.cancel();
					}
				}
	
				public void callXMLRPCException(XMLRPCException e) {
										
					Boolean networkAvailable;
					
					String message;
					
					networkAvailable = isConnected();
					
					if(networkAvailable == false) {
						
						message = getString(R.string.err_network);
						
					} else {
						
						message = getString(R.string.alt_unknown_error);
					}
					
					Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();							
					
					if(dialog != null) {
					  
					  dialog.cancel();
					}
				}				
				
				public void callXMLRPCAborded(XMLRPCAborded aborded) {
				}			
			});

		Map<String, String> map = new HashMap<String, String>();
		
		map.put("apikey", apikey);
		map.put("sessionid", sessionid);
		map.put("albumid", GetAllowedContactListAlbumID);
		
		Object[] params = {map};
		
		String title = getString(R.string.alt_load_contact);
		String message = getString(R.string.lbl_wait);
		
		dialog = ProgressDialog.show(AlbumActivity.this, title, message, true);				
		
	    method.call(params);		
	}
	
	/**
	 * Sends one invitation for one contact. Finished and faulted calls advance nbMailSent, and the
	 * last one shows a single summary toast for the whole batch.
	 */
	public void sendMail(String mailConactID) {

		XMLRPCMethod method = new XMLRPCMethod("evletro.user.contact.sendInvite", 
		
			new XMLRPCMethodCallback() {
				
				public void callFinished(Object result) {									
					
					Map<?, ?> entry =  (Map<?, ?>)result;					
					Integer success = (Integer)entry.get("success");
										
					// A success value of 0 marks a failed invite; any other value counts as sent.
					if(success.intValue() == 0) {
						mailFailed = true;
					} else {
						mailSuccess = true;
					}
					
					nbMailSent ++;

					// The summary appears only on the last answer. If all fail it shows
					// err_send_email; if some fail and some succeed, err_send_some_email; if none
					// fail, the success message.
					if (nbMailSent.intValue() == nbMailToSend.intValue()) {						
						if (mailFailed == true && mailSuccess == true ) {
							Toast.makeText(context, getString(R.string.err_send_some_email), Toast.LENGTH_LONG).show();
						} else if (mailFailed == true){
							Toast.makeText(context, getString(R.string.err_send_email), Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(context, getString(R.string.alt_emails_send_sucess), Toast.LENGTH_LONG).show();						
						}
					}					
				}
				
				public void callXMLRPCFault(XMLRPCFault fault) {										
					
					mailFailed = true;
					nbMailSent ++;
					
					if (nbMailSent.intValue() == nbMailToSend.intValue()) {						
						if (mailFailed == true && mailSuccess == true ) {
							Toast.makeText(context, getString(R.string.err_send_some_email), Toast.LENGTH_LONG).show();
						} else if (mailFailed == true ) {
							Toast.makeText(context, getString(R.string.err_send_email), Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(context, getString(R.string.alt_emails_send_sucess), Toast.LENGTH_LONG).show();						
						}
					}
				}
	
				// An exception shows the network or generic message right away and leaves
				// nbMailSent unchanged.
				public void callXMLRPCException(XMLRPCException e) {
										
					Boolean networkAvailable;
					
					String message;
					
					networkAvailable = isConnected();
					
					if(networkAvailable == false) {
						
						message = getString(R.string.err_network);
						
					} else {
						
						message = getString(R.string.alt_unknown_error);
					}
					
					Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();							
					
				}				
				
				public void callXMLRPCAborded(XMLRPCAborded aborded) {
				}			
			});

		Map<String, String> map = new HashMap<String, String>();
		
		map.put("apikey", apikey);
		map.put("sessionid", sessionid);
		map.put("contactid", mailConactID);
		Object[] params = {map};
		
		method.call(params);					
				  	
	    
	}
	
	/**
	 * Grants a contact access to the album. On success isPublic is set to 0 locally, which makes
	 * the menu offer contact managing. An invite is sent only when send is true and an email is
	 * known: the share dialog passes true, processAccess passes false.
	 */
	public void allowContact(String allowContactAlbumID, final String mailAllowConactID, final String email, final boolean send) {

		XMLRPCMethod method = new XMLRPCMethod("evletro.user.album.allowContactAccess", 
		
			new XMLRPCMethodCallback() {
				
				public void callFinished(Object result) {										
					
					Map<?, ?> entry =  (Map<?, ?>)result;					
					Integer success = (Integer)entry.get("success");
					
					if(success.intValue() == 0) {
						Toast.makeText(context, email +": "+getString(R.string.err_allow_contact), Toast.LENGTH_LONG).show();
					} else {
						
						isPublic = 0;
						
						if (send == true && email!= null && !email.equals("")) {						
							sendMail(mailAllowConactID);
						}
					}					
					
				}
				
				public void callXMLRPCFault(XMLRPCFault fault) {										
					
					String message;
					
					// Fault codes map to messages: 402 and 404 give err_photo_loading; 202, 203,
					// 205 and 206 give the unavailable text; other codes below 202 give the
					// internal error; the rest give the unknown error. For example, 204 is neither
					// listed nor below 202, so it gives the unknown error.
					if(fault.getFaultCode() == 402 || fault.getFaultCode() == 404) {
						message = getString(R.string.err_photo_loading);
					} else if (fault.getFaultCode() == 202 || fault.getFaultCode() ==  203 || fault.getFaultCode() == 205 ||  fault.getFaultCode() == 206 ) {
						message = getString(R.string.txt_evletro_unavailable);
					} else {
						
						if(fault.getFaultCode() < 202) {
							message = getString(R.string.err_internal_evletro);
						} else {						
							message = getString(R.string.alt_unknown_error);
						}
					}
					
					Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();	
				}
	
				public void callXMLRPCException(XMLRPCException e) {
										
					Boolean networkAvailable;
					
					String message;
					
					networkAvailable = isConnected();
					
					if(networkAvailable == false) {
						
						message = getString(R.string.err_network);
						
					} else {
						
						message = getString(R.string.alt_unknown_error);
					}
					
					Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();							
					
				}				
				
				public void callXMLRPCAborded(XMLRPCAborded aborded) {
				}			
			});

		Map<String, String> map = new HashMap<String, String>();
		
		map.put("apikey", apikey);
		map.put("sessionid", sessionid);
		map.put("contactid", mailAllowConactID);
		map.put("albumid", allowContactAlbumID);
		
		Object[] params = {map};
						  	
	    method.call(params);				
	}
	
	/**
	 * Removes a contact's access to the album. Only failures are reported; success is silent.
	 */
	public void removeContactAccess(String removeContactAccessAlbumID, final String mailRemoveConactID, final String email) {

		XMLRPCMethod method = new XMLRPCMethod("evletro.user.album.removeContactAccess", 
		
			new XMLRPCMethodCallback() {
				
				public void callFinished(Object result) {										
					
					Map<?, ?> entry =  (Map<?, ?>)result;					
					Integer success = (Integer)entry.get("success");
					
					if(success.intValue() == 0) {
						Toast.makeText(context, email +": "+getString(R.string.err_remove_contact_access), Toast.LENGTH_LONG).show();
					} 
					
				}
				
				public void callXMLRPCFault(XMLRPCFault fault) {										
					
					String message;
					
					if(fault.getFaultCode() == 402 || fault.getFaultCode() == 404) {
						message = getString(R.string.err_photo_loading);
					} else if (fault.getFaultCode() == 202 || fault.getFaultCode() ==  203 || fault.getFaultCode() == 205 ||  fault.getFaultCode() == 206 ) {
						message = getString(R.string.txt_evletro_unavailable);
					} else {
						
						if(fault.getFaultCode() < 202) {
							message = getString(R.string.err_internal_evletro);
						} else {						
							message = getString(R.string.alt_unknown_error);
						}
					}
					
					
					Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();	
				}
	
				public void callXMLRPCException(XMLRPCException e) {
										
					Boolean networkAvailable;
					
					String message;
					
					networkAvailable = isConnected();
					
					if(networkAvailable == false) {
						
						message = getString(R.string.err_network);
						
					} else {
						
						message = getString(R.string.alt_unknown_error);
					}
					
					Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();							
					
				}				
				
				public void callXMLRPCAborded(XMLRPCAborded aborded) {
				}			
			});

		Map<String, String> map = new HashMap<String, String>();
		
		map.put("apikey", apikey);
		map.put("sessionid", sessionid);
		map.put("contactid", mailRemoveConactID);
		map.put("albumid", removeContactAccessAlbumID);
		
		Object[] params = {map};
		
		method.call(params);					
	}
	

	/**
	 * Deletes the album on the server. On success it closes the progress dialog, broadcasts
	 * intentActionDeleteAlbum with the id and finishes, since there is nothing left to show.
	 */
	public void deleteAlbum(final String albumid) {

		XMLRPCMethod method = new XMLRPCMethod("evletro.user.album.delete", 
		
			new XMLRPCMethodCallback() {
				
				public void callFinished(Object result) {
					
					if(dialog != null) {
						  
						dialog.cancel();
					}
					
					Intent intent = new Intent(AlbumActivity.intentActionDeleteAlbum);
					   	
			 			intent.putExtra("albumid", albumid);		 			
			 			
			 			AlbumActivity.this.sendBroadcast(intent);	
			 			
			 		finish();					
				}
				
				public void callXMLRPCFault(XMLRPCFault fault) {
					
					if(dialog != null) {
						  
						dialog.cancel();
					}
					
					String message;
					
					if(fault.getFaultCode() == 402 || fault.getFaultCode() == 404) {
						message = getString(R.string.err_photo_loading);
					} else if (fault.getFaultCode() == 202 || fault.getFaultCode() ==  203 || fault.getFaultCode() == 205 ||  fault.getFaultCode() == 206 ) {
						message = getString(R.string.txt_evletro_unavailable);
					} else {
						
						if(fault.getFaultCode() < 202) {
							message = getString(R.string.err_internal_evletro);
						} else {						
							message = getString(R.string.alt_unknown_error);
						}
					}
					
					Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();	
				}
	
				public void callXMLRPCException(XMLRPCException e) {
					
					if(dialog != null) {
						  
						dialog.cancel();
					}
					
					String message;
					
					Boolean networkAvailable = isConnected();
					
					if(networkAvailable == false) {
						
						message = getString(R.string.err_network);
						
					} else {
						
						message = getString(R.string.alt_unknown_error);
					}
					
					Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();			
				}				
				
				public void callXMLRPCAborded(XMLRPCAborded aborded) {
				}			
			});

		Map<String, String> map = new HashMap<String, String>();
		
		map.put("apikey", apikey);
		map.put("sessionid", sessionid);
		map.put("albumid", albumid);
		
		Object[] params = {map};
		
		method.call(params);
	}
	
	/**
	 * Renames the album and/or changes its visibility. The map holds Objects because "public" is
	 * sent as an int. The screen state and the update broadcast change only when the server
	 * reports success and sessionType is 0.
	 */
	public void updateAlbum(final String albumid, final String title, final int access) {

		XMLRPCMethod method = new XMLRPCMethod("evletro.user.album.update", 
		
			new XMLRPCMethodCallback() {
				
				public void callFinished(Object result) {
					
					Map<?, ?> entry =  (Map<?, ?>)result;					
					Integer success = (Integer)entry.get("success");
					
					if(success.intValue() == 0) {
						
						Toast.makeText(context, getString(R.string.err_update_album), Toast.LENGTH_LONG).show();
					
					} else {
						
						if(sessionType == 0) {
					
							isPublic = access;
							
							subHeaderLabel.setText(title);
							
							albumName = title;
							
							Intent intent = new Intent(AlbumActivity.intentActionUpdateAlbum);
								
					 		intent.putExtra("public", access);
					 		
					 		intent.putExtra("albumid", albumid);		 			
					 		
					 		intent.putExtra("title", title);		 			
			 				
			 				AlbumActivity.this.sendBroadcast(intent);	
						}						
					}
										
				}
				
				public void callXMLRPCFault(XMLRPCFault fault) {									
					
					String errorMsg;
					
					if(fault.getFaultCode() == 402 || fault.getFaultCode() == 404) {
						errorMsg = getString(R.string.err_photo_loading);
					} else if (fault.getFaultCode() == 202 || fault.getFaultCode() ==  203 || fault.getFaultCode() == 205 ||  fault.getFaultCode() == 206 ) {
						errorMsg = getString(R.string.txt_evletro_unavailable);
					} else {
						
						if(fault.getFaultCode() < 202) {
							errorMsg = getString(R.string.err_internal_evletro);
						} else {						
							errorMsg = getString(R.string.alt_unknown_error);
						}
					}
					
					Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_LONG).show();	
				}
	
				public void callXMLRPCException(XMLRPCException e) {
									
					String errorMsg;
					
					Boolean connectionAvailable;
					
					connectionAvailable = isConnected();
					
					if(connectionAvailable == false) {
						
						errorMsg = getString(R.string.err_network);
						
					} else {
						
						errorMsg = getString(R.string.alt_unknown_error);
					}
					
					Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_LONG).show();			
				}				
				
				public void callXMLRPCAborded(XMLRPCAborded aborded) {
				}			
			});

		Map<String, Object> map = new HashMap<String, Object>();
		
		map.put("apikey", apikey);
		map.put("sessionid", sessionid);
		map.put("albumid", albumid);
		map.put("label", title);
		map.put("public", access);			
		
		Object[] params = {map};
		
		method.call(params);			
	}	

	
	
	
	
	@Override 
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig); 
	    // Columns are recomputed only when the orientation actually changed. The miniature grid
	    // uses type 2 with a 5-unit gap, and every other mode, including the list, sizes the grid
	    // with type 1 and no gap.
	    if (orientation != newConfig.orientation) {
	    	
			orientation = newConfig.orientation;
			int width;
			int columnSize[];
			int columns;
			
			if(displayMode == SUBMENU_MINIATURE) {
				
				columnSize = getColumnSize(5, 2);					
				
				width = columnSize[1];
				columns = columnSize[0];					
						
				gridView.setColumnWidth(width);
				gridView.setNumColumns(columns);
	
				if(viewAdapter != null) {
					
					viewAdapter.setDimensions(width, width);
				}
				
			} else {
															
				columnSize = getColumnSize(0, 1);	
				
				width = columnSize[1];
				columns = columnSize[0];						
						
				gridView.setColumnWidth(width);
				gridView.setNumColumns(columns);
	
				if(viewAdapter != null) {
					
					viewAdapter.setDimensions(width, width);
				}
				
			}	

			if(viewAdapter != null) {
				
				viewAdapter.notifyDataSetChanged();
			}
			
			
			// Both orientations store the current display size in Config. Any other orientation
			// value leaves Config unchanged.
			if (orientation == Configuration.ORIENTATION_PORTRAIT) { // portrait mode
				Config.SCREEN_HEIGHT= getWindowManager().getDefaultDisplay()
						.getHeight();
				Config.SCREEN_WIDTH = getWindowManager().getDefaultDisplay()
						.getWidth();
				
			} else if (orientation == Configuration.ORIENTATION_LANDSCAPE) { // Landscape mode
				Config.SCREEN_HEIGHT= getWindowManager().getDefaultDisplay()
						.getHeight();
				Config.SCREEN_WIDTH = getWindowManager().getDefaultDisplay()
						.getWidth();
				
			} 
	      
	      
	    }
	}
	
	// -- Calcul du nombre de colonnes [0] et de la largeur d'une cellule [1]
	public int[]  getColumnSize(int breadth, int type) {
		
		// Returns {columns, cell size}. For type 2 the target cell is degradedWidth; for other
		// types it is 100 units, or 150 on a tablet, scaled by Config.sizeForDensity. The integer
		// division already rounds down before Math.floor.
		int[] ret = new int[2];
			
		int numColumns;
		
		int width;
		
		int cellPadding = Config.sizeForDensity(1);
		breadth = Config.sizeForDensity(breadth);
		int cellSize;
		
		if(type!=2) {
			
			DisplayMetrics metrics = new DisplayMetrics();
			
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			
			Boolean tablet = Config.tab(metrics);
			
			int miniatureSize = Config.sizeForDensity(100);	
			
			if(tablet == true) {
				
				miniatureSize = Config.sizeForDensity(150);
			} 
			
			width = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();		
			numColumns = (int)Math.floor(width / miniatureSize);
		
		} else {
			
			width = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();			
					
			numColumns = (int)Math.floor(width/Config.sizeForDensity(degradedWidth));
			
		}
								
		// The cell is what is left after the gaps, shared between columns, minus one more gap. At
		// a scale of 1 on a 480-pixel width, type 1 with no gap gives 4 columns and (480-0-1)/4 =
		// 119; type 2 with a 5 gap gives 9 columns and (480-45-1)/9-5 = 43.
		cellSize = ((width - (breadth * numColumns) - cellPadding)/numColumns) - breadth;	
		
		ret[0] = numColumns;
		ret[1] = cellSize;
		
		return ret;
	}
	
	/**
	 * Clears every check mark and updates the empty-album view. It rebuilds the view only when the
	 * requested mode differs from the current one, and returns whether it did. A rebuild stores
	 * the mode, shows the grid or the list, creates a new adapter with its check callback and
	 * starts previews again.
	 */
	public boolean changeDisplayMode(int displayType) {
		
		Integer i;
		
		if(infoList.size()==0) {
			containsNoPhoto.setVisibility(View.VISIBLE);
		} else {
			containsNoPhoto.setVisibility(View.GONE);
		}			

		for(i = 0;i<infoList.size();i++){					
			Map<String, Object> map = infoList.get(i);				
			map.put("checked", "0");
		}				
		

		
		
		if(displayMode != displayType) {
			
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(listView.getApplicationWindowToken(), 0);				
			
			// Clearing the list's text filter keeps a filter from applying to the next adapter.
			listView.clearTextFilter();
			
			SharedPreferences.Editor editor;
	
			editor = displayPreference.edit();
			
			// The chosen mode is saved so the next load or restore opens in it.
			editor.putInt("display", displayType);
			editor.commit();						
			
			displayMode = displayType;
			
			int width;
			int columns;
			
			switch(displayMode) {				
			
			case SUBMENU_LIST:		
				
				gridView.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				
				// formatImg is set before the list adapter is created because that adapter
				// receives it. Any running grid preloader is stopped and dropped so the next
				// preload is created with the new format.
				formatImg = "small";
				if(gridPreloader != null) {
					gridPreloader.stopToPreload();
					gridPreloader = null;
				}

				viewAdapter = new AlbumImageListAdapter(context, infoList, R.layout.album_view_list_adapter, new String[] { "filename" },
						new int[] { R.id.FileTitle }, formatImg, new ImageAdapterCallback() {

					public void onURLError(Map<String, Object> entry, int pos, String format) throws Exception {
						preloadAfterError(entry, pos, format);
						
					}

				}, selectMode);
				
				((AlbumImageListAdapter)viewAdapter).albumCallBack = new AlbumImageAdapterCallBack() {
					
					// Runs after every check change. It shows the selected count, flips the
					// select-all control when every photo is checked, and enables the action
					// buttons while at least one photo is checked. setAlpha is guarded because
					// View.setAlpha exists only from Honeycomb on.
					public void onCheckChange() {
					
						mapSel = viewAdapter.getCheck();
						if(mapSel.size()>0){
							if(mapSel.size()>1){
								textSelect.setText(mapSel.size()+" "+getString(R.string.lbl_selected_photos));
							} else {
								textSelect.setText(mapSel.size()+" "+getString(R.string.lbl_one_photos_selected));
							}
							
							if(mapSel.size()<infoList.size()){
								textSelectAll.setText(getString(R.string.btn_select_all)); 
								imgCheck.setImageResource(R.drawable.check_blank_grid);
								allSelected = false;
							} else if (mapSel.size()==infoList.size()){
								textSelectAll.setText(getString(R.string.btn_deselect_all)); 
								imgCheck.setImageResource(R.drawable.check_grid);
								allSelected = true;
							}
							
							btnDownload.setEnabled(true);
							btnDelete.setEnabled(true);
							btnPrintOrder.setEnabled(true);
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
								btnDownload.setAlpha(1);;
							}
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
								btnDelete.setAlpha(1);
							}
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
								btnPrintOrder.setAlpha(1);
							}
						
						} else if (selectModeFromMenu) {

							textSelect.setText(stringSelect);		
							textSelectAll.setText(getString(R.string.btn_select_all)); 
							imgCheck.setImageResource(R.drawable.check_blank_grid);
							allSelected = false;
							
							btnDownload.setEnabled(false);
							btnDelete.setEnabled(false);
							btnPrintOrder.setEnabled(false);
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
								btnDownload.setAlpha((float) 0.5);
							}
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
								btnDelete.setAlpha((float) 0.5);
							}
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
								btnPrintOrder.setAlpha((float) 0.5);
							}
		
						} else {
							setSelectMode(false);
						}
					}

					public void clickItem(int pos) {}
					
				};
												
				mapSel = viewAdapter.getCheck();
				
				listView.setAdapter(viewAdapter);					
				
				break;
												
			case SUBMENU_MINIATURE:
				
				gridView.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
				
				// The miniature grid has 4-pixel spacing and is sized by getColumnSize type 2 with
				// a 5-unit gap.
				gridView.setVerticalSpacing(4);
				gridView.setHorizontalSpacing(4);
				gridView.setPadding(0, 0, 0, 0);
				
				int[] columnSize = getColumnSize(5, 2);					
				
				width = columnSize[1];
				columns = columnSize[0];					
						
				gridView.setColumnWidth(width);
				gridView.setNumColumns(columns);

				if(gridPreloader != null) {
					
					gridPreloader.stopToPreload();
					gridPreloader = null;
				}
				
				// Miniature cells are square (width by width), fit whole images and use the
				// "degraded" size.
				viewAdapter = new AlbumImageAdapter(context, infoList, R.layout.gridview_adapter, width, width, ImageView.ScaleType.FIT_CENTER,
						"degraded", new ImageAdapterCallback() {								
					public void onURLError(Map<String, Object> entry, int pos, String format) throws Exception {
						preloadAfterError(entry, pos, format);
					}

				}, selectMode);
				
				((AlbumImageAdapter)viewAdapter).albumCallBack = new AlbumImageAdapterCallBack() {
					
					public void onCheckChange() {
						mapSel = viewAdapter.getCheck();
						if(mapSel.size()>0){
							if(mapSel.size()>1){
								textSelect.setText(mapSel.size()+" "+getString(R.string.lbl_selected_photos));
							} else {
								textSelect.setText(mapSel.size()+" "+getString(R.string.lbl_one_photos_selected));
							}
							
							if(mapSel.size()<infoList.size()){
								textSelectAll.setText(getString(R.string.btn_select_all)); 
								imgCheck.setImageResource(R.drawable.check_blank_grid);
								allSelected = false;
							} else if (mapSel.size()==infoList.size()){
								textSelectAll.setText(getString(R.string.btn_deselect_all)); 
								imgCheck.setImageResource(R.drawable.check_grid);
								allSelected = true;
							}
							
							btnDownload.setEnabled(true);
							btnDelete.setEnabled(true);
							btnPrintOrder.setEnabled(true);
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
								btnDownload.setAlpha(1);;
							}
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
								btnDelete.setAlpha(1);
							}
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
								btnPrintOrder.setAlpha(1);
							}
						
						} else if (selectModeFromMenu) {

							textSelect.setText(stringSelect);		
							textSelectAll.setText(getString(R.string.btn_select_all)); 
							imgCheck.setImageResource(R.drawable.check_blank_grid);
							allSelected = false;
							
							btnDownload.setEnabled(false);
							btnDelete.setEnabled(false);
							btnPrintOrder.setEnabled(false);
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
								btnDownload.setAlpha((float) 0.5);
							}
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
								btnDelete.setAlpha((float) 0.5);
							}
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
								btnPrintOrder.setAlpha((float) 0.5);
							}
		
						} else {
							setSelectMode(false);
						}
					}

					public void clickItem(int pos) {}
					
				};
								
				mapSel = viewAdapter.getCheck();

				gridView.setAdapter(viewAdapter);
				formatImg = "degraded";
				
				break;
				
			default:
				
				gridView.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
				
				gridView.setVerticalSpacing(0);
				gridView.setHorizontalSpacing(0);
				
				
				// The default grid has no spacing and uses type 1 cells, cropped square and filled
				// with "small" images.
				int[] columnSize1 = getColumnSize(0, 1);					
				
				width = columnSize1[1];
				columns = columnSize1[0];					
						
				gridView.setColumnWidth(width);
				gridView.setNumColumns(columns);

				if(gridPreloader != null) {

					gridPreloader.stopToPreload();
					gridPreloader = null;
				}
				viewAdapter = new AlbumImageAdapter(context, infoList, R.layout.gridview_adapter, width, width, ImageView.ScaleType.CENTER_CROP,
						"small", new ImageAdapterCallback() {
					public void onURLError(Map<String, Object> entry, int pos, String format) throws Exception {
						preloadAfterError(entry, pos, format);
					}

				}, selectMode);
				
				((AlbumImageAdapter)viewAdapter).albumCallBack = new AlbumImageAdapterCallBack() {
					
					public void onCheckChange() {						
						
						mapSel = viewAdapter.getCheck();
						if(mapSel.size()>0){
							if(mapSel.size()>1){
								textSelect.setText(mapSel.size()+" "+getString(R.string.lbl_selected_photos));
							} else {
								textSelect.setText(mapSel.size()+" "+getString(R.string.lbl_one_photos_selected));
							}
							
							if(mapSel.size()<infoList.size()){
								textSelectAll.setText(getString(R.string.btn_select_all)); 
								imgCheck.setImageResource(R.drawable.check_blank_grid);
								allSelected = false;
							} else if (mapSel.size()==infoList.size()){
								textSelectAll.setText(getString(R.string.btn_deselect_all)); 
								imgCheck.setImageResource(R.drawable.check_grid);
								allSelected = true;
							}
							
							btnDownload.setEnabled(true);
							btnDelete.setEnabled(true);
							btnPrintOrder.setEnabled(true);
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
								btnDownload.setAlpha(1);;
							}
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
								btnDelete.setAlpha(1);
							}
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
								btnPrintOrder.setAlpha(1);
							}
						
						} else if (selectModeFromMenu) {						
							textSelect.setText(stringSelect);
							
							textSelectAll.setText(getString(R.string.btn_select_all)); 
							imgCheck.setImageResource(R.drawable.check_blank_grid);
							allSelected = false;
							
							btnDownload.setEnabled(false);
							btnDelete.setEnabled(false);
							btnPrintOrder.setEnabled(false);
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
								btnDownload.setAlpha((float) 0.5);
							}
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
								btnDelete.setAlpha((float) 0.5);
							}
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
								btnPrintOrder.setAlpha((float) 0.5);
							}
						} else {
							setSelectMode(false);
						}
					}

					public void clickItem(int pos) {								
					}
				};
				
				mapSel = viewAdapter.getCheck();

				gridView.setAdapter(viewAdapter);
				formatImg = "small";
				
				break;
			}
							
			// Previews start after formatImg has been set for the new mode, so the new preloader
			// fetches the right size.
			preloadGridPreviews(infoList.toArray());
			
			return true;
			
		} else {
			
			return false;
		}
	}
	
	/**
	 * Switches selection mode on or off. Either way it then pushes the mode to the adapter,
	 * redraws and rewires the back button through initEvent, even when the mode did not change.
	 */
	public void setSelectMode(boolean select) {		
		
		if(selectMode != select){
			if (selectMode) {
				
				// Leaving resets the selection state and restores the normal header. It swaps the
				// action buttons' listeners for empty ones so later taps do nothing, and clears
				// every check flag.
				selectMode= false;
				selectModeFromMenu = false;
				allSelected = false;
				mapSel = null;

				headerLabel.setVisibility(View.VISIBLE);
				menuButton.setVisibility(View.VISIBLE);
				headerLayoutBottom.setVisibility(View.VISIBLE);
				layoutOrange.setVisibility(View.GONE);
				textSelect.setVisibility(View.GONE);
				btnDownload.setEnabled(false);
				btnDelete.setEnabled(false);
				btnPrintOrder.setEnabled(false);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					btnDownload.setAlpha((float) 0.5);
				}
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					btnDelete.setAlpha((float) 0.5);
				}
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					btnPrintOrder.setAlpha((float) 0.5);
				}
				btnPrintOrder.setOnClickListener(new View.OnClickListener() {		            
					public void onClick(View v) {
					}
				});
				btnDownload.setOnClickListener(new View.OnClickListener() {		            
					public void onClick(View v) {
					}
				});
				btnDelete.setOnClickListener(new View.OnClickListener() {		            
					public void onClick(View v) {
					}
				});
				btnSelectAll.setOnClickListener(new View.OnClickListener() {		            
					public void onClick(View v) {
					}
				});			
				
				Integer i;
				for(i = 0;i<infoList.size();i++){					
					Map<String, Object> map = infoList.get(i);				
					map.put("checked", "0");
				}	
				
			} else {
				
				// Entering clears all checks and shows the prompt. The action buttons start
				// disabled until the check callback enables them.
				selectMode= true;
				allSelected = false;
				viewAdapter.uncheckAll();
				mapSel = viewAdapter.getCheck();
				
				stringSelect = getString(R.string.lbl_select_photos);
				textSelect.setText(stringSelect);
				
				headerLabel.setVisibility(View.GONE);
				menuButton.setVisibility(View.GONE);
				headerLayoutBottom.setVisibility(View.GONE);
				layoutOrange.setVisibility(View.VISIBLE);
				textSelect.setVisibility(View.VISIBLE);		
				
				btnDownload.setEnabled(false);
				btnDelete.setEnabled(false);
				btnPrintOrder.setEnabled(false);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					btnDownload.setAlpha((float) 0.5);
				}
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					btnDelete.setAlpha((float) 0.5);
				}
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					btnPrintOrder.setAlpha((float) 0.5);
				}
				
				// For sessionType 1 the delete button is hidden, and download and print are hidden
				// unless the matching flag is 1.
				if (sessionType.intValue() == 1 ) {
					
					btnDelete.setVisibility(View.GONE);
					
					if (allowDownload != 1) {
						btnDownload.setVisibility(View.GONE);
					}
					
					if (allowPrintOrder != 1) {
						btnPrintOrder.setVisibility(View.GONE);
					} 
				} 
				
				
				btnPrintOrder.setOnClickListener(new View.OnClickListener() {		            
					public void onClick(View v) {						
						removeDialog(DIALOG_PRINTORDER_FILES);						
						// When everything is selected, a copy of the whole infoList is used rather than
						// the adapter's checked list.
						if (allSelected == true) {
							mapSel = new ArrayList<Map<String, Object>>(infoList);
						} else {
							mapSel = viewAdapter.getCheck();
						}
						
						if (mapSel.size() != 0) {
							showDialog(DIALOG_PRINTORDER_FILES);	
						}
					}
				});
				// Download uses a copy of infoList when everything is selected, otherwise the
				// adapter's checked list, and opens the confirmation only for a non-empty
				// selection.
				btnDownload.setOnClickListener(new View.OnClickListener() {		            
					public void onClick(View v) {						
						if (allSelected == true) {
							mapSel = new ArrayList<Map<String, Object>>(infoList);
						} else {
							mapSel = viewAdapter.getCheck();
						}
						
						if (mapSel.size() != 0) {
							showDialog(DOWNLOAD_FILES);	
						}
					}
				});
				btnDelete.setOnClickListener(new View.OnClickListener() {		            
					public void onClick(View v) {
						// The delete confirmation deletes whatever mapSel holds when Yes is
						// pressed.
						showDialog(DIALOG_DELETE_FILES);
					}
				});
				
				btnSelectAll.setOnClickListener(new View.OnClickListener() {		            
					public void onClick(View v) {
						// The new state (!allSelected) is applied before the flag flips. When
						// deselecting everything in a long-press selection, the mode ends.
						applySelectAllMode(!allSelected);
						
						allSelected = !allSelected;
						
						if (allSelected == true) {
							textSelectAll.setText(getString(R.string.btn_deselect_all)); 
							imgCheck.setImageResource(R.drawable.check_grid);
						} else if (selectModeFromMenu){
							textSelectAll.setText(getString(R.string.btn_select_all)); 
							imgCheck.setImageResource(R.drawable.check_blank_grid);
						} else {
							setSelectMode(false);
						}						
						viewAdapter.notifyDataSetChanged();
					}
				});			
				
			} 
		}
		// This runs even when the mode did not change, so callers can use setSelectMode to resync
		// the adapter.
		viewAdapter.setSelectMode(selectMode);
		
		viewAdapter.notifyDataSetChanged();
		
		initEvent();
	}
	
	
	/**
	 * Unchecks everything in the adapter, then marks every entry checked ("1") or unchecked ("0").
	 * Only checked entries are passed to setCheck. The label then counts mapSel, which this method
	 * does not reassign.
	 */
	public void applySelectAllMode(Boolean on) {
		
		viewAdapter.uncheckAll();
		
		for(int j = 0;j<infoList.size();j++){
			Map<String, Object> map = infoList.get(j);

			if(on){
				map.put("checked", "1");
				viewAdapter.setCheck(map, true);
			} else {
				map.put("checked", "0");
			}					
		}

		viewAdapter.getCheck();
		if(mapSel.size()>0){
			
			if(mapSel.size()>1){
				textSelect.setText(mapSel.size()+" "+getString(R.string.lbl_selected_photos));
			} else {
				textSelect.setText(mapSel.size()+" "+getString(R.string.lbl_one_photos_selected));
			}
			
		} else {				
			textSelect.setText(R.string.lbl_select_photos);

		}
	}

	
	/**
	 * Turns a millisecond timestamp into a label. Values at or below 0 give an empty string. When
	 * the DateDisplay resource equals DateFrench the order is day, month, year; otherwise month,
	 * day, year. A day of 5 in the third month gives "5 " + month_03 + " " + year in the first
	 * order.
	 */
	public String getDate(Double date) {
		
		int value;
		int format;	
		
		String result;

		if(date > 0) {
			
			Calendar calendar = Calendar.getInstance();
		
			calendar.setTimeInMillis(date.longValue());
			
			format = Integer.parseInt(getString(R.integer.DateDisplay));
			value = Integer.parseInt(getString(R.integer.DateFrench));
			if(format == value) {
				
				result = Integer.toString(calendar.get(Calendar.DAY_OF_MONTH));
				// Calendar months start at 0, so 1 is added to match getMonth's 1 to 12 cases.
				result += " " + getMonth(calendar.get(Calendar.MONTH) + 1);
				result += " " + Integer.toString(calendar.get(Calendar.YEAR));
				
			} else {
				
				result = getMonth(calendar.get(Calendar.MONTH) + 1);
				result += " " + Integer.toString(calendar.get(Calendar.DAY_OF_MONTH));
				result += " " + Integer.toString(calendar.get(Calendar.YEAR));				
			}
			
		} else {
			
			result = "";
		}			
		return result;
	}
	
	/**
	 * Maps 1 to 12 onto the month string resources; any other value falls back to the first month.
	 */
	public String getMonth(int month) {
		
		String result;
		
		switch(month) {
		
			case 1:
				
				result = getString(R.string.month_01);
				break;
				
			case 2:
				
				result = getString(R.string.month_02);
				break;
				
			case 3:
				
				result = getString(R.string.month_03);
				break;
				
			case 4:
				
				result = getString(R.string.month_04);
				break;
				
			case 5:
				
				result = getString(R.string.month_05);
				break;
				
			case 6:
				
				result = getString(R.string.month_06);
				break;
				
			case 7:
				
				result = getString(R.string.month_07);
				break;
				
			case 8:
				
				result = getString(R.string.month_08);
				break;
				
			case 9:
				
				result = getString(R.string.month_09);
				break;
				
			case 10:
				
				result = getString(R.string.month_10);
				break;
				
			case 11:
				
				result = getString(R.string.month_11);
				break;
				
			case 12:
				
				result = getString(R.string.month_12);
				break;
			
			default:
			
				result = getString(R.string.month_01);
		}
		
		return result;
	}
	
	public void addPhoto(String legend) {	
			
			// Without a picked file nothing happens. Otherwise the file is given the session,
			// album and legend, queued in the upload list with group -1, and the UploadFile
			// service is started. The finished upload comes back through the addPhoto broadcast.
			if(fileObjectToUpload!=null){
			
				UploadFileUtils fileUtils= new UploadFileUtils(AlbumActivity.this);
				
				fileObjectToUpload.set_sessionid(sessionid);
				fileObjectToUpload.set_sessionType(sessionType);
				fileObjectToUpload.set_albumid(albumid);
				fileObjectToUpload.set_albumName(albumName);
				fileObjectToUpload.set_legend(legend);
				fileObjectToUpload.set_groupid(-1);
	
				fileUtils.addFileToUploadList(fileObjectToUpload);
		
				Intent intentService = new Intent(AlbumActivity.this, UploadFile.class);
				intentService.putExtra("errorAllOnFreeSpaceReach", true);
				startService(intentService);
				
			}
			
	}
	
	// -- Chargement de l'album
	public void loadAlbumFiles(final String albumid) {
		
		// Fetches the album's file list. Unless the user cancelled, each entry gets a default
		// legend, its index as position, empty image slots and a formatted date before being
		// appended to infoList. The display mode is then applied from preferences. On failure the
		// retry values are stored and an error dialog is shown.
		XMLRPCMethod method = new XMLRPCMethod("evletro.user.album.getFilesList", 
			
			new XMLRPCMethodCallback() {		
				
				public void callFinished(Object result) {
					
					// cancel is set by the cancelable progress dialog, which also finishes the
					// activity. A late response is then not added to the list.
					if(!cancel) {
						action = 0;	
						
						rawFileList = (Object[])result;
						
						for(Integer i = 0; i<rawFileList.length; i++) {						
							Map<?, ?> entry =  (Map<?, ?>)rawFileList[i];
							
							@SuppressWarnings("unchecked")
							Map<String, Object> entryBis = (Map<String, Object>)entry;
							
							// Entries without a legend get an empty one, so code reading the
							// legend always finds a value.
							if(entryBis.containsKey("legend") == false) {
								entryBis.put("legend", "");
							}
							
							entryBis.put("position", i);
							entryBis.put("degraded",	null);
							entryBis.put("small",		null);
							
							// The server sends date_shooting as a Double of milliseconds; getDate
							// turns it into the dateShooting label.
							Double d = (Double)entryBis.get("date_shooting");
							entryBis.put("dateShooting", getDate(d));
							
							infoList.add(entryBis);
						}	
						
						TextView tv = (TextView)findViewById(R.id.SubHeaderInfo);
						
						int number = infoList.size();
						
						String description = (number > 1)? getString(R.string.lbl_photos):
															getString(R.string.lbl_photo);
						
						tv.setText(number + " " + description );
						
						// Autorise l'ajout des photos uploadées à la liste
						initialization = true;
						
						if(dialog != null) {
							
							 dialog.cancel();
						}	
					}

					// Runs even after a cancel. Because displayMode starts at -1, this first call
					// always builds the adapter.
					changeDisplayMode(displayPreference.getInt("display", SUBMENU_GRID));
										
				}
				
				public void callXMLRPCFault(XMLRPCFault fault) {
					
					if(dialog != null) {
						  
						dialog.cancel();
					}
					
					Boolean networkAvailable;					
					
					networkAvailable = isConnected();
					
					// action and albumID let the retry buttons call loadAlbumFiles again for the
					// same album.
					action = LOAD_FILES;
					albumID = albumid;
					
					if(networkAvailable == true) {
						
						// With a network, fault 400 shows the initialization error and any other
						// fault the unknown error. Without a network, the no-network dialog is
						// shown.
						if(fault.getFaultCode() == 400) {
							showDialog(INITIALIZATION_ERROR);
						} else {							
							showDialog(UNKNOWN_ERROR);
						}
						
					} else {
						
						showDialog(NO_NETWORK);
					}
				}
	
				public void callXMLRPCException(XMLRPCException e) {		
					
					if(dialog != null) {
						  
						dialog.cancel();
					}					
					getApplicationContext();

					
					Boolean networkAvailable;					
					
					networkAvailable = isConnected();
					
					action = LOAD_FILES;
					albumID = albumid;
					
					if(networkAvailable == true) {						
							showDialog(UNKNOWN_ERROR);						
					} else {						
						showDialog(NO_NETWORK);
					}
				}				
				
				public void callXMLRPCAborded(XMLRPCAborded aborded) {
				}			
		});

		Map<String, String> map = new HashMap<String, String>();
		
		map.put("apikey", apikey);
		map.put("sessionid", sessionid);
		map.put("albumid", albumid);
		
		// The sort order is sent only when one was provided.
		if (orderby!=null && !orderby.equals("")) {
			map.put("orderby", orderby);
		}
		
		Object[] params = {map};
		
		String title = getString(R.string.alt_load_album_photo);
		String message = getString(R.string.lbl_wait);
		
		// This progress dialog can be cancelled with Back or its button, which sets cancel and
		// finishes the screen.
		dialog = createCancelProgressDialog(title, message);
		showingDialog = true;
		
		dialog.show();
	
	    method.call(params);		
	}
		
	// -- Preloading des miniatures
	public void preloadGridPreviews(Object[] fullList) {
		
		ProgressBar loader;
		
		// A new preloader thread is created when there is none or the old one has finished. A
		// running preloader that is not stopping gets the list added to its queue. A request made
		// while it is stopping is dropped.
		if(gridPreloader == null || (gridPreloader.isAlive() == false) ) {

			Context context;
			Boolean sessionType;
			CacheFile cacheListener;
				
			context = getApplicationContext();
			// The preloader takes a Boolean that is false for sessionType 0 and true for any other
			// value.
			sessionType = ((this.sessionType == 0)? false : true);
			
			cacheListener = new CacheFile(context, 0);
			
			gridPreloader = new ImagesPreloader(context, new ImagesPreloaderCallback() {

				// Stores the loaded image in the adapter at the entry's position, but redraws only
				// when that position is on screen, so off-screen loads cost no redraw.
				public void onLoad(Uri uri, Map<String, Object> entry) {
						
					int position = Integer.parseInt(entry.get("position").toString());
					
					Integer firstVisible;
					Integer lastVisible;
				
					
					viewAdapter.updateItem(uri, position, formatImg);
										
					if (displayMode == SUBMENU_LIST) {
						firstVisible = listView.getFirstVisiblePosition();
						lastVisible = listView.getLastVisiblePosition();						
					} else {						
						firstVisible = gridView.getFirstVisiblePosition();
						lastVisible = gridView.getLastVisiblePosition();						
					}			

					if(position >= firstVisible && position <= lastVisible) {
						
						viewAdapter.notifyDataSetChanged();
						
						if(infoList.size()==0) {
							containsNoPhoto.setVisibility(View.VISIBLE);
						} else {
							containsNoPhoto.setVisibility(View.GONE);
						}						
					}
					
				}

				// The spinner is hidden both when the queue drains and when the preloader
				// finishes.
				public void callQueueIsEmpty(LinkedList<Object> files) throws Exception {
					
					ProgressBar loader;
					loader = (ProgressBar)findViewById(R.id.activityProgress);

					loader.setVisibility(View.GONE);
				}

				public void callFinished(LinkedList<Object> files) {
										
					ProgressBar loader;
					loader = (ProgressBar)findViewById(R.id.activityProgress);

					loader.setVisibility(View.GONE);
				}

				public void callStopped() throws Exception {
					
				}
					
			}, apikey, sessionid, sessionType, formatImg, true, cacheListener);					
			
			loader = (ProgressBar)findViewById(R.id.activityProgress);
			loader.setVisibility(View.VISIBLE);
							
			gridPreloader.preload(fullList, false);	
					
		} else if (gridPreloader.getStopNow() == false) {		
			
			loader = (ProgressBar)findViewById(R.id.activityProgress);
			loader.setVisibility(View.VISIBLE);
			
			gridPreloader.preload(fullList, false);
		}
	}
	
	// -- Preloading de la galerie
	public void preloadGalleryPreviews(Object[] fullList) {
		
		// A new gallery preloader is created whenever either preloader is missing or finished. It
		// only caches images in typePhoto size, so its callbacks do nothing.
		if( gridPreloader == null || gridPreloader.isAlive() == false || 
				galleryPreloader == null || galleryPreloader.isAlive() == false ) {

			Context context;
			Boolean sessionType;
			CacheFile cacheListener;
				
			context = getApplicationContext();
			sessionType = ((this.sessionType == 0)? false : true);
			
			cacheListener = new CacheFile(context, 0);
			
			galleryPreloader = new ImagesPreloader(context, new ImagesPreloaderCallback() {

				public void onLoad(Uri uri, Map<String, Object> entry) throws Exception {
				}

				public void callQueueIsEmpty(LinkedList<Object> files) throws Exception {
				}

				public void callFinished(LinkedList<Object> files) throws Exception {
				}

				public void callStopped() throws Exception {
				}
					
			}, apikey, sessionid, sessionType, typePhoto, false, cacheListener);											
							
			galleryPreloader.preload(fullList, false);	
					
		}
	}
	
	/**
	 * Called by an adapter when an image URL fails. The single entry is queued again with the
	 * preloader that matches the failed format: the gallery one for typePhoto, the grid one
	 * otherwise.
	 */
	private void preloadAfterError(Map<String, Object> entry, int pos, String format) {
		Object[] fullList = {entry};
		if (format.equals(typePhoto)) {
			preloadGalleryPreviews(fullList);
		} else {
			preloadGridPreviews(fullList);
		}
	}
	
	
	/**
	 * quit, home and deconnect stop both preloaders and finish with codes 1, 999 and 2
	 * respectively.
	 */
	public void quit() {
		
		if(gridPreloader != null && gridPreloader.isAlive() == true) {
			
			gridPreloader.stopToPreload();
		}
		if(galleryPreloader != null && galleryPreloader.isAlive() == true) {
			
			galleryPreloader.stopToPreload();
		}
		
		setResult(1);
		finish();
	}
	
	public void home() {
		if(gridPreloader != null && gridPreloader.isAlive() == true) {
			
			gridPreloader.stopToPreload();
		}
		if(galleryPreloader != null && galleryPreloader.isAlive() == true) {
			
			galleryPreloader.stopToPreload();
		}
		setResult(999);
		finish();
	}	
	
	public void deconnect() {

		if(gridPreloader != null && gridPreloader.isAlive() == true) {
			
			gridPreloader.stopToPreload();
		}
		if(galleryPreloader != null && galleryPreloader.isAlive() == true) {
			
			galleryPreloader.stopToPreload();
		}
		setResult(2);
		finish();
	}
	
	
	/**
	 * Runs before every showing of a cached dialog, refreshing the parts that depend on current
	 * state. These are the upload thumbnail, the share and selection contact lists, and the album
	 * name and visibility in the modify dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		if(id == DIALOG_IMPORT) {
			
			ImageView iv = (ImageView)dialog.findViewById(R.id.img);
			
			if(fileObjectToUpload != null) {
				
				UploadFileUtils.setMiniature(context, fileObjectToUpload, iv);
			}
			
		} else if(id == DIALOG_SHARE_ALBUM) {
			
			ListView lv = (ListView)dialog.findViewById(R.id.ContactList);
	
			lv.setAdapter(new ContactDialogListAdapter(context, ContactActivity.contacts,
				  	 R.layout.dialog_contact_list_adapter, new String[] { "email", "firstname", "lastname" }, 
				  	 new int[] { R.id.Email, R.id.FirstName, R.id.LastName }));		
			
						
		} else if(id == DIALOG_MODIFY_ALBUM) {
			
			EditText et = (EditText)dialog.findViewById(R.id.AlbumName);
			et.setText(albumName);
			
			RadioButton rbPublic = (RadioButton)dialog.findViewById(R.id.Public);
			RadioButton rbPrivate = (RadioButton)dialog.findViewById(R.id.Private);
			
			Button btShowContact = (Button)dialog.findViewById(R.id.ButtonShowContact);
			
			// A public album disables the contacts button, because access by contact applies only
			// to private albums.
			if(isPublic == 1) {
				
				rbPublic.setChecked(true);
				
				btShowContact.setEnabled(false);
				
			} else {
				
				rbPrivate.setChecked(true);
				
				btShowContact.setEnabled(true);				
			}
			
			
		} else if(id == DIALOG_SELECT_CONTACT_ALBUM) {
			


			ContactDialogListAdapter adapter;

			// After the first showing, the selection list marks the pending newListContactAccess,
			// so reopening keeps choices not yet applied.
			if (restoreDialogSelectContact == true) {
				
				adapter = new ContactDialogListAdapter(context, ContactActivity.contacts,
					  	 R.layout.dialog_contact_list_adapter, new String[] { "email", "firstname", "lastname" }, 
					  	 new int[] { R.id.Email, R.id.FirstName, R.id.LastName }, newListContactAccess);
				
				
				
			} else {
				adapter = new ContactDialogListAdapter(context, ContactActivity.contacts,
					  	 R.layout.dialog_contact_list_adapter, new String[] { "email", "firstname", "lastname" }, 
					  	 new int[] { R.id.Email, R.id.FirstName, R.id.LastName }, currentListContactAccess);
			}
			
			ListView lv = (ListView)dialog.findViewById(R.id.ContactList);
			lv.setAdapter(adapter);
			
			restoreDialogSelectContact = true;
		}
	}
	
	@Override
	public AlertDialog onCreateDialog(int id) {
		
		// Confirmation before going home with result 999.
		if(id == DIALOG_HOME) {
			AlertDialog.Builder builder = new AlertDialog.Builder(AlbumActivity.this);
			
			builder.setMessage(getString(R.string.alt_home))
			       .setCancelable(false)
			       .setPositiveButton(getString(R.string.lbl_yes), new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                
			        	   home();
			           }
			       })
			       .setNegativeButton(getString(R.string.lbl_no), new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                
			        	dialog.cancel();
			        	   
			           }
			       });
			
		return builder.create();
			
		} else if(id == DIALOG_IMPORT) {
							
			// Upload confirmation with a caption field. Yes passes the caption, or an empty one,
			// to addPhoto; No clears the field for the next use of this cached dialog.
			LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	 		// -- Chargement de la vue du Dialog
	 		
	 		View v = li.inflate(R.layout.dialog_image, null);
	 		
	 		AlertDialog.Builder builder = new AlertDialog.Builder(AlbumActivity.this);
	 		// -- Réglage des paramètres du Dialog
	 		
	 		builder.setTitle(albumName);
	 		builder.setCancelable(false);
	 		// -- Initialisation du Dialog
	 		
	 		builder.setView(v);
	 		
	 		TextView tvTitle = (TextView)v.findViewById(R.id.textLabel);
																																																									
			tvTitle.setText(getString(R.string.alt_upload));
			
			TextView tvLabel = (TextView)v.findViewById(R.id.editTextLabel);
			
			tvLabel.setText(getString(R.string.lbl_caption));
			
			final EditText legendValue = (EditText)v.findViewById(R.id.value);
								
			
			builder.setCancelable(false)
		       .setPositiveButton(getString(R.string.lbl_yes), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   
		        	   dialog.cancel();
		 					
	 				String legend;
	 				
	 				if(legendValue != null && legendValue.getText()!= null) {
	 					
	 					legend = legendValue.getText().toString();
	 					
	 				} else {
	 					
	 					legend= "";
	 				}
	 				addPhoto(legend);					 				
		         }
		       })
		       .setNegativeButton(getString(R.string.lbl_no), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                
		        	   dialog.cancel();
		        	   
			 			if(legendValue != null) {
			 				
			 				legendValue.setText("");
			 			}
		           }
		       });
			return builder.create();
			
		} else if(id == DIALOG_IMPORT_NOT_SUPPORTED) {
			// -- Initialisation du Dialog
			AlertDialog.Builder builder = new AlertDialog.Builder(AlbumActivity.this);
			// -- Paramètres du Dialog
			builder.setTitle(getString(R.string.lbl_information));
			builder.setMessage(getString(R.string.err_share_file_src)).setCancelable(false);		
			// -- Button OK
			builder.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int id) {}
			});		
			
			// -- Affichage du Dialog
			
			AlertDialog dial = builder.create();		
			dial.setCanceledOnTouchOutside(false);
			
			return dial;
			
		} else if(id == DIALOG_IMPORT_NOT_ALLOWED) {
			// -- Initialisation du Dialog
			AlertDialog.Builder builder = new AlertDialog.Builder(AlbumActivity.this);
			// -- Paramètres du Dialog
			builder.setTitle(getString(R.string.lbl_information));
			builder.setMessage(getString(R.string.err_updload_read_not_allowed)).setCancelable(false);		
			// -- Button OK
			builder.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int id) {}
			});		
			
			// -- Affichage du Dialog
			
			AlertDialog dial = builder.create();		
			dial.setCanceledOnTouchOutside(false);						
			
			return dial;

		} else if(id == DIALOG_DOWNLOAD_NOT_ALLOWED) {
			// -- Initialisation du Dialog
			AlertDialog.Builder builder = new AlertDialog.Builder(AlbumActivity.this);
			// -- Paramètres du Dialog
			builder.setTitle(getString(R.string.lbl_information));
			builder.setMessage(getString(R.string.err_download_write_not_allowed)).setCancelable(false);		
			// -- Button OK
			builder.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int id) {}
			});		
			
			// -- Affichage du Dialog
			
			AlertDialog dial = builder.create();		
			dial.setCanceledOnTouchOutside(false);						
			
			return dial;

		} else if(id == NO_NETWORK) {

			AlertDialog.Builder builder = new AlertDialog.Builder(AlbumActivity.this);
			builder.setTitle(getString(R.string.lbl_information));
			builder.setMessage(getString(R.string.err_network)).setCancelable(false);
			
			// The Retry button is chosen when the dialog is first built. Since the dialog is
			// cached, later showings keep that first choice. Cancel finishes the screen.
			if(action == LOAD_FILES) {

				builder.setPositiveButton(getString(R.string.lbl_retry), new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int id) {
						
						if(action == LOAD_FILES) {
							
							loadAlbumFiles(albumID);
						}
					}
				});

			} else {
				
				builder.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int id) {}
				});
			}

			builder.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {			
				public void onClick(DialogInterface dialog, int id) {

					finish();
				}
			});


			
			AlertDialog alert = builder.create();
			alert.setCanceledOnTouchOutside(false);
			
				return alert; 
				
		} else if(id == UNKNOWN_ERROR) {

			AlertDialog.Builder builder = new AlertDialog.Builder(AlbumActivity.this);
			builder.setTitle(getString(R.string.lbl_information));
			builder.setMessage(getString(R.string.err_unknown)).setCancelable(false)
			       .setPositiveButton(getString(R.string.lbl_retry), new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                
			        	   // Retry reruns the failed load, or the delete chain on the current
			        	   // selection, depending on action.
			        	   if(action == LOAD_FILES) {
			        		   
			        		   loadAlbumFiles(albumID);
			        	   }
			        	   if (action == DELETE_PHOTO) {
			        		   
			        		   deletePhoto(mapSel);
			        	   }
			        	   
			           }
			       })
			       .setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   
			        	   finish();
			           }
			       });
				
				AlertDialog alert = builder.create();
				alert.setCanceledOnTouchOutside(false);
				
				return alert;
				
		} else if(id == INITIALIZATION_ERROR) {

			AlertDialog.Builder builder = new AlertDialog.Builder(AlbumActivity.this);
			
			builder.setTitle(getString(R.string.lbl_information));
			builder.setMessage(getString(R.string.err_album_initialization)).setCancelable(false)
			       .setPositiveButton(getString(R.string.lbl_retry), new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                
			        	   if(action == LOAD_FILES) {
			        		   
			        		   loadAlbumFiles(albumID);
			        	   }
			           }
			       })
			       .setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   
			        	   finish();
			           }
			       });
				
				AlertDialog alert = builder.create();
				alert.setCanceledOnTouchOutside(false);
				
				return alert;
		
		} else if(id == DIALOG_SETTINGS) {	
			
			// Shown when sharing a public album. Yes opens the modify-album dialog so the album
			// can be made private first.
			AlertDialog.Builder builder = new AlertDialog.Builder(AlbumActivity.this);
			builder.setTitle(getString(R.string.lbl_information));
			builder.setMessage(getString(R.string.alt_dialog_settings))
			       .setCancelable(false)
			       .setPositiveButton(getString(R.string.lbl_yes), new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   dialog.cancel();
			        		showDialog(DIALOG_MODIFY_ALBUM);					        	   
			        	   
			        		
			           }
			       })
			       .setNegativeButton(getString(R.string.lbl_no), new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   
			        	   dialog.cancel();
			           }
			       });;
			       
				return builder.create();
				
		} else if(id == DIALOG_ALERT_CONTACT) {	
		
			AlertDialog.Builder builder = new AlertDialog.Builder(AlbumActivity.this);
			builder.setTitle(albumName);
			builder.setMessage(getString(R.string.alt_alert_contact))
			       .setCancelable(true)
			       .setPositiveButton(getString(R.string.lbl_yes), new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   
			        	   dialog.cancel();
			        	   List<Map<String, Object>> currentList;
			        	   // A public album alerts every contact, using an empty list when none
			        	   // are loaded. A private one alerts only the allowed contacts fetched by
			        	   // getAllowedContactList.
			        	   if (isPublic==1) {
			        		   currentList = (ContactActivity.contacts != null) ? ContactActivity.contacts : new ArrayList<Map<String, Object>>();
			        	   } else {
			        		   currentList = currentListContactAccess;
			        	   }
			        	   
			        	   mailFailed = false;
			        	   mailSuccess = false;
			        	   nbMailToSend = 0;
			        	   nbMailSent = 0;
			        	   for(int index=0 ; index < currentList.size() ; index ++) {			        		   
								// Contacts without a contactid are skipped and not counted.
								// nbMailToSend grows with each invite sent.
								if (currentList.get(index).get("contactid")!=null && !currentList.get(index).get("contactid").toString().equals("")) {					        			   
									nbMailToSend ++;
									sendMail(currentList.get(index).get("contactid").toString());
								}		        			   
			        	   }
			        	   			        	   
			           }
			       })
			       .setNegativeButton(getString(R.string.lbl_no), new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   
			        	   dialog.cancel();
			           }
			       });;
			       
				return builder.create();
				
		} else if(id == IMPORT_CHOICE) {
			
			final String[] type = {"image","video"};
			
			AlertDialog.Builder builder = new AlertDialog.Builder(AlbumActivity.this);
			
			builder.setTitle(getString(R.string.lbl_upload_new_media));	
			CharSequence[] s = {getString(R.string.lbl_photo), getString(R.string.lbl_video)};
			
			builder.setSingleChoiceItems(s, 0,new DialogInterface.OnClickListener() {            
			               public void onClick(DialogInterface dialog, int which) {
			            		uploadChoice = which;	               
			               }
						});
			builder.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {		            
               public void onClick(DialogInterface dialog, int id) {
            	   dialog.cancel();
               }
			});
			builder.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
            	   dialog.cancel();
            	   Intent intent = new Intent(Intent.ACTION_PICK, 
                       MediaStore.Images.Media.INTERNAL_CONTENT_URI);
            	   intent.setType(type[uploadChoice]+"/*");
                   
            	   startActivityForResult(intent, ACTIVITY_PICK_IMAGE);        			        	   
               }
			});
			
			AlertDialog dial = builder.create();
			
			dial.setCanceledOnTouchOutside(false);
			
			return dial;		
			
		}else if(id == DOWNLOAD_FILES) {			
			
			AlertDialog.Builder builder = new AlertDialog.Builder(AlbumActivity.this);			
			
			builder.setMessage(getString(R.string.lbl_download_selected_files))
				       .setCancelable(false)
				       .setPositiveButton(getString(R.string.lbl_yes), new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {

							// Without storage permission the request is made and the flow resumes
							// in onRequestPermissionsResult; with it, the files are queued at
							// once.
							if (requestReadWritePermission(MY_PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL_FOR_DOWNLOAD)) {
								// The worker starts itself in its constructor, queues the
								// selection with group -1 and starts the download service. The
								// download manager screen then opens and selection mode ends.
								new SendFileListToDownload(context, mapSel, -1);

								Intent intent = new Intent(context, DownloadManager.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent);

								setSelectMode(false);
							}			        	   
				        	    	   
				           }
				       })
				       .setNegativeButton(getString(R.string.lbl_no), new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   
				        	   dialog.cancel();
				           }
				       });
			
				return builder.create();			
				
		} else if(id == DIALOG_PRINTORDER_FILES) {			
			
			AlertDialog.Builder builder = new AlertDialog.Builder(AlbumActivity.this);			
			
			String text = getString(R.string.alt_printOrder_selected_file);
			// A single photo uses the plain message. More use the plural format filled with the
			// count.
			if(mapSel.size()>1){
				text = String.format( getString(R.string.alt_printOrder_selected_files),mapSel.size());
			}
			builder.setMessage(text);
			
			builder.setPositiveButton(getString(R.string.btn_continue), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   
						showSelectedPhotoPrint();
						
		           }
		       });
			builder.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
	        	   
		        	   dialog.cancel();
		           }
		       });
					
			return builder.create();			
							
		} else if(id == DIALOG_DELETE_FILES) {
			
			AlertDialog.Builder builder = new AlertDialog.Builder(AlbumActivity.this);			
			
			builder.setMessage(getString(R.string.lbl_delete_selected_files))
				       .setCancelable(false)
				       .setPositiveButton(getString(R.string.lbl_yes), new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				           
				        	   // With a network the progress dialog is shown; without one, the
				        	   // no-network dialog. deletePhoto runs in both cases, and its
				        	   // callbacks report any failure.
				        	   Boolean connectionAvailable = isConnected();
								if(connectionAvailable) {
									String title = null;
									String message = getString(R.string.alt_load_delete_select_file);
								
									AlbumActivity.this.dialog = ProgressDialog.show(AlbumActivity.this, title, message, true);
									AlbumActivity.this.dialog.show();
								
								} else {
								
									showDialog(NO_NETWORK);
								}
								
								deletePhoto(mapSel);		        		
				        	   
				           }
				       })
				       .setNegativeButton(getString(R.string.lbl_no), new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   
				        	   dialog.cancel();
				           }
				       });

			return builder.create();
			
		} else if(id == DIALOG_DELETE_ALBUM) {
			AlertDialog.Builder builder = new AlertDialog.Builder(AlbumActivity.this);
			
			builder.setMessage(getString(R.string.alt_delete_album))
				       .setTitle(albumName)
				       .setCancelable(true)
				       .setPositiveButton(getString(R.string.lbl_yes), new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
	
							
									// Shows a cancelable progress dialog while the album is
									// deleted; a successful deletion finishes the screen.
									String title = getString(R.string.alt_load_delete_album);
									String message = getString(R.string.lbl_wait);
									
									AlbumActivity.this.dialog = createCancelProgressDialog(title, message);
									AlbumActivity.this.dialog.show();
									
									deleteAlbum(albumid);

				        	   
				           }
				       })
				       .setNegativeButton(getString(R.string.lbl_no), new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   
				        	   dialog.cancel();
				           }
				       });
			return builder.create();
			
		} else if(id == DIALOG_MODIFY_ALBUM) {
			
			// Edits the album name and visibility. OK stays disabled while the name is blank.
			// Choosing private enables the contacts button. OK sends the update only when
			// something changed, then applies contact access for private albums or clears both
			// contact lists for public ones.
			LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	 		// -- Chargement de la vue du Dialog
	 		
	 		View v = li.inflate(R.layout.dialog_modify_album, null);
	 		
	 		// -- Initialisation du Dialog
	 		AlertDialog.Builder builder = new AlertDialog.Builder(AlbumActivity.this);
	 		// -- Chargement du titre
	 		
	 		builder.setTitle(getString(R.string.lbl_modify_album));
	 		builder.setCancelable(true);
	 		
	 		builder.setView(v);
	 		
			final AlertDialog alert = builder.create();
	 		
	 		final Button btOK = (Button)v.findViewById(R.id.ButtonOk);
	 		Button btCancel = (Button)v.findViewById(R.id.ButtonCancel);
	 		
	 		final RadioButton rbPublic = (RadioButton)v.findViewById(R.id.Public);
	 		final RadioButton rbPrivate = (RadioButton)v.findViewById(R.id.Private);
	 		
	 		final Button btShowContact = (Button)v.findViewById(R.id.ButtonShowContact);
	 		
	 		final EditText et = (EditText)v.findViewById(R.id.AlbumName);
	 		et.setText(albumName);
	 		
	 		btOK.setEnabled(false);
	 		    	
	 		et.addTextChangedListener(new TextWatcher() {
	 			
					public void afterTextChanged(Editable s) {
						
						
			        	// Spaces are removed before the length test, so a name of only spaces,
			        	// such as "   ", leaves OK disabled.
			        	if(et.getText().toString().replace(" ", "").length()>0) {
			        		btOK.setEnabled(true);
						      } else {
						    	  btOK.setEnabled(false);
							}
								
						}

					public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

					public void onTextChanged(CharSequence s, int start, int before, int count) {}
				});
	 		
	    	rbPrivate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					
					if(isChecked) {
						
						btShowContact.setEnabled(true);
						
					} else {
						
						btShowContact.setEnabled(false);						
					}					
				}
			});
	 		 	 		
	 		btShowContact.setOnClickListener(new View.OnClickListener() {							
				
				public void onClick(View v) {
					
					// Without loaded contacts, both lists are fetched before the selection dialog
					// opens. After the dialog was first prepared it is shown directly with the
					// pending choice; otherwise the allowed list is fetched first.
					if(ContactActivity.contacts == null) {

						getDialogContactList(DIALOG_MODIFY_ALBUM);
						
					} else {
						
						if (restoreDialogSelectContact == true) {
							showDialog(DIALOG_SELECT_CONTACT_ALBUM);
						} else {
							getAllowedContactList(albumid, DIALOG_SELECT_CONTACT_ALBUM);
						}
																	
					}					
				}
			});
	 		
	 		if(isPublic == 1) {
	 			
	 			rbPublic.setChecked(true);
	 			
	 		} else {
	 			
	 			rbPrivate.setChecked(true);
	 		}
	 		
			btOK.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {										
					
					Boolean connectionAvailable = isConnected();
					
					if(connectionAvailable == true) {	
						
						// The public radio gives access 1, private gives 0.
						int access = (rbPublic.isChecked() == true)? 1 : 0;
						
						// The update goes to the server only when visibility or name differs from
						// the current values.
						if(access != isPublic || !et.getText().toString().equals(albumName)) {
							
							updateAlbum(albumid.toString(), et.getText().toString(), access);
							
							
							dialog.cancel();
						}
						
						// If the selection dialog was never opened, the full contact list becomes
						// currentListContactAccess.
						if (restoreDialogSelectContact == false) {						
							currentListContactAccess = ContactActivity.contacts;							
						}
						
						if (access == 0) {
							// For a private album the pending selection is applied through
							// processAccess, which grants or removes access contact by contact.
							if(newListContactAccess != null && (newListContactAccess.isEmpty()==false || restoreDialogSelectContact == true)) {
								processAccess(albumid, ContactActivity.contacts, currentListContactAccess, newListContactAccess);
							}		
							
						} else {							
							newListContactAccess = new ArrayList<Map<String, Object>>();
							currentListContactAccess = new ArrayList<Map<String, Object>>();
						}
									
						alert.cancel();
						
					} else {
						
						Toast.makeText(getApplicationContext(), getString(R.string.err_network), Toast.LENGTH_LONG).show();
					}					
				}
			});
			
			btCancel.setOnClickListener(new View.OnClickListener() {	
				
				public void onClick(View v) {

					// Cancel discards the pending contact choice by resetting it to the current
					// list.
					newListContactAccess = currentListContactAccess;
					
					dialog.cancel();
					alert.cancel();
				}
			});

			alert.setCanceledOnTouchOutside(false);
			
			return alert;
			
		} else if(id == DIALOG_SELECT_CONTACT_ALBUM) {
			
			LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	 		// -- Chargement de la vue du Dialog
	 		
	 		View v = li.inflate(R.layout.dialog_contact_list, null);
	 		
			// Lists all contacts with the allowed ones marked. Apply stores the marked set as the
			// pending choice. Only when opened from the sharing menu does it send the changes at
			// once; otherwise the modify dialog's OK sends them.
			final ListView lvContacts = (ListView)v.findViewById(R.id.ContactList);		
		
			ContactDialogListAdapter adapter = new ContactDialogListAdapter(context, ContactActivity.contacts,
					R.layout.dialog_contact_list_adapter, new String[] { "email", "firstname", "lastname" }, 
		  	 		new int[] { R.id.Email, R.id.FirstName, R.id.LastName }, currentListContactAccess);
			
			lvContacts.setAdapter(adapter);
			
			// -- Initialisation du Dialog
			AlertDialog.Builder builder = new AlertDialog.Builder(AlbumActivity.this);
			// -- Chargement du titre
			builder.setTitle(getString(R.string.lbl_share_with));
			builder.setCancelable(true);
			
			builder.setView(v);
			
			builder.setPositiveButton(getString(R.string.btn_apply), new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialogSelect, int id) {
					
					dialogSelect.cancel();					
					
					ContactDialogListAdapter adapter = (ContactDialogListAdapter)lvContacts.getAdapter();
					
					newListContactAccess = adapter.getSelected();	
					restoreDialogSelectContact = true;
					
					Boolean connectionAvailable = isConnected();
					
					if (manageContactsFromMenu==true) {					
						
						if(connectionAvailable == true) {
							// restoreDialogSelectContact was set just above, so this test passes
							// whenever the new list is not null.
							if(newListContactAccess != null && (newListContactAccess.isEmpty()==false || restoreDialogSelectContact == true)) {
								processAccess(albumid, ContactActivity.contacts, currentListContactAccess, newListContactAccess);									
							}
										
						} else {
					
							Toast.makeText(getApplicationContext(), getString(R.string.err_network), Toast.LENGTH_LONG).show();						
						}				
										
						manageContactsFromMenu =false;
					}
					
				}
			});
			
			builder.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int id) {
										
					// Cancel drops the pending choice by resetting it to the current list.
					newListContactAccess = currentListContactAccess;
					
					dialog.cancel();
				}
			});						
			
			final AlertDialog dial = builder.create();		
			dial.setCanceledOnTouchOutside(false);
			
			return dial;
			
		} else if(id == DIALOG_SHARE_ALBUM) {
		
			LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	 		// -- Chargement de la vue du Dialog
	 		
	 		View v = li.inflate(R.layout.dialog_contact_list, null);
	 		
			final ListView lvContacts = (ListView)v.findViewById(R.id.ContactList);		
		
			// Lists all contacts without marks. Apply grants each selected contact access and
			// sends an invite, adding each granted contact to currentListContactAccess.
			ContactDialogListAdapter adapter = new ContactDialogListAdapter(context, ContactActivity.contacts,
					R.layout.dialog_contact_list_adapter, new String[] { "email", "firstname", "lastname" }, 
		  	 		new int[] { R.id.Email, R.id.FirstName, R.id.LastName });
			
			lvContacts.setAdapter(adapter);
			
			// -- Initialisation du Dialog
			AlertDialog.Builder builder = new AlertDialog.Builder(AlbumActivity.this);
			// -- Chargement du titre
			builder.setTitle(getString(R.string.lbl_share_with));
			builder.setCancelable(true);
			
			builder.setView(v);
			
			builder.setPositiveButton(getString(R.string.btn_apply), new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int id) {

					dialog.cancel();
					
					ContactDialogListAdapter adapter = (ContactDialogListAdapter)lvContacts.getAdapter();
					List<Map<String, Object>> list = adapter.getSelected();
					
					Iterator<Map<String, Object>> iterator = list.iterator();					
					
				
					mailFailed = false;
					mailSuccess = false;
					// The batch starts at the selection size, and each contact without an email is
					// subtracted, so the count matches the invites that can be sent.
					nbMailToSend = list.size();
					nbMailSent = 0;
					
					while(iterator.hasNext()) {
						
						Map<String, Object> entry =  iterator.next();
						
						if (entry.get("email") != null) {						
							allowContact(albumid, entry.get("contactid").toString(), entry.get("email").toString(), true);
							
							if (currentListContactAccess ==  null) {
								currentListContactAccess = new ArrayList<Map<String, Object>>();
							}
							
							currentListContactAccess.add(entry);
							
						} else {							
							nbMailToSend --;							
						}
					}
					
				}
			});
			
			builder.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int id) {
															
					dialog.cancel();
				}
			});						
			
			final AlertDialog dial = builder.create();		
			dial.setCanceledOnTouchOutside(false);
			
			return dial;
		}				
	   
		return null;
	}
	

		
	public void showSelectedPhotoPrint() {


		// The progress dialog stays until endSendFileListToPrint runs on the UI thread.
		dialog = ProgressDialog.show(AlbumActivity.this, null,  getString(R.string.lbl_wait), true);
		dialog.show();
								
		new SendFileListToPrint(context, mapSel);
										
	}

	/**
	 * Worker thread that starts itself in its constructor. It joins the selected file ids, stores
	 * them on the server and opens the print web view. It prepares its own Looper and loops until
	 * one of the callbacks, or the empty-list branch, quits it.
	 */
	protected class SendFileListToPrint extends Thread{
		
		protected ArrayList<Map<String, Object>> listPhoto;
		
		protected Context mContext;
		
		SendFileListToPrint(Context context, ArrayList<Map<String, Object>> listPhoto){
			
			this.listPhoto = listPhoto;
			this.mContext = context;
			
			this.start();
		}
		
		public void run(){
			Looper.prepare();			
			final Looper printLooper = Looper.myLooper();

			if(listPhoto.size()>0){
				
				// The album parameter comes from the first photo only, so all photos are expected
				// to belong to one album.
				final String paramPhotoPrint = "albumId="+listPhoto.get(0).get("albumid");
				String fileList = "";
				
				// Ids are joined with "###": the ids a, b and c give "a###b###c".
				for(int index=0 ; index < listPhoto.size() ; index ++){
					if (index==0 ) {
						fileList = fileList.concat(listPhoto.get(index).get("fileid").toString());
					} else {
						fileList = fileList.concat("###"+listPhoto.get(index).get("fileid").toString());
					}
				}
				
				final String listPhotoPrint = fileList;

				XMLRPCMethod method = new XMLRPCMethod("evletro.utils.storeExchangeData", 
						
						new XMLRPCMethodCallback() {
							
							// On success the web view receives the stored data's exchangeid. On a
							// fault it receives the raw id list instead, so printing can go on
							// either way.
							public void callFinished(Object result) {	
																				
								Map<?, ?> entry =  (Map<?, ?>)result;	
								String exchangeid = (String)entry.get("exchangeid");
								
								Intent i = new Intent(mContext, WebViewActivity.class);
								if(onlinestore == 1){
									i.putExtra("sessionid", sessionid);
								} else {
									i.putExtra("sessionid", Config.SESSION_ID);
								}
								i.putExtra("exchangeId", exchangeid);								
								i.putExtra("paramPhotoPrint", paramPhotoPrint);
								i.setAction("print");
								
								// Selection mode ends and the progress dialog closes before the
								// web view opens.
								endSendFileListToPrint();
								
								startActivity(i);								
								printLooper.quit();
							}
					
							public void callXMLRPCFault(XMLRPCFault fault) {									
								
								Intent i = new Intent(mContext, WebViewActivity.class);
								if(onlinestore == 1){
									i.putExtra("sessionid", sessionid);
								} else {
									i.putExtra("sessionid", Config.SESSION_ID);
								}
								i.putExtra("listPhotoPrint", listPhotoPrint);
								i.putExtra("paramPhotoPrint", paramPhotoPrint);
								i.setAction("print");
								
								endSendFileListToPrint();
								
								startActivity(i);								
								printLooper.quit();
							}
				
							// An exception only ends selection mode and quits the looper; no web
							// view opens.
							public void callXMLRPCException(XMLRPCException e) {
									
								endSendFileListToPrint();							
								printLooper.quit();
							}				
							
							public void callXMLRPCAborded(XMLRPCAborded aborded) {
								printLooper.quit();
							}			
						});						

				byte[] buff;
				String exchangeData = "";
				
				try {
					// The joined ids are sent Base64-encoded from their UTF-8 bytes. UTF-8 is a
					// charset every Java platform supports, so the catch is not reached in
					// practice.
					buff = listPhotoPrint.getBytes("UTF-8");					
					exchangeData = Base64.encodeToString(buff, Base64.DEFAULT);
					
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();					
				}

				Map<String, String> map = new HashMap<String, String>();
				map.put("apikey", apikey);
				map.put("data", exchangeData);				
				
				Object[] params = {map};
				
				method.call(params);	
				
			} else {
				// An empty selection ends at once without calling the server.
				endSendFileListToPrint();
				printLooper.quit();
			}
			
			Looper.loop();
		}
	}	
	
	/**
	 * Runs the shared runnable on the UI thread, since the print thread cannot change views.
	 */
	public void endSendFileListToPrint(){
		
		this.runOnUiThread(endSendFileListToPrint);
	}

	/**
	 * Worker thread that starts itself in its constructor. It records the files in the download
	 * list with the session, album and group, and starts the DownloadFile service with that group
	 * as priority.
	 */
	protected class SendFileListToDownload extends Thread{
		
		protected int groupid;
		
		protected ArrayList<Map<String, Object>> listPhoto;
		
		protected Context mContext;
		
		SendFileListToDownload(Context context, ArrayList<Map<String, Object>> listPhoto, int groupid){
			
			this.listPhoto = listPhoto;
			this.groupid = groupid;
			this.mContext = context;
			
			this.start();
		}
		
		public void run(){				
			Looper.prepare();			

				DownloadFileUtils fileDownloadUtils = new DownloadFileUtils(mContext);

				if(listPhoto != null){
					
					fileDownloadUtils.addFileToDownloadList(listPhoto, sessionid, sessionType, albumid, groupid);

					// --- Appel du service de téléchargement des fichiers
					Intent intentService = new Intent(mContext, DownloadFile.class);
					intentService.putExtra("groupidPriority", groupid);
					startService(intentService);				
													

				} 		
			// A quit is posted to the thread's own Looper before loop() starts, so the loop
			// handles any queued messages and returns.
			final Looper downloadLooper = Looper.myLooper();
			new Handler(downloadLooper).post(new Runnable() {
				public void run() {
					downloadLooper.quit();
				}
			});
			Looper.loop();
		}
	}
	
	/**
	 * Compares the allowed contacts with the new choice over the full contact list. A contact only
	 * in the current list loses access; one only in the new list gains it without an invite. With
	 * contacts A, B and C, current {A, B} and new {B, C}, A is removed, C is allowed and B is left
	 * alone. The new choice then becomes current.
	 */
	public void processAccess(String processID, List<Map<String, Object>> isPublicContact, 
			List<Map<String, Object>> currentList, List<Map<String, Object>> newList) {
		
		List<Map<String, Object>> mailList;
		
		// A null full list means nothing is compared.
		if (isPublicContact == null) {
			
			mailList = new ArrayList<Map<String, Object>>();
		} else {
			mailList = isPublicContact;
		}
		
		Iterator<Map<String, Object>> iterator = mailList.iterator();

		Map<String, Object> entry;
		
		boolean inCurrentList;
		boolean inNewList;
		
		
		while(iterator.hasNext()) {			
			entry =  iterator.next();
			
			inCurrentList = containContact(entry.get("contactid").toString(), currentList);
			inNewList = containContact(entry.get("contactid").toString(), newList);
				
			// A missing email is stored as an empty string so it can be passed to the access calls
			// and shown in their messages.
			if(entry.get("email") == null) {
				entry.put("email", "");
			} 
			
			if(inCurrentList == true && inNewList == false ) {
				
				removeContactAccess(processID, entry.get("contactid").toString(), entry.get("email").toString());
				
			} else if(inCurrentList == false && inNewList == true) {
				
				allowContact(processID, entry.get("contactid").toString(), entry.get("email").toString(), false);
			}			
		}
		
		
		
		currentListContactAccess = newListContactAccess;
		
	}
	
	/**
	 * Linear search by contactid text; the list must not be null.
	 */
	public boolean containContact(String id, List<Map<String, Object>> contactList) {
		
		boolean found = false;

		for (Map<String, Object> map : contactList) {
			if (map.get("contactid").toString().equals(id)) {				
				return true;
			}
		}

		return found;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		// The hardware menu key opens the same menu as the on-screen button. Back first leaves
		// selection mode before it can close the screen.
		if(keyCode == KeyEvent.KEYCODE_MENU) {
			
			 openContextMenu(menuButton);
			 
			return true;	
			
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
            
            if(selectMode) {
            	setSelectMode(false);
            	
            	return true;
            }
            
            return super.onKeyUp(keyCode, event);            
        }
		else {
			
			return super.onKeyUp(keyCode, event);
		}
	}	
	
	/**
	 * From Android 6 (API 23) on, both storage permissions are checked. If either is missing, both
	 * are requested under the given code and false is returned; the flow resumes in
	 * onRequestPermissionsResult. Earlier versions return true.
	 */
	public boolean requestReadWritePermission(int constant) {
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

			if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
									|| ContextCompat.checkSelfPermission(this,Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED )  {
			
					ActivityCompat.requestPermissions(
							this,
							new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE },
							constant);
				
				return false;
			} 
		} 
		
		return true;
			
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// A 999 from any child screen is passed on through home(), so every screen on the way back
		// closes.
		if(resultCode == 999) {
			 home();

		}else if(requestCode == ACTIVITY_GALLERY) {
			
			if(resultCode == 1) {
				
				quit();
				
			} else if(resultCode == 2) {
					
					setResult(2);
					finish();
					
			} else {
				
				// Previews were stopped when the gallery opened, so they are restarted for the
				// whole list.
				preloadGridPreviews(infoList.toArray());
			}
		} else {
			
			if(requestCode == ACTIVITY_PICK_IMAGE) {
        								
				// A picked file is handled only when the pick succeeded and savedState is null.
				if (resultCode == RESULT_OK && savedState==null) {
					if (resultCode == RESULT_OK) {				                	
						
						Uri uri = data.getData();
						
						UploadFileUtils utils = new UploadFileUtils(this.getApplicationContext());						
						
						// An unsupported file shows the not-supported dialog. A supported one is
						// read, then the upload dialog opens once storage permission is granted.
						if (utils.checkCompatibility(uri) == false) {
							
							showDialog(DIALOG_IMPORT_NOT_SUPPORTED);
							
						} else {

							fileObjectToUpload = utils.getFileData(uri, true);

							if (requestReadWritePermission(MY_PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL_FOR_UPLOAD)) {
								showDialog(DIALOG_IMPORT);
							}
							
						}
					}	
				}
			}			
		}		
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Only the first grant result is checked. It belongs to READ_EXTERNAL_STORAGE, the first
		// permission requested.
		switch (requestCode) {
			case MY_PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL_FOR_UPLOAD: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					showDialog(DIALOG_IMPORT);
				} else {
					showDialog(DIALOG_IMPORT_NOT_ALLOWED);
				}
				return;
			}case MY_PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL_FOR_DOWNLOAD: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Repeats the download dialog's Yes steps now that permission was granted.
					new SendFileListToDownload(context, mapSel, -1);
					
					Intent intent = new Intent(context, DownloadManager.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);

					setSelectMode(false);

				} else {
					showDialog(DIALOG_DOWNLOAD_NOT_ALLOWED);
				}
				return;
				}
			}

	}
	
	@Override
    protected void onPause() {
		// Preloaders stop while the screen is hidden; onResume restarts the grid one.
		super.onPause();

		if(gridPreloader != null && gridPreloader.isAlive() == true) {
			
			gridPreloader.stopToPreload();
		}
		if(galleryPreloader != null && galleryPreloader.isAlive() == true) {
			
			galleryPreloader.stopToPreload();
		}
	}
	
	@Override
    protected void onResume() {
		super.onResume();
		
		// Grid previews restart only when a grid preloader exists and has finished.
		if(gridPreloader != null && gridPreloader.isAlive() != true) {
		preloadGridPreviews(infoList.toArray());
		}
		
		// Intent Filter for upload item added
		IntentFilter filter = new IntentFilter("org.evletro.upload.UploadFile.addPhoto");
		registerReceiver(albumListBroadcastReceiver, filter);
	}
	
	@Override
	public void onDestroy() {
		
		if(gridPreloader != null && gridPreloader.isAlive() == true) {
			
			gridPreloader.stopToPreload();
		}
		if(galleryPreloader != null && galleryPreloader.isAlive() == true) {
			
			galleryPreloader.stopToPreload();
		}
		
   	    // Broadcast Receiver
        unregisterReceiver(albumListBroadcastReceiver);

		super.onDestroy();
	}
	
	/**
	 * Builds the cancelable progress dialog used for loading files and deleting the album. Back
	 * sets keyBackPressed and cancel, then cancels the dialog. onCancel finishes the screen only
	 * after Back, because success paths cancel the same dialog and must not close the screen. The
	 * Cancel button sets cancel and finishes directly.
	 */
	private ProgressDialog createCancelProgressDialog(String title, String message) {
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
        	
            public boolean onKey(DialogInterface di, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                	keyBackPressed = true;
                    dialog.cancel();
                    cancel = true;
                    
                }
                // Every key is consumed, so keys other than Back do nothing while this dialog is
                // up.
                return true;
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                if (keyBackPressed) {
                    finish();
                }
            }
        });
        dialog.setButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	cancel = true;
                finish();
            }
        });
        return dialog;
    }
	
    protected Boolean keyBackPressed = false;

	
	
	/**
	 * Any active network counts as connected, even one whose connection is not yet established.
	 */
	public boolean isConnected() {
		
		boolean connectionAvailable;
		
		ConnectivityManager cm;
		
		cm = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
			
		NetworkInfo info = cm.getActiveNetworkInfo();
		
		if(info == null) {
			
			connectionAvailable = false;
			
		} else {
			
			connectionAvailable = true;
		}
		
		return connectionAvailable;
	}	
	
	private void Toaster(String message) {
		
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		
		return this;
	}
	
	@Override	
	public void onSaveInstanceState(Bundle outState) {
		// Photos and selection are saved only up to Lollipop (API 21). On later versions infoList
		// is not saved, so initData finds none and reloads the album from the server.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
			Bundle data = new Bundle();
			data.putSerializable("photos", infoList);
			data.putSerializable("mapSel", mapSel);
			outState.putBundle("savedBundle", data);
		}
		
		outState.putBoolean("selectmode", selectMode);		
		outState.putBoolean("allselected", allSelected);		
		outState.putBoolean("erreur", true);
		
		outState.putString("albumName",albumName);
		outState.putString("albumid",albumid);
		// The Integer fields are unboxed here, so they must already hold values.
		outState.putInt("allowupload",allowUpload);
		outState.putInt("allowdownload",allowDownload);
		outState.putInt("allowprintorder",allowPrintOrder);
		outState.putString("orderby",orderby);
		outState.putInt("public",isPublic);

		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);
	}	
	
	private void initView(){
		DisplayMetrics metrics = new DisplayMetrics();		
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		// The title bar must be removed before setContentView, which comes next.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Tablets use the tablet layout and "large" gallery images. Other devices use "medium",
		// raised to "large" only when Config reports both Wi-Fi and a big screen.
		if(Config.tab(metrics)) {
			
			typePhoto = "large";
		
			setContentView(R.layout.album_activity_tablet);
		} else {
										
			typePhoto = "medium";
			if(Config.internet(this)) {
				
				if(Config.IS_WIFI == true && Config.IS_BIG_SCREEN == true) {
					
					typePhoto = "large";
				} else {
					
					typePhoto = "medium";
				}				
			}
			setContentView(R.layout.album_activity);		
		}							

		// Application context, used for adapters, inflaters and toasts.
		context = getApplicationContext();
		restoreDialogSelectContact = false;

		// -- Initialisation des vues

		containsNoPhoto = (RelativeLayout)findViewById(R.id.containsNoPhoto);

		
		headerLabel = (TextView)findViewById(R.id.HeaderLabel);		
		subHeaderLabel = (TextView)findViewById(R.id.SubHeaderLabel);
		subHeaderInfo = (TextView)findViewById(R.id.SubHeaderInfo);
		
		layoutOrange = (RelativeLayout)findViewById(R.id.subHeaderSelectOrange);
		headerLayoutBottom = (RelativeLayout) findViewById(R.id.headerLayoutBottom);
		
		textSelect = (TextView)findViewById(R.id.textSelect);			
		textSelectAll = (TextView)findViewById(R.id.textSelectAll);

		btnSelectAll = (RelativeLayout)findViewById(R.id.buttonSelectAll);		
		imgCheck = (ImageView)findViewById(R.id.imgCheck);
		btnDelete = (ImageView)findViewById(R.id.buttonDelete);
		btnDownload = (ImageView)findViewById(R.id.buttonDownload);
		btnPrintOrder = (ImageView)findViewById(R.id.buttonPrintOrder);
		
		backButton = (RelativeLayout)findViewById(R.id.BackButton);
		menuButton = (Button)findViewById(R.id.MenuButton);
	
		
		gridView	= (GridView)findViewById(R.id.gridview);
		listView	= (ListView)findViewById(R.id.albumViewList);
		
	}
	
	
	/**
	 * Reads the session values from the intent. Their string extras go through Integer.parseInt,
	 * so they must hold numbers. Album values come from the saved state when there is one,
	 * otherwise from the intent extras. A missing infoList starts a server load; a restored one
	 * rebuilds the view and re-checks the saved selection.
	 */
	@SuppressWarnings("unchecked")
	private void initData(Bundle savedInstanceState)	{				
		
		// -- Récupération des paramètres
		
		apikey = getIntent().getStringExtra("apikey");
		sessionid = getIntent().getStringExtra("sessionid");
		spaceName = getIntent().getStringExtra("spaceName");		
		userName = getIntent().getStringExtra("userName");	
		streamingVideo = Integer.parseInt(getIntent().getStringExtra("streamingVideo"));
		onlinestore = Integer.parseInt(getIntent().getStringExtra("onlinestore"));	
		sessionType = Integer.parseInt(getIntent().getStringExtra("sessionType"));
		
		ArrayList<Map<String, Object>> restoreList = new ArrayList<Map<String, Object>>();
		
		displayPreference = getSharedPreferences("AlbumView_display", Context.MODE_PRIVATE);						
		
		// These locals shadow the fields, so the saved state reaches the screen only through
		// setSelectMode and applySelectAllMode below.
		boolean selectMode = false;
		boolean allSelected = false;
		
		if (savedInstanceState != null ) {
			
			if (savedInstanceState.containsKey("savedBundle") == true) {						
				
				Bundle data = savedInstanceState.getBundle("savedBundle");	
				
				infoList = (ArrayList<Map<String, Object>>)data.getSerializable("photos");			
				
				restoreList = (ArrayList<Map<String, Object>>)data.getSerializable("mapSel");
				
				selectMode = savedInstanceState.getBoolean("selectmode");
				
				if (selectMode== true) {					
					allSelected = savedInstanceState.getBoolean("allselected");					
				}
			}
			albumName = savedInstanceState.getString("albumName");
			albumid = savedInstanceState.getString("albumid");
			allowUpload = savedInstanceState.getInt("allowupload", 0);
			allowDownload = savedInstanceState.getInt("allowdownload", 0);
			allowPrintOrder = savedInstanceState.getInt("allowprintorder", 0);
			orderby = savedInstanceState.getString("orderby");
			isPublic = savedInstanceState.getInt("public", 0);
		} else {

			Intent intent = getIntent();
			Bundle bundle = intent.getExtras();
						
			albumName = bundle.getString("albumName");
			albumid = bundle.getString("albumid");
			allowUpload = bundle.getInt("allowupload", 0);
			allowDownload = bundle.getInt("allowdownload", 0);
			allowPrintOrder = bundle.getInt("allowprintorder", 0);
			orderby = bundle.getString("orderby");			
			isPublic = bundle.getInt("public", 0);
		
		}
		
		// -- Remplissage du header
		
		if(spaceName != null) {
			
			headerLabel.setText(getString(R.string.lbl_album_of) + " " + spaceName);
			
		}
		if(albumName != null) {
			
			subHeaderLabel.setText(albumName);
		}
		
		// -- Création de la liste des photos de l'album
		
		if(infoList == null) {		
			
			mapSel = new ArrayList<Map<String, Object>>();
			infoList = new ArrayList<Map<String, Object>>();				

			loadAlbumFiles(albumid);				

			
		} else {
			
			TextView tv = (TextView)findViewById(R.id.SubHeaderInfo);

			int nb = infoList.size();
			String desc = (nb>1)?getString(R.string.lbl_photos):
								 getString(R.string.lbl_photo);
			
			tv.setText(Integer.toString(nb) + " " + desc );
			
			changeDisplayMode(displayPreference.getInt("display", SUBMENU_GRID));

			if (selectMode==true) {					
				mapSel = restoreList;
	
				// setSelectMode clears all checks, so the saved ones are re-applied after it.
				setSelectMode(true);
				
				if(restoreList.size()>0){
					viewAdapter.uncheckAll();
					for(int j = 0;j<restoreList.size();j++){
						
						// Saved entries are found by their "position". That works because the
						// positions were saved together with the same infoList.
						Map<String,Object> map = infoList.get(Integer.parseInt(restoreList.get(j).get("position").toString()));
	
						map.put("checked", "1");
						viewAdapter.setCheck(map, true);
					}
				
					mapSel = viewAdapter.getCheck();
					viewAdapter.notifyDataSetChanged();
				}
				
				// Select-all is applied last and overrides the individual checks.
				if (allSelected == true) {
					applySelectAllMode(true);
				}
	
			} else {
				
				mapSel = new ArrayList<Map<String, Object>>();
			}
		}
		
	}
	
	/**
	 * The same setup as initData(Bundle), but copying the values from a previous instance,
	 * including its progress dialog. With no instance it reads the intent the same way.
	 */
	private void initData(AlbumActivity previous) {
			
			ArrayList<Map<String, Object>> restoreList = new ArrayList<Map<String, Object>>();
			
			displayPreference = getSharedPreferences("AlbumView_display", Context.MODE_PRIVATE);
			
			boolean selectMode;
			boolean allSelected;
			
			if(previous != null) {
			
				apikey = previous.apikey;
				sessionid = previous.sessionid;
				spaceName = previous.spaceName;
				userName = previous.userName;		
				onlinestore = onlinestore;
				sessionType = previous.sessionType;
			
				infoList = previous.infoList;
				
				restoreList = mapSel;
	
				selectMode = this.selectMode;
				allSelected = false;
				
				if (selectMode==true) {					
					allSelected = this.allSelected;					
				}
				
			
				rawFileList = previous.rawFileList;
			
				albumName = previous.albumName;
				albumid = previous.albumid;			
			
				allowUpload = previous.allowUpload;
				allowDownload = previous.allowDownload;
				allowPrintOrder = previous.allowPrintOrder;
				orderby = previous.orderby;
				isPublic = previous.isPublic;
				
			
				dialog = previous.dialog;
							
			} else {
				
				Intent intent = getIntent();
								
				apikey = intent.getStringExtra("apikey");
				sessionid = intent.getStringExtra("sessionid");
				spaceName = intent.getStringExtra("spaceName");
				userName = intent.getStringExtra("userName");		
				streamingVideo = Integer.parseInt(intent.getStringExtra("streamingVideo"));
				onlinestore = Integer.parseInt(intent.getStringExtra("onlinestore"));		
				sessionType = Integer.parseInt(intent.getStringExtra("sessionType"));
				
				Bundle bundle = intent.getExtras();
				
				albumName = bundle.getString("albumName");
				albumid = bundle.getString("albumid");			
				allowUpload = bundle.getInt("allowupload", 0);
				allowDownload = bundle.getInt("allowdownload", 0);	
				allowPrintOrder = bundle.getInt("allowprintorder", 0);
				orderby = bundle.getString("orderby");	
				isPublic = bundle.getInt("public", 0);
				
				selectMode = false;
				allSelected = false;
				
			}
			// -- Remplissage du header
			
			if(spaceName != null) {
				
				headerLabel.setText(getString(R.string.lbl_album_of) + " " + spaceName);
				
			}

			if(albumName != null) {
				
				subHeaderLabel.setText(albumName);
			}		
			
			// -- Création de la liste des photos de l'album
			
			if(infoList == null) {		
				
				mapSel = new ArrayList<Map<String, Object>>();
				infoList = new ArrayList<Map<String, Object>>();				

				loadAlbumFiles(albumid);

				
			} else {
				
				int nb = infoList.size();
				String desc = (nb>1)?getString(R.string.lbl_photos):
									 getString(R.string.lbl_photo);
				
				subHeaderInfo.setText(nb + " " + desc );
				
				changeDisplayMode(displayPreference.getInt("display", SUBMENU_GRID));

				if (selectMode==true) {					
					mapSel = restoreList;
		
					setSelectMode(true);
					
					if(restoreList.size()>0){
						viewAdapter.uncheckAll();
						for(int j = 0;j<restoreList.size();j++){
							
							Map<String,Object> map = infoList.get(Integer.parseInt(restoreList.get(j).get("position").toString()));
		
							map.put("checked", "1");
							viewAdapter.setCheck(map, true);
						}
					
						mapSel = viewAdapter.getCheck();
						viewAdapter.notifyDataSetChanged();
					}
					
					if (allSelected == true) {
						applySelectAllMode(true);
					}

				} else {
					
					mapSel = new ArrayList<Map<String, Object>>();
				}
			}
			
			
	}
	
	
	/**
	 * Registers the one receiver under six filters; onReceive tells the actions apart.
	 */
	private void initReceiver() {		
		
		// -- Chargement Album
        // -- Main Broadcast Receiver

        IntentFilter filter = new IntentFilter("org.evletro.upload.UploadFile.addPhoto");
        
        this.registerReceiver(albumListBroadcastReceiver, filter);

        
        // Evletro account has been deleted
        filter = new IntentFilter("evletro_account_deleted");	        
        this.registerReceiver(albumListBroadcastReceiver, filter);	     

 		// Intent Filter for photo removed from the gallery
 		filter = new IntentFilter("DeletePhotoGallery");
 		registerReceiver(albumListBroadcastReceiver, filter); 
 		
  		filter = new IntentFilter(LoaderActivity.intentLaunchFromFriend);
 		registerReceiver(albumListBroadcastReceiver, filter); 	        
        
        //unlink device
        filter = new IntentFilter("unlink_device");
        
        this.registerReceiver(albumListBroadcastReceiver, filter);  

        //launch from upload
        filter = new IntentFilter("launch_from_upload");
        
        this.registerReceiver(albumListBroadcastReceiver, filter);
	}
	
	/**
	 * Wires the item click and long-click listeners of both views, which do not change with the
	 * mode. The mode-dependent back and menu buttons are wired by initEvent().
	 */
	private void initEvent(boolean first) {
		
		listView.setLongClickable(true);
		listView.setOnItemLongClickListener(albumListViewLongListener);
		listView.setOnItemClickListener(albumListViewListener);

		gridView.setLongClickable(true);
		gridView.setOnItemLongClickListener(albumListViewLongListener);
		gridView.setOnItemClickListener(albumListViewListener);
			
		registerForContextMenu(listView);	
		registerForContextMenu(gridView);	
		
		initEvent();
	}
	/**
	 * The back button finishes the screen in normal mode and leaves selection in selection mode.
	 * setSelectMode calls this again after every switch.
	 */
	private void initEvent() {
		
		
		if(!selectMode){
			backButton.setOnClickListener(new View.OnClickListener() {		            
				public void onClick(View v) {
					finish();
				}
			});
			menuButton.setOnClickListener(new View.OnClickListener() {		            
				public void onClick(View v) {
					openContextMenu(v);
				}
			}); 
			registerForContextMenu(menuButton);	
		} else {
			backButton.setOnClickListener(new View.OnClickListener() {		            
				public void onClick(View v) {
					setSelectMode(false);
				}
			});	
		}
		
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, 
			ContextMenu.ContextMenuInfo menuInfo) {
		
		super.onCreateContextMenu(menu, v, menuInfo);
		
		// Only the menu button builds a menu; the grid and list are registered but add no items.
		if (v == menuButton) {
			createMainMenu(menu);	
		}
		
	}
	
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		
		int parentGroupId = item.getGroupId();
		
		// Dispatches on the group id given to each item by createMainMenu; items of unknown groups
		// are left to the framework.
		switch(parentGroupId) {
		
			case MENU_GROUP_MAIN:				
				
				return onMenuMainItemSelected(item);
				
			case MENU_GROUP_DISPLAY:					
				
				return onMenuMainDisplayItemSelected(item);
				
			case MENU_GROUP_ALBUM:															
				
				return onMenuManageAlbumItemSelected(item);
					
			case MENU_GROUP_SHARING:					
				
				return onMenuManageContactItemSelected(item);
			case MENU_GROUP_PHOTOLAB:					
				
				return onMenuManagePhotoLabItemSelected(item);
				
			default:			
				
				return false;
		}
		
	}
	
	
	public void createMainMenu(ContextMenu menu) {
		
		SubMenu displayMenu;
		
		// In normal mode the menu offers a single-choice display submenu, upload, multiselection,
		// the upload and download managers, album and sharing management, parameters, photo lab
		// and home, each shown only when its condition holds. In selection mode it offers only
		// download, plus delete for sessionType 0.
		if (selectMode==false){
			
	 		// -- Menu d'affichage
	 				
			displayMenu = menu.addSubMenu(MENU_GROUP_DISPLAY, MENU_DISPLAY, 0, getString(R.string.lbl_display));	
			
			MenuItem itemMinia = displayMenu.add(MENU_GROUP_DISPLAY, SUBMENU_MINIATURE, 0, 		getString(R.string.lbl_miniature));			
			MenuItem itemGrid = displayMenu.add(MENU_GROUP_DISPLAY, SUBMENU_GRID, 0, 				getString(R.string.lbl_grid));
			MenuItem itemList = displayMenu.add(MENU_GROUP_DISPLAY, SUBMENU_LIST, 0, 				getString(R.string.lbl_list));
			displayMenu.setGroupCheckable(MENU_GROUP_DISPLAY, true, true);
						
			if (allowUpload == 1 || sessionType==0) {
				//-- Upload 
				menu.add(MENU_GROUP_MAIN, MENU_IMPORT, 0, getString(R.string.lbl_upload));		
			}	
						
			if (sessionType==0 || allowDownload == 1 || allowPrintOrder == 1) {
				// -- Multi sélection
				menu.add(MENU_GROUP_MAIN, MENU_SELECT_FILES, 0, getString(R.string.lbl_multiselection));	
			}

			// The manager entries appear only when their database holds files. Each database is
			// opened and closed every time the menu is built.
			UploadFileDB fileUploadDB = new UploadFileDB(this);
			fileUploadDB.open();
			int nbUploadFiles = fileUploadDB.getNbFile();				
			fileUploadDB.close();
			if (nbUploadFiles>0){
				// -- Upload Manager
				menu.add(MENU_GROUP_MAIN, MENU_UPLOAD_MANAGER, 0, getString(R.string.lbl_open_upload_manager));
			}
			
			DownloadFileDB fileDownloadDB = new DownloadFileDB(this);
			fileDownloadDB.open();
			int nbDownloadFiles = fileDownloadDB.getNbFile();
			fileDownloadDB.close();
			if (nbDownloadFiles>0){
				// -- Download Manager
				menu.add(MENU_GROUP_MAIN, MENU_DOWNLOAD_MANAGER, 0, getString(R.string.lbl_open_download_manager));
			}
			
			if(sessionType==0) {

				// -- Album managing informations
					
				SubMenu albumMenu = menu.addSubMenu(MENU_GROUP_ALBUM, MENU_MANAGE_ALBUM, 0, getString(R.string.mnu_album_managing));
				
				albumMenu.add(MENU_GROUP_ALBUM, MENU_UPDATE_ALBUM, 0, getString(R.string.lbl_modify_album));

				albumMenu.add(MENU_GROUP_ALBUM, MENU_DELETE_ALBUM, 0, getString(R.string.lbl_delete_this_album));
				
				// -- Group informations
				
				SubMenu groupMenu = menu.addSubMenu(MENU_GROUP_SHARING, MENU_MANAGE_CONTACTS, 0, getString(R.string.mnu_album_sharing));				

				groupMenu.add(MENU_GROUP_SHARING, MENU_SHARE_ALBUM, 0, getString(R.string.mnu_new_sharing));
				
				// Contact managing is offered only for private albums.
				if(isPublic==0) {
					groupMenu.add(MENU_GROUP_SHARING, MENU_CONTACT_MANAGING, 0, getString(R.string.mnu_contact_managing));					
				}					
				
				groupMenu.add(MENU_GROUP_SHARING, MENU_ALERT_CONTACT, 0, getString(R.string.alt_contact));
				
				groupMenu.add(MENU_GROUP_SHARING, MENU_CONTACT, 0, getString(R.string.mnu_contacts_book));
	
				if(Config.TEMP_CONNECTION == false) {
					
					// -- Parameters
					
					menu.add(MENU_GROUP_MAIN, MENU_PARAMETERS, 0, getString(R.string.lbl_parameters));
				}			
			}
			
			if (sessionType==0 || allowPrintOrder == 1) {
				SubMenu groupMenu = menu.addSubMenu(MENU_GROUP_PHOTOLAB, MENU_PHOTOLAB, 0, getString(R.string.mnu_photoLab));
				groupMenu.add(MENU_GROUP_PHOTOLAB, SUBMENU_PRINT_ORDER, 0, getString(R.string.mnu_photoLab_printOrder));
				groupMenu.add(MENU_GROUP_PHOTOLAB, SUBMENU_SHOPPING_CART, 0, getString(R.string.mnu_photoLab_printShoppingCart));
			}
			
			if(Config.TOKEN != null) {
				// -- Accueil
				menu.add(MENU_GROUP_MAIN, MENU_HOME, 0, getString(R.string.lbl_home));
			}
			
			// The current display mode is shown checked; any value other than miniature or list
			// checks the grid item.
			switch(displayMode) {
			
				case SUBMENU_MINIATURE : 
					
					itemMinia.setChecked(true);
					break;			
					
				case SUBMENU_LIST :
					
					itemList.setChecked(true);
					break;				
					
				default :						
					itemGrid.setChecked(true);					
			}
			
		} else  {
			if(sessionType == 0) {
				menu.add(MENU_GROUP_MAIN, MENU_DOWNLOAD_FILES, 0, getString(R.string.lbl_download));
				menu.add(MENU_GROUP_MAIN, MENU_DELETE_FILES, 0, getString(R.string.lbl_delete));
				// The disabled items are found by index, so these lines depend on the order in
				// which items were added just above.
				if (mapSel.size()==0) {
					menu.getItem(0).setEnabled(false);
					menu.getItem(1).setEnabled(false);
				}
			} else {
				menu.add(MENU_GROUP_MAIN, MENU_DOWNLOAD_FILES, 0, getString(R.string.lbl_download));
				if (mapSel.size()==0) {
					menu.getItem(0).setEnabled(false);
				}
			}
		}
 		
	}
	
	/**
	 * Download and delete simulate taps on the selection buttons, so the menu and the buttons
	 * share the same checks and dialogs.
	 */
	private Boolean onMenuMainItemSelected(MenuItem item) {
			
		Boolean result = null;
		
		switch(item.getItemId()) {
			
			case MENU_UPLOAD_MANAGER :
				
				
				Intent intent = new Intent(this, UploadManager.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				
				result = true;
				
				break;
				
			case MENU_DOWNLOAD_MANAGER: 
				
				Intent intentDown = new Intent(this, DownloadManager.class);
				intentDown.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intentDown);
				
				result = true;
				break;
				
			case MENU_HOME :
				
				showDialog(DIALOG_HOME);
				
				result = true;
				
				break;					
		
			case MENU_IMPORT :			
				 
				showDialog(IMPORT_CHOICE);			
				
				result = true;
				
				break;
				
			case MENU_PARAMETERS :	
				
				Intent intentParameters = new Intent(AlbumActivity.this,ParametersActivity.class);
				startActivityForResult(intentParameters, ACTIVITY_PARAMETERS);
			
					
				result = true;
				
				break;
				
			case MENU_SELECT_FILES : 
				
				selectModeFromMenu = true;
				setSelectMode(true);
									
				result = true;
				
				break;
				
			case MENU_DOWNLOAD_FILES :
			
				btnDownload.performClick();
				
				result = true;
				
				break;
				
			case MENU_DELETE_FILES :
			
				btnDelete.performClick();
				
				result = true;
				
				break;									
				
			default :
				
				result = false;
		}
		
		return result;
	}

	

	/**
	 * Each display item marks itself checked and switches mode; changeDisplayMode does nothing if
	 * that mode is already active.
	 */
	private Boolean onMenuMainDisplayItemSelected(MenuItem item) {
		
		boolean result = true;;
		
		switch(item.getItemId()) {
		
			case SUBMENU_MINIATURE:
				
				item.setChecked(true);

				changeDisplayMode(SUBMENU_MINIATURE);
			
				break;				
				
			case SUBMENU_GRID :
				
				item.setChecked(true);

				changeDisplayMode(SUBMENU_GRID);
				
				break;
				
			case SUBMENU_LIST :
				
				item.setChecked(true);

				changeDisplayMode(SUBMENU_LIST);
				
				break;	
				
			default:
				
				result = false;
		}
		
		return result;					

	}


	private Boolean onMenuManageAlbumItemSelected(MenuItem item) {
		
		Boolean result = true;
		
		switch(item.getItemId()) {
			
			case MENU_DELETE_ALBUM :
				
				showDialog(DIALOG_DELETE_ALBUM);	
		
				break;

			case MENU_UPDATE_ALBUM :
				
				// The modify dialog is removed first so it is built again with the current name
				// and visibility.
				removeDialog(DIALOG_MODIFY_ALBUM);
				showDialog(DIALOG_MODIFY_ALBUM);	
		
				break;					
		
			default :
			
				result = false;				
		}
		
		return result;
	}
	
	private Boolean onMenuManageContactItemSelected(MenuItem item) {
		
		Boolean result = true;

		switch(item.getItemId()) {	
		
			case MENU_SHARE_ALBUM :

				// A private album opens the share dialog, loading contacts first if needed. A
				// public album shows the settings prompt instead.
				if(isPublic==0) {
					
					if (ContactActivity.contacts == null) {

						getDialogContactList(DIALOG_SHARE_ALBUM);
						
					} else {
						removeDialog(DIALOG_SHARE_ALBUM);
						showDialog(DIALOG_SHARE_ALBUM);
						
					}
					
				} else {
					removeDialog(DIALOG_SETTINGS);
					showDialog(DIALOG_SETTINGS);
				}
				
				break;
				
			case MENU_CONTACT_MANAGING :	

				// Marks the selection dialog as opened from the menu so Apply commits the access
				// changes at once.
				manageContactsFromMenu =true;	
				
				if(ContactActivity.contacts == null) {

					getDialogContactList(DIALOG_MODIFY_ALBUM);
					
				} else {
					
					if (restoreDialogSelectContact == true) {
						showDialog(DIALOG_SELECT_CONTACT_ALBUM);
					} else {
						getAllowedContactList(albumid, DIALOG_SELECT_CONTACT_ALBUM);
					}
					
				}		
														
				
				break;		

			case MENU_ALERT_CONTACT :	
				
				removeDialog(DIALOG_ALERT_CONTACT);
				
				// A private album fetches its allowed contacts before showing the alert prompt. A
				// public album alerts the whole contact list.
				if (isPublic==0) {				
					 getAllowedContactList(albumid, DIALOG_ALERT_CONTACT);					
				} else {
					
					currentListContactAccess = ContactActivity.contacts;
					
					showDialog(DIALOG_ALERT_CONTACT);					
				}
				
				
				break;

		  case MENU_CONTACT:
				
				Intent intent = new Intent(AlbumActivity.this, ContactActivity.class);		
				startActivityForResult(intent, ACTIVITY_CONTACTLIST);
				
				break;	
											
		  default :	          
			  
			  result = false;	          
		}
		
		return result;
	}
	
	private Boolean onMenuManagePhotoLabItemSelected(MenuItem item) {
		
		Boolean result = true;

		switch(item.getItemId()) {			

			case SUBMENU_PRINT_ORDER :
				
				removeDialog(DIALOG_PRINTORDER_FILES);
				// Print ordering from the menu uses the whole album: mapSel becomes infoList
				// itself, and the dialog opens only when the album has photos.
				mapSel = infoList;
				if (mapSel.size() != 0) {
					showDialog(DIALOG_PRINTORDER_FILES);	
				}
				break;				
				
			case SUBMENU_SHOPPING_CART :	
					
				// The shopping cart opens the print web view without photos. Calling
				// endSendFileListToPrint also ends selection mode and closes any stored progress
				// dialog.
				Intent i = new Intent(context, WebViewActivity.class);
				i.setAction("print");				
				
				endSendFileListToPrint();
				
				startActivity(i);	
				
				break;
				
			default:
				
				result = false;
		}
		
		return result;					

	}	
	
}
