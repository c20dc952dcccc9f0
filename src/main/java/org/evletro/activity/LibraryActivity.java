package org.evletro.activity;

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
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.BraviRa.LoaderActivity;
import org.BraviRa.R;
import org.evletro.Config;
import org.evletro.MyPath;
import org.evletro.adapter.LibraryAdapterCallback;
import org.evletro.adapter.LibraryFolderAdapter;
import org.evletro.adapter.LibraryGridAdapter;
import org.evletro.adapter.LibrarySuperAdapter;
import org.evletro.cache.CacheFile;
import org.evletro.download.DownloadManager;
import org.evletro.library.api.xmlrpc.XMLRPCMethod;
import org.evletro.library.api.xmlrpc.XMLRPCMethodCallback;
import org.evletro.library.cache.ImagesPreloader;
import org.evletro.library.cache.ImagesPreloaderCallback;
import org.evletro.library.download.DownloadFileDB;
import org.evletro.library.upload.UploadFileDB;
import org.evletro.library.upload.UploadFileObject;
import org.evletro.library.upload.UploadFileUtils;
import org.evletro.upload.UploadFile;
import org.evletro.upload.UploadManager;
import org.caltetec.android.XMLRPCAborded;
import org.caltetec.android.XMLRPCException;
import org.caltetec.android.XMLRPCFault;

/**
 * All state lives in instance fields shared by the broadcast receiver, the view listeners and the
 * XML-RPC callbacks. onRetainNonConfigurationInstance hands back the whole instance, and initData
 * can copy session and navigation fields from such an instance instead of reading the launching
 * intent.
 */
public class LibraryActivity extends Activity {

	/********************************************************************************************************************************************************/
	/**
	 * 
	 * TAG.
	 * 
	 */
	/********************************************************************************************************************************************************/

	protected final String TAG = "LibraryActivity";

	/********************************************************************************************************************************************************/
	/**
	 * 
	 * Attributs de classe.
	 * 
	 */
	/********************************************************************************************************************************************************/

	private final int MENU_GROUP_MAIN					= 0;
	/**
	 * onContextItemSelected routes on these group ids, so the list/grid choices must stay in group
	 * 1 and every other main-menu item in group 0, or their clicks reach the wrong switch.
	 */
	private final int MENU_GROUP_MAIN_DISPLAY			= 1;
	private final int	MENU_HOME 						= 0;
	private final int	MENU_FILTER						= 1;
	private final int	MENU_ADD_ALBUM 					= 2;
	private final int	MENU_DISPLAY					= 5;
		/**
		 * These two ids serve both as submenu item ids and as the display-mode values stored under
		 * "albumlist_display", so changing them changes how a saved preference is read back;
		 * displayMode is compared against SUB_MENU_LIST throughout, and any other value is handled
		 * as grid.
		 */
		private final int	SUB_MENU_LIST						= 6;
		private final int	SUB_MENU_GRID						= 7;
	private final int	MENU_ADD_FOLDER					= 8;
	private final int	MENU_UPLOAD_MANAGER				= 9;
	private final int	MENU_PARAMETERS					= 10;
	private final int	MENU_MODIFY_FOLDER				= 11;
	private final int	MENU_DELETE_FOLDER				= 12;
	private final int MENU_CANCEL_UPLOAD   				= 14;
	private final int	MENU_DOWNLOAD_MANAGER			= 15;
	
	/**
	 * Ids passed to showDialog and matched in onCreateDialog and onPrepareDialog. NO_NETWORK and
	 * UNKNOWN_ERROR offer a retry driven by the action field, while the _FOLDER variants only
	 * offer OK.
	 */
	private final int	DIALOG_HOME						= 0;
	private final int	DIALOG_ALBUM_ADD				= 1;
	private final int	DIALOG_IMPORT					= 2;
	private final int	DIALOG_FOLDER_ADD				= 9;
	private final int	NO_NETWORK						= 10;
	private final int	UNKNOWN_ERROR					= 11;
	private final int	DIALOG_CONFIRM_IMPORT			= 13;
	private final int	DIALOG_MODIFY_FOLDER			= 14;
	private final int	DIALOG_DELETE_FOLDER			= 15;
	private final int	NO_NETWORK_FOLDER				= 16;
	private final int	UNKNOWN_ERROR_FOLDER			= 17;

	/**
	 * Request codes for started activities. onActivityResult ignores the request code and reacts
	 * only to the result code, so these only label the calls.
	 */
	private final int ACTIVITY_PICK_IMAGE 				= 2;
	private final int ACTIVITY_ALBUMVIEW 				= 3;
	private final int ACTIVITY_PARAMETERS 				= 6;
	
	/**
	 * Broadcast action names. The receiver handles intentAddAlbum and intentActionDeletePhoto, and
	 * the import dialogs send intentUploadDone once an upload target has been chosen.
	 */
	public static final String intentAddAlbum					= "addAlbum";
	public static final String intentActionDeletePhoto			= "DeletePhoto";
	public static final String intentUploadDone		   		= "library_activity_upload_done";

	/**
	 * Codes stored in action for the retry dialogs. GET_FOLDER is also passed to changeDisplayMode
	 * as a "redisplay and reload previews" request; it must stay different from SUB_MENU_LIST (6)
	 * and SUB_MENU_GRID (7) so it is never saved as a display mode. SPACE is sent as the request
	 * type when loading the root level.
	 */
	protected static final int GET_FIRST_PHOTO_GUEST					= 5;
	protected static final int LOAD_FIRST_IMAGE					= 1;
	protected static final int SPACE								= 0;
	protected static final int GET_FOLDER 						= 2;
	protected static final int ADD_ALBUM
	 = 3;
	protected static final int DELETE_ALBUM = 4;
	protected static final int GET_ALBUM_LIST = 6;

	/**
	 * Set to GET_FOLDER by the getFolderChildren failure handlers; the retry buttons read it to
	 * pick what to run again.
	 */
	protected int action;

	/**
	 * Always the adapter attached to albumView. Each rebuild replaces both together so that row
	 * lookups, updates and notifyDataSetChanged reach the visible widget.
	 */
	protected LibrarySuperAdapter currentAdapter;
	protected SharedPreferences displayPreference;
	protected ListView albumListView;
	protected AbsListView albumView;
	protected GridView albumGridView;
	protected LibraryFolderAdapter listAdapter;
	protected LibraryGridAdapter gridAdapter;

	/**
	 * Grid cell width in pixels, computed once in initView; the receiver and the add callbacks
	 * reuse it whenever they rebuild the grid adapter.
	 */
	protected int columnSize;

	protected	String 						apikey 						= "";
	protected String						sessionid 					= "";
	protected String						userName					= "";
	protected String 						spaceName					= "";
	/**
	 * Read from intent extras sent as strings and forwarded as strings to AlbumActivity when an
	 * album is opened.
	 */
	protected int							streamingVideo				= 0;
	protected int							uploadChoice				= 0;
	/**
	 * Array copy of the current level's rows. Positions in it are the same as in
	 * path.getInformation(), and the preview chains index into it, so it is reassigned each time
	 * rows are added, removed or reloaded.
	 */
	protected Object[]    					albumList;
	/**
	 * -1 until initializeDisplay reads the stored mode, which defaults to SUB_MENU_GRID.
	 */
	protected int 							displayMode					= -1;
	protected ArrayList<Map<String, Object>>  	albums;
	protected ProgressDialog dialog;
	protected ProgressDialog myDialog;
	/**
	 * cancel is set when the loading dialog is cancelled, and the getFolderChildren callback then
	 * drops its result and shows the previous level again. firstTime stays true until the first
	 * getFolderChildren result arrives, and a back-key cancel during that first load finishes the
	 * activity.
	 */
	protected Boolean 						cancel						= false;
	protected Boolean firstTime = true;
	protected Boolean keyBackPressed = false;

	/**
	 * Only the value 0 shows the add, rename and delete menu items and lets the addAlbum and
	 * addFolder callbacks apply their results; initData parses it from the intent, so it is
	 * non-null after onCreate.
	 */
	protected Integer 						sessionType					= null;
	protected int 							onlinestore 				= 0;
	/**
	 * True while the activity is picking an album as an upload target: tapping an album opens the
	 * confirmation dialog instead of AlbumActivity, and the menu shrinks to add-album and cancel.
	 */
	private boolean	               		selectModeUpload;
	protected ProgressDialog interaction;
	protected ArrayList<UploadFileObject>	filesToUpload;
	protected UploadFileObject					fileObjectToUpload;
	protected Map<String, Object> currentSelection;
	/**
	 * Read from the "session" extra. In the confirm dialog, 1 goes on to DIALOG_IMPORT for the
	 * single fileObjectToUpload, and 0 queues the whole filesToUpload list.
	 */
	protected int 							session;
	protected ImagesPreloader           	imagesPreloader;
	protected boolean						isBroadcastReceiverRegistered = false;
	/**
	 * The last position each preview chain requested. reloadPreview restarts from them; while
	 * either is null, a failing request does not start the reload thread.
	 */
	private Integer 						firstPhotoIndex				= null;
	private Integer 						numberOfFilesIndex			= null;
	/**
	 * volatile because reloadPreview reads and sets it on a background thread; a successful
	 * request in either chain clears it again.
	 */
	private volatile boolean 				reloadLaunched				= false;

	private RelativeLayout blueHeaderInfo;
	private RelativeLayout containsNoAlbum;
	private RelativeLayout containsNoAlbumInvited;
	private RelativeLayout containsNoAlbumManager;
	private RelativeLayout zeroLayout;
	private Button 						menuButton;
	private TextView					headerLabel;
	private RelativeLayout 				backButton;
	private ImageButton 				homeButton;
	/**
	 * Number of folder rows at the current level. New albums are inserted at this index, and it is
	 * recounted on every load and incremented when a folder is added.
	 */
	private int nbFolder;
	private MyPath path;
	/**
	 * Id and title of the folder being opened. The getFolderChildren callback pushes them onto
	 * path. next is null at the root, which is how several branches tell the root from a
	 * subfolder.
	 */
	private String next;
	/**
	 * Set after the first successful load; intentAddAlbum broadcasts that arrive before then are
	 * ignored.
	 */
	private boolean initialization = false;
	private String label;
	
	private Context context;
	 
	/**
	 * The breadcrumb row: pathScrollContener holds one two-child LinearLayout per level, and
	 * pathBackground and the home button are shown only below the root.
	 */
	protected LinearLayout pathScrollContener;
	protected HorizontalScrollView pathScrollView;
	protected LinearLayout pathBackground;

	/**
	 * Starts at 0, which is neither portrait nor landscape, so the first configuration change is
	 * always handled.
	 */
	protected int orientation;
	protected ImagesPreloader imgPre;
	protected ImagesPreloader gridPreloader;
	/**
	 * Once rows have been added or removed locally, a stored position may no longer match the
	 * adapter, so the callbacks look rows up by albumid through getPositionAlbum instead.
	 */
	protected boolean hasListChanged;
	/**
	 * Ids of albums removed through the "action_delete_album" broadcast; while hasListChanged is
	 * true, both preview chains skip these albums instead of requesting them.
	 */
	protected List<String> listAlbumsDeleted;
	
	/**
	 * Kept from createMainMenu so that MENU_DISPLAY can re-check the item for the current mode.
	 */
	private MenuItem itemGrid;
	private MenuItem itemList;
	
	/**
	 * Static image format passed to ImagesPreloader; changeDisplayMode sets it to "small", and
	 * that runs on every load before the first preview request.
	 */
	protected static String formatImg;

    
    /********************************************************************************************************************************************************/
	/**
	 * 
	 * Listener.
	 * 
	 */
	/********************************************************************************************************************************************************/
    
    /*******
	 * 
	 * 
	 *    BroadcastReceiver : <broadcastReceiver>
	 * 
	 * 
	 *******/    	
    
    protected BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
    	// Dispatches on the intent action. Most branches locate the affected row by albumid,
    	// rebuild or edit its map, and redraw only when the row is on screen or a list text filter
    	// is active.
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		Integer position = null, nbPhotos = null;
    		// A photo was added to an album: raise its count by one and refetch its first photo
    		// for the preview.
    		if(intent.getAction().equals("org.evletro.upload.UploadFile.addPhoto")) {
    			String albumid = intent.getStringExtra("albumid");
    			if(currentAdapter != null)
    				position = currentAdapter.getPositionAlbum(albumid);	
    			// getPositionAlbum returns a negative value when the album is not in the current
    			// level, so broadcasts for albums in other folders change nothing.
    			if(position != null && position >= 0) {
    				Map<String, Object> data = currentAdapter.getRowData(position);
    				if(data.get("numberOfPhotos") != null)
    					nbPhotos = (Integer)data.get("numberOfPhotos");
    				else
    					nbPhotos = 0;
    				// A missing count is treated as 0, so the first upload gives 1. Example: a
    				// stored count of 4 becomes 5 and the label "5 photos".
    				nbPhotos = nbPhotos + 1;
    				
    				String nbPhotosFormat;
    				// Both branches refresh the preview; they differ only in the singular label
    				// for exactly one photo. getFirstPhoto is wrapped because it indexes albumList
    				// by position.
    				if(nbPhotos == 1) {
    					nbPhotosFormat = "1 photo";
    					try {
    						getFirstPhoto(albumid, position);
    					}
    					catch(Exception e) {
    						e.printStackTrace();
    					}
    				} 
    				else {
    					nbPhotosFormat = Integer.toString(nbPhotos) + " photos";
    					try {
    						getFirstPhoto(albumid, position);
    					}
    					catch(Exception e) {
    						e.printStackTrace();
    					}
    				}
    				// The 15-argument createItem keeps the preview's file, fileid and rotation, so
    				// the row keeps its image while the refetch runs; nbPhotoGrid receives the
    				// count as a string for the grid cell.
    				Map<String, Object> newItem = createItem(data.get("title").toString(), data.get("albumid").toString(), nbPhotosFormat, (Integer)data.get("position"), nbPhotos, (Integer)data.get("allowupload"), (Integer)data.get("allowdownload"), (Integer)data.get("allowprintorder"), (Integer)data.get("public"), nbPhotos.toString(), data.get("orderby").toString(), (String)data.get("folderid"), (Uri)data.get("file"), (String)data.get("fileid"), (Integer)data.get("rotation"));
    				currentAdapter.updateItem(newItem, position);
    				int firstItemVisible = albumView.getFirstVisiblePosition();
    				int lastItemVisible = albumView.getLastVisiblePosition();
    				// Redraw only rows in the visible range; with a list text filter active,
    				// adapter positions no longer match screen positions, so any change triggers a
    				// redraw.
    				if((position >= firstItemVisible && position <= lastItemVisible) || 
    						(displayMode == SUB_MENU_LIST && albumView.getTextFilter() != null && albumView.getTextFilter().length() > 0)) {
    					currentAdapter.notifyDataSetChanged();
    				}
    			}
    		} 
    		else if(intent.getAction().equals(LibraryActivity.intentActionDeletePhoto)) {
    			String albumid = intent.getStringExtra("albumid");
    			if(currentAdapter != null)
    				position = currentAdapter.getPositionAlbum(albumid);
    			if(position != null && position >= 0) {
    				Map<String, Object> data = currentAdapter.getRowData(position);
    				if(data.get("numberOfPhotos") != null) {
    					if(position >= 0) {

    						Integer nbPhotosValue = (Integer)data.get("numberOfPhotos");
    						nbPhotos = nbPhotosValue - 1;
    						String nbPhotosFormat;
    						if(nbPhotos == 1)
    							nbPhotosFormat = "1 photo";
    						else
    							nbPhotosFormat = Integer.toString(nbPhotos) + " photos";
    						try {
    							getFirstPhoto(albumid, position);
    						}
    						catch(Exception e) {
    							e.printStackTrace();
    						}
    						Map<String, Object> newItem = createItem((String)data.get("title"), (String)data.get("albumid"), nbPhotosFormat, (Integer)data.get("position"), nbPhotos, (Integer)data.get("allowupload"), (Integer)data.get("allowdownload"), (Integer)data.get("allowprintorder"), (Integer)data.get("public"), nbPhotos.toString(), (String)data.get("orderby"), (String)data.get("folderid"), (Uri)data.get("file"), (String)data.get("fileid"), (Integer)data.get("rotation"));
    						currentAdapter.updateItem(newItem, position);
    						int firstItemVisible = albumView.getFirstVisiblePosition();
    						int lastItemVisible = albumView.getLastVisiblePosition();

    						if((position >= firstItemVisible && position <= lastItemVisible) || 
    								(displayMode == SUB_MENU_LIST && albumView.getTextFilter() != null && albumView.getTextFilter().length() > 0)) {
    							currentAdapter.notifyDataSetChanged();
    						}
    					}
    				}
    			}
    		} 
    		else if(intent.getAction().equals(LibraryActivity.intentAddAlbum)) {
    			if(initialization) {
    				hasListChanged = true;
    				String spaceName = intent.getStringExtra("spacename");
    				String userName = intent.getStringExtra("username");
    				if(LibraryActivity.this.spaceName.equals(spaceName) && LibraryActivity.this.userName.equals(userName)) {
    					String albumid = intent.getStringExtra("albumid");
    					String label = intent.getStringExtra("label");
    					Integer allowupload = intent.getIntExtra("allowupload", 0);
    					Integer allowdownload = intent.getIntExtra("allowdownload", 0);
    					Integer allowprintorder = intent.getIntExtra("allowprintorder", 0);

    					ArrayList<Map<String, Object>> list = currentAdapter.getMyData();	

    					Map<String, Object> items = createItem(label, albumid, new String("0 photo"), new Integer(0), new Integer(0), allowupload, allowdownload, allowprintorder, new Integer(0), new String("0"), new String("date"));

    					// The new album goes directly after the folder rows, and every row is then
    					// renumbered, because later rows shift by one and their "position" values
    					// would otherwise be stale.
    					list.add(nbFolder, items);
    					Integer i;
    					for(i = 0; i < list.size(); i++)
    						list.get(i).put("position", i);

    					currentAdapter.notifyDataSetChanged();
    					// The header shows the space name and the row count, so it is refreshed
    					// after each insertion or removal.
    					headerLabel.setText(getString(R.string.lbl_album_of)+" "+spaceName+" ("+Integer.toString(list.size())+")");
    				}
    			}
    		} 
    		else if(intent.getAction().equals("emptyCache")) {
    			if(currentAdapter != null)
    				currentAdapter.notifyDataSetChanged();
    		} else if(intent.getAction().equals("evletro_account_deleted")) {
    				LibraryActivity.this.setResult(1);
    				finish();
    		} else if(intent.getAction().equals("action_update_album")) {
    				int allowPublic = intent.getIntExtra("public", 0);
    				String albumTitle = intent.getStringExtra("title");
    				String albumId = intent.getStringExtra("albumid");
    				position = currentAdapter.getPositionAlbum(albumId);
    				if(position >= 0) {
	    				ArrayList<Map<String, Object>> data = currentAdapter.getMyData();
	    				Map<String, Object> itemData = currentAdapter.getRowData(position);
	    				itemData.put("title", albumTitle);
	    				itemData.put("public", allowPublic);
    				
	    				// Saved before the adapter swap, so the list can scroll back to where it
	    				// was once the filter has run.
	    				final int firstItemVisible = albumView.getFirstVisiblePosition();
	    				if(displayMode == SUB_MENU_LIST) {
	    					listAdapter = new LibraryFolderAdapter(LibraryActivity.this.context, data, R.layout.album_adapter, new String[] {"title"}, new int[] {R.id.AlbumTitle}, new LibraryAdapterCallback() {
	    						public void onURLError(Map<String, Object> item, int position) throws Exception {
	    							preloadAfterError(item, position, "firstPhotoResultFolder");
	    						}
	    					});

	    					// The current text filter is applied to the new adapter first, and the
	    					// adapter is set and scrolled only in the filter's completion
	    					// callback, so the list never shows the rows unfiltered.
	    					listAdapter.getFilter().filter(albumListView.getTextFilter(), new Filter.FilterListener() {
	    						public void onFilterComplete(int count) {
	    							albumListView.setAdapter(listAdapter);
	    							albumListView.setSelection(firstItemVisible);
	    						}
	    					});

	    					albumView = albumListView;
	    					currentAdapter = listAdapter;
	    				} 
	    				else {
	    					gridAdapter = new LibraryGridAdapter(LibraryActivity.this.context, data, R.layout.grid_folder_adapter, new String[] {"title"}, new int[] {R.id.AlbumTitle}, columnSize, columnSize, new LibraryAdapterCallback() {
	    						public void onURLError(Map<String, Object> item, int position) throws Exception {
	    							preloadAfterError(item, position, "firstPhotoResultFolder");
	    						}
	    					});

	    					albumView = albumGridView;
	    					currentAdapter = gridAdapter;
	    				}

	    				// In grid mode this call is what attaches the new adapter; in list mode
	    				// the filter callback above sets it as well.
	    				setAlbumViewAdapter(currentAdapter);
    				}
    		} else if(intent.getAction().equals(LoaderActivity.intentLaunchFromFriend) || intent.getAction().equals("unlink_device") || intent.getAction().equals("launch_from_upload")) {
    				finish();
    			} else if(intent.getAction().equals("action_delete_album")) {
    				String id;
    				ArrayList<Map<String, Object>> data;
    				if(displayMode == SUB_MENU_LIST)
    					albumView.clearTextFilter();
    				id = intent.getStringExtra("albumid");

    				position = currentAdapter.getPositionAlbum(id);
    				hasListChanged = true;
    				// Recording the id makes both preview chains skip this album if they reach it
    				// later.
    				listAlbumsDeleted.add(id);
    				currentAdapter.deletePositionAlbum(id);
    				data = currentAdapter.getMyData();
    				Integer i;
    				for(i = 0; i < data.size(); i++)
    					data.get(i).put("position", i);

    				final int firstItemVisible = albumView.getFirstVisiblePosition();
            		final int lastItemVisible = albumView.getLastVisiblePosition();
            		if((position >= firstItemVisible && position <= lastItemVisible) || 
            				(displayMode == SUB_MENU_LIST && albumView.getTextFilter() != null && albumView.getTextFilter().length() > 0)) {
            			currentAdapter.notifyDataSetChanged();
            		}

    				albumList = (Object[])currentAdapter.getMyData().toArray();			
    				headerLabel.setText(getString(R.string.lbl_album_of)+" "+spaceName+" ("+Integer.toString(data.size())+")");

    				// Both path counters mark how far the preview chains got; lowering them by one
    				// for the removed row keeps loadPreviousFolderChildren from resuming one row
    				// too far.
    				path.setNbPhotos(path.getNbPhotos() - 1);
    				path.setNumber(path.getNumber() - 1);
    				// With the last row gone, the empty-library placeholder takes the view's
    				// place.
    				if(albumList.length == 0)
    					showNoAlbum();
    			}
    	}
    };
    
    /*******
	 * 
	 * 
	 *    OnClickListener : <scrollViewListener>
	 * 
	 * 
	 *******/    	
   
  View.OnClickListener scrollViewListener = new View.OnClickListener() {
        // Breadcrumb tap: find the index of the tapped TextView and, if it is before the current
        // depth, cut the breadcrumb back and show that level from path's cache. Example: at
        // position 3 with three crumbs, tapping index 1 removes 2 views, sets the position to 1,
        // and highlights the crumb at index 0.
        public void onClick(final View view) {
        	List<TextView> textView = (List<TextView>) path.textView.clone();
        	int i = 0;
			for(TextView title : textView) {
        	  	// The last crumb is at index position-1, so tapping it matches no index below the
        	  	// position and does nothing.
        	  	if((view == title) && (i < path.getPosition())) {
        	  		int k = pathScrollContener.getChildCount() - i;
        	  		pathScrollContener.removeViews(i, k);
        	  		path.setPosition(i);
        	  		next = path.getFolderId();
        	  		label = title.getText().toString();
        	  		ViewGroup viewGroup = (ViewGroup) pathScrollContener.getChildAt(path.getPosition()-1);
        	  		TextView textNew = (TextView) viewGroup.getChildAt(0);
        	  		textNew.setTextColor(Color.parseColor("#4EA4DD"));
        	  		ImageView arrowNew = (ImageView) viewGroup.getChildAt(1);
        	  		arrowNew.setVisibility(View.VISIBLE);
        	  		// Redisplays the level held in path's cache without a network call; the text
        	  		// filter is then cleared and the keyboard hidden so the new rows show
        	  		// unfiltered.
        	  		loadPreviousFolderChildren();
        	  		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(albumListView.getApplicationWindowToken(), 0);
					albumListView.clearTextFilter();
        	  	}
        	  	i++;
        	}
       }
    };
    
    /*******
	 * 
	 * 
	 *    OnClickListener : <homeListener>
	 * 
	 * 
	 *******/    	

  	View.OnClickListener homeListener = new View.OnClickListener() {
        // Home button: drop every crumb, reset path to the root, and redisplay the cached root
        // level.
        public void onClick(View view) {
        	if(view == homeButton) {
        		homeButton.setVisibility(View.GONE);
        		pathScrollContener.setVisibility(View.GONE);
        		pathBackground.setVisibility(View.GONE);
        		pathScrollContener.removeAllViews();
        		path.setPosition(0);
        		loadPreviousFolderChildren();
        		if(displayMode == SUB_MENU_LIST) {
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(albumView.getApplicationWindowToken(), 0);
					albumView.clearTextFilter();
        		}
        	}
        }
    };
    
    /*******
	 * 
	 * 
	 *    OnItemClickListener : <albumListViewListener>
	 * 
	 * 
	 *******/   
    
	AdapterView.OnItemClickListener albumListViewListener = new AdapterView.OnItemClickListener() {
		// Row tap. Albums open AlbumActivity, or in select mode become currentSelection and open
		// the import confirmation; folders start a getFolderChildren request for that folder.
		@SuppressWarnings("unchecked")
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Map<String, Object> item = (Map<String, Object>)parent.getItemAtPosition(position);

			if(item.get("type").equals("album")) {
				if(selectModeUpload) {
					currentSelection = item;
					showDialog(DIALOG_CONFIRM_IMPORT);
				} 
				else {
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(albumListView.getApplicationWindowToken(), 0);
					
					Intent intent = new Intent(LibraryActivity.this, AlbumActivity.class);
					Bundle b = new Bundle();
					// Title, albumid and orderby must be present or only a toast is shown. Numeric
					// session values go out as strings, the form initData in this class reads them
					// back in.
					if(item.get("title") != null && item.get("albumid") != null && item.get("orderby") != null) {
						b.putString("albumName", item.get("title").toString());
						b.putString("albumid", item.get("albumid").toString());
						b.putString("orderby", item.get("orderby").toString());
						b.putInt("allowupload", ((Integer)item.get("allowupload")));
						b.putInt("allowdownload", ((Integer)item.get("allowdownload")));
						b.putInt("allowprintorder", ((Integer)item.get("allowprintorder")));
						b.putInt("public", (Integer)item.get("public"));
						intent.putExtra("apikey", apikey);
						intent.putExtra("sessionType", String.valueOf(sessionType));
						intent.putExtra("sessionid", sessionid);
						intent.putExtra("spaceName", spaceName);
						intent.putExtra("userName", userName);
						intent.putExtra("streamingVideo", String.valueOf(streamingVideo));
						intent.putExtra("onlinestore", String.valueOf(onlinestore));
						intent.putExtras(b);
						startActivityForResult(intent, ACTIVITY_ALBUMVIEW);
					}
					else
						Toast.makeText(context, getString(R.string.alt_unknown_error), Toast.LENGTH_LONG).show();
				}
			} 
			else {
				// next and label must be set before the request, because its callback pushes them
				// onto path and the breadcrumb.
				next = item.get("folderid").toString();
				label = item.get("title").toString();
				getFolderChildren(next, label);
			}
		}
	};

	/*******
	 * 
	 * initView : Initialise la vue @layout/album_list_view.
	 * 
	 *******/    

    private void initView() {
		// getApplicationContext is kept in context and used later for adapters, toasts and network
		// checks.
		context = getApplicationContext();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		// Android requires window features to be requested before setContentView, so this call has
		// to stay above the layout selection.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Config.tab picks the tablet layout; both layouts must provide every id looked up below.
		if(Config.tab(displayMetrics, getApplicationContext())){
			setContentView(R.layout.album_list_view_tablet);
		} else {
			setContentView(R.layout.album_list_view);
		}
		
		pathBackground = (LinearLayout) findViewById(R.id.pathBackgroundLayout);
		pathBackground.setVisibility(View.GONE);
		pathScrollView = (HorizontalScrollView) findViewById(R.id.pathScrollView);
		pathScrollContener = (LinearLayout) findViewById(R.id.pathScrollContener);
		blueHeaderInfo = (RelativeLayout) findViewById(R.id.subHeaderInfoOrange);
		containsNoAlbumManager = (RelativeLayout) findViewById(R.id.containsNoAlbum);
		containsNoAlbumInvited = (RelativeLayout) findViewById(R.id.containsNoAlbumInvited);
		zeroLayout = (RelativeLayout) findViewById(R.id.zeroAlbumLayout);
		albumListView = (ListView)findViewById(R.id.albumListView);
		albumGridView = (GridView)findViewById(R.id.albumGridView);
		backButton = (RelativeLayout)findViewById(R.id.BackButton);
		menuButton = (Button)findViewById(R.id.MenuButton);
		headerLabel = (TextView)findViewById(R.id.HeaderLabel);
		homeButton = (ImageButton)findViewById(R.id.homeButton);
		// Index 1 of getColumnSize's result is the cell width with no padding; it is computed
		// before the adapters are built.
		columnSize = getColumnSize(0)[1];
		// Private preferences file holding only the stored list/grid choice.
		displayPreference = getSharedPreferences("AlbumView_display", 0);
		
		// Must run after displayPreference is assigned, because it reads the stored mode from it.
		initializeDisplay();
    }
    
	/*******
	 * 
	 * initData : Initialise les données.
	 * 
	 *******/    
    
	private void initData(LibraryActivity activity) {
		// Copies the session and navigation state from another instance when one is given;
		// otherwise it reads the launch intent and starts a fresh path at the root.
		if(activity != null) {
    		apikey = activity.apikey;
    		sessionid = activity.sessionid;
    		spaceName = activity.spaceName;
    		userName = activity.userName;
    		sessionType = activity.sessionType;
    		streamingVideo = activity.streamingVideo;
    		onlinestore = activity.onlinestore;
    		selectModeUpload = activity.selectModeUpload;
    		albums = activity.albums;
    		albumList = activity.albumList;
    		nbFolder = activity.nbFolder;
    		path = activity.path;
    		next = activity.next;
    		hasListChanged = activity.hasListChanged;
    		listAlbumsDeleted = activity.listAlbumsDeleted;
       	}
    	else {
	       // The sessionType and streamingVideo extras must be decimal strings; Integer.parseInt
	       // throws on null or non-numeric text. The onlinestore extra is optional and leaves 0
	       // when absent.
	       apikey = getIntent().getStringExtra("apikey");
	       sessionid = getIntent().getStringExtra("sessionid");
	       spaceName = getIntent().getStringExtra("spaceName");
	       userName = getIntent().getStringExtra("userName");
	       sessionType = Integer.parseInt(getIntent().getStringExtra("sessionType"));
	       streamingVideo = Integer.parseInt(getIntent().getStringExtra("streamingVideo"));
	       if(getIntent().getStringExtra("onlinestore") != null)
	    	   onlinestore = Integer.parseInt(getIntent().getStringExtra("onlinestore"));
	    	
	       selectModeUpload = getIntent().getBooleanExtra("selectMode", false);
	       
	       path = new MyPath();
	       
	       hasListChanged = false;
	       listAlbumsDeleted = new ArrayList<String>(); 
    	}
    	
    	// In select mode path is told about it only for sessionType 1, and the header info banner
    	// is shown for every session type.
    	if(selectModeUpload) {
    		if(sessionType == 1)
    			path.setUploadMode(true);
    		
    		blueHeaderInfo.setVisibility(View.VISIBLE);
    		session = getIntent().getIntExtra("session", 0);
    		Bundle bundle2 = getIntent().getExtras();
    		if(bundle2 != null)
    			fileObjectToUpload = new UploadFileObject((HashMap<String, Object>)(bundle2.getSerializable("fileMapToUpload"))); 
    		filesToUpload = getIntent().getParcelableArrayListExtra("filesToUpload");
    		// With neither a single file nor a list supplied there is nothing to upload, so select
    		// mode is turned off again.
    		if(fileObjectToUpload == null && filesToUpload == null) {
    			path.setUploadMode(false);
    			selectModeUpload = false;
        		blueHeaderInfo.setVisibility(View.GONE);
    		}
    	}
    	
    	headerLabel.setText(getString(R.string.lbl_album_of)+" "+spaceName);
    	homeButton.setVisibility(View.GONE);
		// Chooses which empty-library placeholder showNoAlbum and hideNoAlbum toggle: one layout
		// for session type 0, the other for every other type.
		if(sessionType == 0)
			containsNoAlbum = containsNoAlbumManager;
		else
			containsNoAlbum = containsNoAlbumInvited;
		
		// With no rows yet, load the root; with rows already copied from another instance, rebuild
		// the breadcrumb and redisplay them.
		if(albums == null)
			getFolderChildren(null, null);
		else {
			refreshPath();
			changeDisplayMode(GET_FOLDER);
		}
	}
	
	/*******
	 * 
	 * initReceiver : Initialise les BroadcastReceiver.
	 * 
	 *******/   
	
	private void initReceiver() {
		// All ten actions go to the one receiver, whose onReceive tells them apart by action
		// string.
		IntentFilter intentFilter = new IntentFilter("org.evletro.upload.UploadFile.addPhoto");
		registerReceiver(broadcastReceiver, intentFilter);

		intentFilter = new IntentFilter(LibraryActivity.intentActionDeletePhoto);
		registerReceiver(broadcastReceiver, intentFilter);

		intentFilter = new IntentFilter("emptyCache");
		registerReceiver(broadcastReceiver, intentFilter);
		
		intentFilter = new IntentFilter("evletro_account_deleted");
		registerReceiver(broadcastReceiver, intentFilter);

		intentFilter = new IntentFilter(LoaderActivity.intentLaunchFromFriend);
		registerReceiver(broadcastReceiver, intentFilter);
		
		intentFilter = new IntentFilter("unlink_device");
		registerReceiver(broadcastReceiver, intentFilter);
		
		intentFilter = new IntentFilter("action_update_album");
		registerReceiver(broadcastReceiver, intentFilter);
		
		intentFilter = new IntentFilter("action_delete_album");
		registerReceiver(broadcastReceiver, intentFilter);
		
		intentFilter = new IntentFilter("launch_from_upload");
		registerReceiver(broadcastReceiver, intentFilter);

		intentFilter = new IntentFilter(LibraryActivity.intentAddAlbum);
		registerReceiver(broadcastReceiver, intentFilter);

		// onDestroy unregisters the receiver only when this flag is set, which is how it avoids
		// unregistering a receiver that was never registered.
		isBroadcastReceiverRegistered = true;
	}

	/*******
	 * 
	 * initEvents : Initialise les evenements.
	 * 
	 *******/   
	
	private void initEvents(boolean first) {
		// Both album views are registered for context menus, but onCreateContextMenu adds items
		// only for menuButton.
		registerForContextMenu(albumListView);
		registerForContextMenu(albumGridView);
		
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});

		// The menu button opens its own context menu, so it must also be registered below.
		menuButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				openContextMenu(view);
			}
		});
		registerForContextMenu(menuButton);
		
		homeButton.setOnClickListener(homeListener);

		initEvents();
	}
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A null Config.SESSION_ID means the session is gone: the user sees a toast and the
		// activity closes with result 2.
		super.onCreate(savedInstanceState);
		// Order matters: initData writes to views that initView looks up, and the receiver is
		// registered last, once the data and adapters its handlers use exist.
		if(Config.SESSION_ID != null) {
			Config.init(getApplicationContext());
			initView();
			initData(null);
			initEvents(true);
			initReceiver();
		}
		else {
			Toaster(getString(R.string.err_app_killed));
			deconnect();
		}
	}
    
    /*******
	 * 
	 * addPhoto : Ajoute une photo dans la file d'upload.
	 * @param uri : Uri de la photo.
	 * @param albumid : albumid auquel on ajoute la photo.
	 * @param albumName : nom de l'album auquel on ajoute la photo.
	 * @param legend : legende de la photo.
	 *******/   
    
    private void addPhoto(Uri uri, String albumid, String albumName, String legend) {
    	// Queues one file by Uri with group id -1, then starts the UploadFile service to process
    	// the queue.
    	new UploadFileUtils(this).addFileToUploadList(uri, sessionid, sessionType, albumid, albumName, legend, -1);
    	
    	Intent upload = new Intent(this, UploadFile.class);
		upload.putExtra("errorAllOnFreeSpaceReach", true);
		startService(upload); 
    }
    
	/*******
	 * 
	 * addPhoto : Ajoute une photo dans la file d'upload.
	 * @param fileObject : UploadFileObject de la photo.
	 * @param albumid : albumid auquel on ajoute la photo.
	 * @param albumName : nom de l'album auquel on ajoute la photo.
	 * @param legend : legende de la photo.
	 *******/   
    
    private void addPhoto(UploadFileObject fileObject, String albumid, String albumName, String legend) {
    	// Fills the album, session and caption fields into the caller's UploadFileObject itself
    	// before queuing it.
    	UploadFileUtils utils = new UploadFileUtils(this);
    	fileObject.set_sessionid(sessionid);
    	fileObject.set_sessionType(sessionType);
    	fileObject.set_albumid(albumid);
    	fileObject.set_albumName(albumName);
    	fileObject.set_legend(legend);
    	fileObject.set_groupid(-1);
    	utils.addFileToUploadList(fileObject);
    	
    	Intent upload = new Intent(this, UploadFile.class);
		upload.putExtra("errorAllOnFreeSpaceReach", true);
		startService(upload); 
    }

	/*******
	 * 
	 * addListPhoto : Ajoute une liste de photos dans la file d'upload.
	 * @param list : ArrayList<UploadFileObject> de la liste de photo.
	 * @param albumid : albumid auquel on ajoute la photo.
	 * @param albumName : nom de l'album auquel on ajoute la photo.
	 *******/   

    private void addListPhoto(ArrayList<UploadFileObject> list, String albumid, String albumName) {
    	// Queues the whole list for one album in a single call, then starts the upload service.
    	new UploadFileUtils(this).addFilesToUploadList(list, sessionid, sessionType, albumid, albumName, -1);
    	
    	Intent upload = new Intent(this, UploadFile.class);
		upload.putExtra("errorAllOnFreeSpaceReach", true);
		startService(upload); 
    }
    
    /*******
	 * 
	 * addAlbum : Appel WebService pour ajouter un album.
	 * @param label : label de l'album à ajouter.
	 *******/  
    
    private void addAlbum(final String label) {
    	// Creates an album under the current folder. On success, and only for session type 0, it
    	// inserts the new row after the folders, renumbers, rebuilds the adapter and scrolls to
    	// the new row. Every outcome except an abort closes the interaction progress dialog.
    	XMLRPCMethod method = new XMLRPCMethod("evletro.user.addAlbum", new XMLRPCMethodCallback() {
    		public void callFinished(Object result) {
    			// For other session types the result is left unapplied, and only the progress
    			// dialog is closed.
    			if(sessionType == 0) {
    				hasListChanged = true;
    				@SuppressWarnings("unchecked")
					Map<String, Object> map = (Map<String, Object>)result;
    						
    				hideNoAlbum();

    				ArrayList<Map<String, Object>> data = currentAdapter.getMyData();

    				// The position given here is nbFolder and the count is null, so the row shows
    				// no photo count until a later count request or a broadcast fills it in.
    				Map<String, Object> items = createItem(label, map.get("albumid").toString(), new String("0 photo"), Integer.valueOf(nbFolder), null, (Integer)map.get("allowupload"), (Integer)map.get("allowdownload"), (Integer)map.get("allowprintorder"), new Integer(0), new String("0"), map.get("orderby").toString());

    				data.add(nbFolder, items);

    				Integer i;
    				// Only rows from the insertion point onward move, so renumbering starts at
    				// nbFolder. Example: with 2 folders and 3 albums, the new album takes index 2
    				// and the albums become 3, 4 and 5.
    				for(i = nbFolder; i < data.size(); i++)
    					data.get(i).put("position", i);

    				if(displayMode == SUB_MENU_LIST) {
    					albumView.clearTextFilter();

    					listAdapter = new LibraryFolderAdapter(context, data, R.layout.album_adapter, new String[] {"title"}, new int[] {R.id.AlbumTitle}, new LibraryAdapterCallback() {
    						public void onURLError(Map<String, Object> item, int position) throws Exception {
    							preloadAfterError(item, position, "firstPhotoResultFolder");
    						}
    					});

    					currentAdapter = listAdapter;
    					albumView = albumListView;
    				} 
    				else {
    					gridAdapter = new LibraryGridAdapter(context, data, R.layout.grid_folder_adapter, new String[] {"title"}, new int[] {R.id.AlbumTitle}, columnSize, columnSize, new LibraryAdapterCallback() {
    						public void onURLError(Map<String, Object> item, int position) throws Exception {
    							preloadAfterError(item, position, "firstPhotoResultFolder");
    						}
    					});

    					currentAdapter = gridAdapter;
    					albumView = albumGridView;
    				}

    				setAlbumViewAdapter(currentAdapter);
    				// Scrolls to the inserted row, which sits at index nbFolder.
    				albumView.setSelection(nbFolder);
    				albumList = (Object[])currentAdapter.getMyData().toArray();

    				// Both preview counters move up by one so that resuming
    				// loadPreviousFolderChildren accounts for the inserted row.
    				path.setNbPhotos(path.getNbPhotos() + 1);
    				path.setNumber(path.getNumber() + 1);
    				headerLabel.setText(getString(R.string.lbl_album_of)+" "+spaceName+" ("+Integer.toString(data.size())+")");
    			}
    			// The progress dialog was opened by the add-album OK button before this call.
    			if(interaction != null) 
    				interaction.cancel();
    		}

			public void callXMLRPCAborded(XMLRPCAborded fault) {
				
			}

    		// Fault codes map to messages: 402 or 404 give the photo-loading error; 202, 203, 205
    		// or 206 give the unavailable message; any other code below 202 gives the internal
    		// error; the rest give the unknown error. Example: 201 is internal, 204 is unknown.
    		public void callXMLRPCFault(XMLRPCFault fault) {
    			if(interaction != null) 
    				interaction.cancel();
    			Toast.makeText(getApplicationContext(),
    					fault.getFaultCode() == 402 || fault.getFaultCode() == 404 ? getString(R.string.err_photo_loading) :
    						fault.getFaultCode() == 202 || fault.getFaultCode() == 203 || fault.getFaultCode() == 205 || 
    						fault.getFaultCode() == 206 ? getString(R.string.txt_evletro_unavailable) : fault.getFaultCode() < 202 ? getString(R.string.err_internal_evletro) : getString(R.string.alt_unknown_error), Toast.LENGTH_LONG).show();
    		}

    		// Transport failures show the network message when Config.internet reports no
    		// connection, and the generic error otherwise.
    		public void callXMLRPCException(XMLRPCException fault) {
    			final Context context = getApplicationContext();
    			if(interaction != null) 
    				interaction.cancel();
    			Toast.makeText(context, !Config.internet(context) ? getString(R.string.err_network) : getString(R.string.alt_unknown_error), Toast.LENGTH_LONG).show();
    		}
    	});

    	// The key and session id come from Config here rather than from the fields. At the root
    	// path has no folder id, so "folderid" is left out and the album is created at the top
    	// level.
    	final String apikey = Config.APIKEY;
    	final String sessionid = Config.SESSION_ID;
    	Map<String, Object> params = new HashMap<String, Object>();
    	params.put("apikey", apikey);
    	params.put("sessionid", sessionid);
    	// path.getFolderId() reflects the currently shown level, so the album lands in whatever
    	// folder is open when OK is pressed.
    	String folderid = path.getFolderId();
    	if(folderid != null)
    		params.put("folderid", folderid);
    	params.put("label", label);

    	method.call(new Object[]{params});
    }
    
    /*******
	 * 
	 * addFolder : Appel WebService pour ajouter un dossier.
	 * @param label : label du dossier à ajouter.
	 *******/  

    private void addFolder(final String label) {
    	// Creates a subfolder. The server's reply gives the insertion position, the row is
    	// inserted there and every row is renumbered, nbFolder grows by one, and the view returns
    	// to the top.
    	XMLRPCMethod method = new XMLRPCMethod("evletro.user.addFolder", new XMLRPCMethodCallback() {
    		public void callFinished(Object result) {
    			if(sessionType == 0) {
    				hasListChanged = true;
    				@SuppressWarnings("unchecked")
					Map<String, Object> map = (Map<String, Object>)result;

    				hideNoAlbum();

    				ArrayList<Map<String, Object>> data = currentAdapter.getMyData();

    				// The reply's "position" value is converted through its string form, so it may
    				// come back as any numeric type.
    				Integer position = new Integer(map.get("position").toString());
    				Map<String, Object> items = createFolder(position, map.get("label").toString(), map.get("folderid").toString(), "folder");

    				data.add(position.intValue(), items);

    				Integer i;
    				for(i = 0; i < data.size(); i++)
    					data.get(i).put("position", i);

    				// Keeps the folder count in step so the next album insertion lands after the
    				// new folder.
    				nbFolder++;

    				if(displayMode == SUB_MENU_LIST) {
    					albumView.clearTextFilter();

    					listAdapter = new LibraryFolderAdapter(context, data, R.layout.album_adapter, new String[] {"title"}, new int[] {R.id.AlbumTitle}, new LibraryAdapterCallback() {
    						public void onURLError(Map<String, Object> item, int position) throws Exception {
    							preloadAfterError(item, position, "firstPhotoResultFolder");
    						}
    					});

    					currentAdapter = listAdapter;
    					albumView = albumListView;
    				} 
    				else {
    					gridAdapter = new LibraryGridAdapter(context, data, R.layout.grid_folder_adapter, new String[] {"title"}, new int[] {R.id.AlbumTitle}, columnSize, columnSize, new LibraryAdapterCallback() {
    						public void onURLError(Map<String, Object> item, int position) throws Exception {
    							preloadAfterError(item, position, "firstPhotoResultFolder");
    						}
    					});

    					currentAdapter = gridAdapter;
    					albumView = albumGridView;
    				}

    				setAlbumViewAdapter(currentAdapter);
    				// Scrolls to the top rather than to the new folder.
    				albumView.setSelection(0);
    				albumList = (Object[])currentAdapter.getMyData().toArray();

    				path.setNbPhotos(path.getNbPhotos() + 1);
    				path.setNumber(path.getNumber() + 1);

    				headerLabel.setText(getString(R.string.lbl_album_of)+" "+spaceName+" ("+Integer.toString(data.size())+")");
    			}
    			if(interaction != null) 
    				interaction.cancel();
    		}

			public void callXMLRPCAborded(XMLRPCAborded fault) {
			
			}

    		public void callXMLRPCFault(XMLRPCFault fault) {
    			if(interaction != null) 
    				interaction.cancel();
    			Toast.makeText(getApplicationContext(),
    					fault.getFaultCode() == 402 || fault.getFaultCode() == 404 ? getString(R.string.err_photo_loading) :
    						fault.getFaultCode() == 202 || fault.getFaultCode() == 203 || fault.getFaultCode() == 205 || 
    						fault.getFaultCode() == 206 ? getString(R.string.txt_evletro_unavailable) : fault.getFaultCode() < 202 ? getString(R.string.err_internal_evletro) : getString(R.string.alt_unknown_error), Toast.LENGTH_LONG).show();
    		}

    		public void callXMLRPCException(XMLRPCException fault) {
    			final Context context = getApplicationContext();
    			if(interaction != null) 
    				interaction.cancel();
    			Toast.makeText(context, !Config.internet(context) ? getString(R.string.err_network) : getString(R.string.alt_unknown_error), Toast.LENGTH_LONG).show();
    		}
    	});

    	final String apikey = Config.APIKEY;
    	final String sessionid = Config.SESSION_ID;
    	Map<String, Object> params = new HashMap<String, Object>();
    	params.put("apikey", apikey);
    	params.put("sessionid", sessionid);
    	String folderid = path.getFolderId();
    	// The parent is sent as "parentfolderid" here, unlike addAlbum's "folderid"; at the root
    	// the key is left out.
    	if(folderid != null)
    		params.put("parentfolderid", folderid);
    	params.put("label", label);

    	method.call(new Object[]{params});
    }
    
    /*******
	 * 
	 * deleteFolder : Appel WebService pour supprimer un dossier.
	 * @param folderid : id du dossier à supprimer.
	 *******/  

    private void deleteFolder(final String folderid) {
    	// Deletes the folder currently shown. On success it steps back one level the same way the
    	// back key does, then refetches the parent's children, because path's cached rows still
    	// include the deleted folder.
    	XMLRPCMethod method = new XMLRPCMethod("evletro.user.folder.delete", new XMLRPCMethodCallback() {
    		public void callFinished(Object result) {
                if(interaction != null)
                    interaction.cancel();
                
                // Deeper than one level: drop the last crumb and highlight the new last one; at
                // depth one: clear the breadcrumb and go back to the root.
                if(path.getPosition() > 1) {
	                pathScrollContener.removeViews(pathScrollContener.getChildCount()-1, 1);
	                path.previous();
	                ViewGroup viewGroup = (ViewGroup) pathScrollContener.getChildAt(path.getPosition()-1);
	                TextView lastTextView = (TextView) viewGroup.getChildAt(0);
	                lastTextView.setTextColor(Color.parseColor("#4EA4DD"));
	                ImageView lastArrowView = (ImageView) viewGroup.getChildAt(1);
	                lastArrowView.setVisibility(View.VISIBLE);
	                next = path.getFolderId();
	                label = lastTextView.getText().toString();
	                loadPreviousFolderChildren();
                } else {
                	homeButton.setVisibility(View.GONE);
                	pathScrollContener.setVisibility(View.GONE);
                	pathBackground.setVisibility(View.GONE);
                	pathScrollContener.removeAllViews();
                	path.setPosition(0);
                	loadPreviousFolderChildren();
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(albumListView.getApplicationWindowToken(), 0);
					albumListView.clearTextFilter();
                }
                // At the root next must be null so that later retries and the menu treat this
                // level as the root.
                if(path.getPosition() == 0)
                	next = null;
                // Replaces the cached rows just shown with fresh ones from the server.
                getFolderChildrenAfterDelete(path.getFolderId());
    		}

			public void callXMLRPCAborded(XMLRPCAborded fault) {
			
			}

    		public void callXMLRPCFault(XMLRPCFault fault) {
    			if(interaction != null) 
    				interaction.cancel();
    			Toast.makeText(getApplicationContext(),
    					fault.getFaultCode() == 402 || fault.getFaultCode() == 404 ? getString(R.string.err_photo_loading) :
    						fault.getFaultCode() == 202 || fault.getFaultCode() == 203 || fault.getFaultCode() == 205 || 
    						fault.getFaultCode() == 206 ? getString(R.string.txt_evletro_unavailable) : fault.getFaultCode() < 202 ? getString(R.string.err_internal_evletro) : getString(R.string.alt_unknown_error), Toast.LENGTH_LONG).show();
    		}

    		public void callXMLRPCException(XMLRPCException fault) {
    			final Context context = getApplicationContext();
    			if(interaction != null) 
    				interaction.cancel();
    			Toast.makeText(context, !Config.internet(context) ? getString(R.string.err_network) : getString(R.string.alt_unknown_error), Toast.LENGTH_LONG).show();
    		}
    	});

    	// Unlike addAlbum and addFolder, this call sends the key and session id held in the
    	// fields.
    	Map<String, Object> params = new HashMap<String, Object>();
    	params.put("apikey", apikey);
    	params.put("sessionid", sessionid);
    	params.put("folderid", folderid);

    	method.call(new Object[]{params});
    }

    /*******
	 * 
	 * reloadPreview : Recharge les previews des albums après une coupure.
	 * @param index1 : index de la premiere photo
	 * @param index2 : index du nombre de fichiers
	 * @param folderid : id du dossier à recharger les previews.
	 *******/  

    private void reloadPreview(Integer index1, Integer index2, String folderid) {
    	// Runs on a background thread started by a failing preview request. The synchronized
    	// test-and-set lets only one caller in until a later success clears reloadLaunched. The
    	// thread checks the connection every 5 seconds, gives up if the activity is finishing, and
    	// once online posts both chain restarts to the UI thread.
    	boolean launch;
    	// Reading and setting the flag inside one lock means two failures arriving together cannot
    	// both start polling.
    	synchronized(this) {
    		launch = !reloadLaunched;
    		reloadLaunched = true;
    	}
    	if(launch) {
    		// Thread.sleep runs on this worker thread, never on the UI thread.
    		while(true) {
    			if(isFinishing())
    				return;
    			if(!Config.internet(context)) {
    				try {
    					Thread.currentThread();
						Thread.sleep(5000);
	    			} catch (InterruptedException e) {
						e.printStackTrace();
					}
    			}
    			else {
    				break;
    			}
    		}

    		final Integer photoIndex = index1;
    		final Integer nbIndex = index2;
    		final String finalFolderId = folderid;
    		// Both restarts run on the UI thread, the thread the other chain steps run on when
    		// they call path, the adapters and albumList.
    		runOnUiThread(new Runnable() {
    			public void run() {
    				// Clearing both indexes means any failure that comes before the restarted
    				// chains set them again returns early instead of starting another reload
    				// thread.
    				firstPhotoIndex = null;
    				numberOfFilesIndex = null;
    				if(finalFolderId == path.getFolderId()) {
    					getFirstPhoto(photoIndex.intValue(), finalFolderId);
    				}
    			}
    		});
    		runOnUiThread(new Runnable() {
    			public void run() {
    				if(finalFolderId == path.getFolderId()) {
    					setNumberOfFiles(nbIndex, finalFolderId);
    				}
    			}
    		});
    	}
    }

    /*******
	 * 
	 * getFirstPhoto : Recupere la premiere photo pour une preview.
	 * @param albumid : id de l'album
	 * @param position : position de l'album dans la liste.
	 *******/  

    private void getFirstPhoto(final String albumid, final int position) {
    	// Refreshes the preview of one album, as the broadcast receiver asks. The folder id is
    	// captured at call time and stored in the preload item, so firstPhotoResultFolder drops
    	// the image if the user has moved to another folder meanwhile. An empty file list rebuilds
    	// the row without its preview keys.
    	final String folderId = path.getFolderId();
    	XMLRPCMethod method = new XMLRPCMethod("evletro.user.album.getFilesList", new XMLRPCMethodCallback() {
    		public void callFinished(Object result) {
    			Object[] list = (Object[])result;
    			if(list.length > 0) {
    				@SuppressWarnings("unchecked")
					Map<String, Object> map = (Map<String, Object>)list[0];
    				map.put("position", position);
    				map.put("folderid", folderId);
    				map.put("callbackName", "firstPhotoResultFolder");
    				ArrayList<Object> listCallback = new ArrayList<Object>();
    				listCallback.add(map);
    				preloadImages(listCallback);
    			} 
    			else {
    				int realPosition;
    				// Once rows have been added or removed, the stored position may be stale, so
    				// the row is looked up again by albumid.
    				if(hasListChanged)
    					realPosition = currentAdapter.getPositionAlbum(albumid);
    				else
    					realPosition = position;
    				if(realPosition >= 0) {
    					Map<String, Object> previousItem = currentAdapter.getRowData(realPosition);

    					Map<String, Object> newItem = createItem((String)previousItem.get("title"), (String)previousItem.get("albumid"), (String)previousItem.get("nbPhotos"), (Integer)previousItem.get("position"), (Integer)previousItem.get("numberOfPhotos"), (Integer)previousItem.get("allowupload"), (Integer)previousItem.get("allowdownload"), (Integer)previousItem.get("allowprintorder"), (Integer)previousItem.get("public"), (String)previousItem.get("nbPhotoGrid"), (String)previousItem.get("orderby"));

    					currentAdapter.updateItem(newItem, realPosition);
    					int firstItemVisible = albumView.getFirstVisiblePosition();
    					int lastItemVisible = albumView.getLastVisiblePosition();
    					if((realPosition >= firstItemVisible && realPosition <= lastItemVisible) || 
    							(displayMode == SUB_MENU_LIST && albumView.getTextFilter() != null && albumView.getTextFilter().length() > 0))
    						currentAdapter.notifyDataSetChanged();
    				}
    			}
    		}

			public void callXMLRPCAborded(XMLRPCAborded fault) {
				
			}

    		public void callXMLRPCFault(XMLRPCFault fault) {
    			
    		}

			public void callXMLRPCException(XMLRPCException fault) {
				
			}
    	});

    	// The album's sort order is sent only when albumList at that position really holds this
    	// album; otherwise orderby stays empty and is left out.
    	@SuppressWarnings("unchecked")
		Map<String, Object> map = (Map<String, Object>)albumList[position];

    	String id = map.get("albumid").toString();
    	String orderby = "";

    	// This check guards against albumList having shifted since position was computed.
    	if(id.equals(albumid))
    		orderby = map.get("orderby").toString();

    	Map<String, Object> params = new HashMap<String, Object>();
    	params.put("apikey", apikey);
    	params.put("sessionid", sessionid);
    	params.put("albumid", albumid);
    	if(orderby != null && !orderby.equals(""))
    		params.put("orderby", orderby);
    	// Only the first file is needed for the preview, so the list request is capped at one
    	// result.
    	params.put("maxresult", 1);

    	method.call(new Object[]{params});
    }

    /*******
	 * 
	 * getFirstPhoto : Recupere la premiere photo de chaque album à partir d'une position.
	 * @param position : position de depart dans la liste.
	 * @param finalFolderId : id du dossier en cours.
	 *******/  

    private void getFirstPhoto(final int position, final String finalFolderId) {
    	// Preview chain: handles one row, then moves on to position+1 from its callback, stopping
    	// when position reaches albumList.length. Folder rows and deleted albums are skipped at
    	// once without a request. Example with rows folder, album, album: 0 is skipped, 1 is
    	// requested, its reply records 1 and asks for 2, whose reply records 2 and asks for 3,
    	// which ends the chain.
    	if(albumList.length > position) {
    		firstPhotoIndex = position;
    		XMLRPCMethod method = new XMLRPCMethod("evletro.user.album.getFilesList", new XMLRPCMethodCallback() {
    			public void callFinished(Object result) {
    				// Any successful reply means the connection works, so the next failure may
    				// start a reload thread again.
    				reloadLaunched = false;
    				if(finalFolderId == path.getFolderId()) {
    					Object[] list = (Object[])result;
    					if(list.length > 0) {
    						@SuppressWarnings("unchecked")
							Map<String, Object> map = (Map<String, Object>)list[0];
    						map.put("position", position);
    						map.put("folderid", finalFolderId);
    						map.put("callbackName", "firstPhotoResultFolder");
    						ArrayList<Object> listCallback = new ArrayList<Object>();
    						listCallback.add(map);
    						preloadImages(listCallback);
    					}
    				}
    				// The chain continues only while the activity lives and path still reports the
    				// folder the chain started in; path.setNbPhotos records the progress
    				// loadPreviousFolderChildren resumes from.
    				if(!isFinishing()) {
    					if(finalFolderId == path.getFolderId()) {
    						path.setNbPhotos(position);
    						getFirstPhoto(position+1, finalFolderId);
    					}
    				}
    			}

    			// A fault while online skips this album and goes on; a fault while offline hands
    			// control to reloadPreview, which later restarts from the saved indexes.
    			public void callXMLRPCFault(XMLRPCFault fault) {
    				if(Config.internet(context)) {
    					if(!isFinishing())
    						if(finalFolderId == path.getFolderId()) {
    							path.setNbPhotos(position);
    							getFirstPhoto(position+1, finalFolderId);
    						}
    				}
    				else {
    					// Both indexes must be known for a restart, so the thread only starts once
    					// setNumberOfFiles has also run at least once.
    					if(numberOfFilesIndex == null || firstPhotoIndex == null)
    						return;
    					Thread reloadImages = new Thread() {
    						public void run() {
    							reloadPreview(firstPhotoIndex, numberOfFilesIndex, finalFolderId);
    						}
    					};
    					reloadImages.start();
    				}
    			}

    			public void callXMLRPCException(XMLRPCException fault) {
    				if(Config.internet(context)) {
    					if(!isFinishing())
    						if(finalFolderId == path.getFolderId()) {
    							path.setNbPhotos(position);
    							getFirstPhoto(position+1, finalFolderId);
    						}
    				}
    				else {
    					if(numberOfFilesIndex == null || firstPhotoIndex == null)
    						return;
    					Thread reloadImages = new Thread() {
    						public void run() {
    							reloadPreview(firstPhotoIndex, numberOfFilesIndex, finalFolderId);
    						}
    					};
    					reloadImages.start();
    				}
    			}

				public void callXMLRPCAborded(XMLRPCAborded fault) {
					
				}
    		});

    		// Row types and ids are read from path's cached rows, which share positions with
    		// albumList.
    		@SuppressWarnings("unchecked")
			Map<String, Object> map = (Map<String, Object>)path.getInformation().get(position);
    		String albumid = "", orderby = "";
    		if(map.get("type").equals("album")) {
    			albumid = map.get("albumid").toString();
    			orderby = map.get("orderby").toString();
    		}

    		boolean toExecute;
    		// Deleted albums are skipped only after a local change, since listAlbumsDeleted fills
    		// only then.
    		if(hasListChanged && listAlbumsDeleted.contains(albumid))
    			toExecute = false;
    		else 
    			toExecute = true;

    		if(toExecute && map.get("type").equals("album")) {
    			if(finalFolderId == path.getFolderId()) {
    				Map<String, Object> params = new HashMap<String, Object>();
    				params.put("apikey", apikey);
    				params.put("sessionid", sessionid);
    				params.put("albumid", albumid);
    				if(orderby != null && !orderby.equals(""))
    					params.put("orderby", orderby);
    				params.put("maxresult", 1);
    				if(finalFolderId == path.getFolderId()) {
    					method.call(new Object[]{params});
    				}
    			}
    		} 
    		else {
    			// Skipped rows still advance the recorded progress before the chain moves on.
    			if(finalFolderId == path.getFolderId())
    				path.setNbPhotos(position);
    			if(finalFolderId == path.getFolderId())
    				getFirstPhoto(position+1, finalFolderId);
    		}
    	}
    }

    /*******
	 * 
	 * createItem : Cree un Map pour l'adapter
	 *******/  

    private Map<String, Object> createItem(String name, String albumid, String nbPhotos, Integer position, Integer numberOfPhotos, Integer allowUpload, Integer allowDownload, Integer allowPrintOrder, Integer publicAlbum, String photosPeview, String orderby) {
    	HashMap<String, Object> item;
    	item = new HashMap<String, Object>();
    	item.put("title", name);
    	item.put("albumid", albumid);
    	item.put("nbPhotos", nbPhotos);
    	item.put("position", position);
    	item.put("numberOfPhotos", numberOfPhotos);
    	item.put("allowupload", allowUpload);
    	item.put("allowdownload", allowDownload);
    	item.put("allowprintorder", allowPrintOrder);
    	item.put("public", publicAlbum);
    	item.put("type", "album");
    	item.put("nbPhotoGrid", photosPeview);
    	item.put("orderby", orderby);
    	return item;
    }

    /**
     * Adds the parent folder id under "folderid".
     */
    private Map<String, Object> createItem(String name, String albumid, String nbPhotos, Integer position, Integer numberOfPhotos, Integer allowUpload, Integer allowDownload, Integer allowPrintOrder, Integer publicAlbum, String photosPeview, String orderby, String folderid) {
    	Map<String, Object> item = createItem(name, albumid, nbPhotos, position, numberOfPhotos, allowUpload, allowDownload, allowPrintOrder, publicAlbum, photosPeview, orderby);
    	item.put("folderid", folderid);
    	return item;
    }

    /**
     * Adds the preview image Uri under "file".
     */
    private Map<String, Object> createItem(String name, String albumid, String nbPhotos, Integer position, Integer numberOfPhotos, Integer allowUpload, Integer allowDownload, Integer allowPrintOrder, Integer publicAlbum, String photosPeview, String orderby, String folderid, Uri file) {
    	Map<String, Object> item = createItem(name, albumid, nbPhotos, position, numberOfPhotos, allowUpload, allowDownload, allowPrintOrder, publicAlbum, photosPeview, orderby, folderid);
    	item.put("file", file);
    	return item;
    }

    /**
     * Full form with fileid and rotation. Callers that rebuild a row through a shorter overload
     * drop the keys only the longer forms add, so the row loses its preview.
     */
    private Map<String, Object> createItem(String name, String albumid, String nbPhotos, Integer position, Integer numberOfPhotos, Integer allowUpload, Integer allowDownload, Integer allowPrintOrder, Integer publicAlbum, String photosPeview, String orderby, String folderid, Uri file, String fileid, Integer rotation) {
    	Map<String, Object> item = createItem(name, albumid, nbPhotos, position, numberOfPhotos, allowUpload, allowDownload, allowPrintOrder, publicAlbum, photosPeview, orderby, folderid, file);
    	item.put("fileid", fileid);
    	item.put("rotation", rotation);
    	return item;
    }

    /**
     * Folder rows carry only title, position, folderid and the given type; every call shown passes
     * "folder".
     */
    private Map<String, Object> createFolder(Integer position, String name, String folderid, String type) {
    	HashMap<String, Object> item;
    	item = new HashMap<String, Object>();
    	item.put("title", name);
    	item.put("position", position);
    	item.put("folderid", folderid);
    	item.put("type", type);
    	return item;
    }

    /*******
	 * 
	 * showNoAlbum : Affiche la vue indiquant qu'il n'y a aucun album.
	 * 
	 *******/ 
    
    private void showNoAlbum() {
    	// For session type 0 the placeholder opens the add-album dialog when tapped. The dialog is
    	// built straight from onCreateDialog and is not managed, so onPrepareDialog does not run
    	// for it.
    	containsNoAlbum.setVisibility(View.VISIBLE);
    	if(sessionType==0)
	    	zeroLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onCreateDialog(DIALOG_ALBUM_ADD).show();
				}
			});
    	containsNoAlbum.setVisibility(View.VISIBLE);
    }

    /*******
	 * 
	 * hideNoAlbum : Cache la vue indiquant qu'il n'y a aucun album.
	 * 
	 *******/ 
    
    private void hideNoAlbum() {
        // Hides whichever placeholder initData chose for the session type.
        containsNoAlbum.setVisibility(View.GONE);
    }
    
    /*******
	 * 
	 * getFolderChildrenAfterDelete : Appel WebService pour lister les dossier et albums d'un dossier après la suppression d'un élément.
	 * @param folderid : id du dossier à charger.
	 *******/ 
    
    private void getFolderChildrenAfterDelete(final String folderid) {
		// Reloads a folder after a delete. Rows are built as in getFolderChildren, but nothing is
		// pushed onto the breadcrumb and a cancelled dialog is not checked; the counters are
		// reset, path's cached rows are replaced, and changeDisplayMode(GET_FOLDER) restarts the
		// preview chains.
		XMLRPCMethod method = new XMLRPCMethod("evletro.user.getFolderChildren", new XMLRPCMethodCallback() {
    		public void callFinished(Object result) {    			
    			albumList = (Object[])result;
    			albums = new ArrayList<Map<String, Object>>();
    			Integer i = 0;
    			nbFolder = 0;
    			// The loop advances only on "folder" or "album" rows, the two types this method
    			// handles; for either, the stored position equals the row's index in albums.
    			while(i < albumList.length) {
    				@SuppressWarnings("unchecked") Map<String, Object> map = (Map<String, Object>)albumList[i];
    				if(map.get("type").equals("folder")) {
    					Map<String, Object> item = createFolder(i, map.get("label").toString(), map.get("folderid").toString(), "folder");
    					albums.add(item);
    					i++;
    					nbFolder++;
    				} 
    				else if(map.get("type").equals("album")) {
    					int order = i;
    					Map<String, Object> item;
    					Integer allowUpload = (Integer)map.get("allowupload");
    					Integer allowDownload = (Integer)map.get("allowdownload");
    					Integer allowPrintOrder = (Integer)map.get("allowprintorder");
    					Integer allowPublic = (Integer)map.get("public");
    					// When the server gives a parentid it is stored as the row's "folderid".
    					if(map.get("parentid") != null)
    						item = createItem(map.get("label").toString(), map.get("albumid").toString(), "", order, null, allowUpload, allowDownload, allowPrintOrder, allowPublic, "", map.get("orderby").toString(), map.get("parentid").toString());
    					else
    						item = createItem(map.get("label").toString(), map.get("albumid").toString(), "", order, null, allowUpload, allowDownload, allowPrintOrder, allowPublic, "", map.get("orderby").toString());

    					item.put("position", albums.size());
    					albums.add(item);
    					i++;
    				}
    			}

    			// New rows mean no previews are loaded yet, so both progress counters start again
    			// at 0.
    			path.setNbPhotos(0);
    			path.setNumber(0);
    			path.setInformation(albums);
    			changeDisplayMode(GET_FOLDER);
    			headerLabel.setText(getString(R.string.lbl_album_of)+" "+spaceName+" ("+Integer.toString(albums.size())+")");

    			// dialog is assigned before the request is made, so it is set by the time this
    			// runs.
    			dialog.cancel();
    		}

			public void callXMLRPCAborded(XMLRPCAborded fault) {
				
			}

    		public void callXMLRPCFault(XMLRPCFault fault) {
    			if(dialog != null)
    				dialog.cancel();
    			String message = "";
    			if(!Config.internet(context)) {
    				message = getString(R.string.err_network);
    			}
    			else {
    				message = getString(R.string.alt_unknown_error);
    			}
    			Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    		}

			public void callXMLRPCException(XMLRPCException fault) {
				if(dialog != null)
                    dialog.cancel();
    			String message = "";
    			if(!Config.internet(context)) {
    				message = getString(R.string.err_network);
    			}
    			else {
    				message = getString(R.string.alt_unknown_error);
    			}
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
			}
    	});

    	// The type parameter is sessionType at every level, including the root.
    	Object[] list;
    	Map<String, Object> params = new HashMap<String, Object>();
    	// Without a folder id the request lists the top level.
    	if(folderid != null) {
    		params.put("apikey",apikey);
    		params.put("sessionid",sessionid);
    		params.put("type",sessionType);
    		params.put("folderid", folderid);
    	}
    	else {
    		params.put("apikey",apikey);
    		params.put("sessionid",sessionid);
    		params.put("type",sessionType);
    	}
    	list = new Object[]{params};
    	
    	dialog = createCancelProgressDialog(getString(R.string.alt_load_album), getString(R.string.lbl_wait));
    	dialog.show();
    	
    	method.call(list);
    }
    /*******
	 * 
	 * getFolderChildren : Appel WebService pour lister les dossier et albums d'un dossier.
	 * @param folderid : id du dossier à charger.
	 * @param label : nom du dossier à charger.
	 *******/ 

    private void getFolderChildren(final String folderid, final String label) {
		// Loads a folder's children, or the root when folderid is null. On success and when not
		// cancelled, it pushes the opened folder onto path and the breadcrumb, caches the rows,
		// handles an empty level, and redisplays through changeDisplayMode(GET_FOLDER). If the
		// user cancelled meanwhile, the previous cached level is shown instead.
		XMLRPCMethod method = new XMLRPCMethod("evletro.user.getFolderChildren", new XMLRPCMethodCallback() {
    		@SuppressWarnings("unchecked")
			public void callFinished(Object result) {
    			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    			imm.hideSoftInputFromWindow(albumListView.getApplicationWindowToken(), 0);

    			albumList = (Object[])result;
    			albums = new ArrayList<Map<String, Object>>();
    			Integer i = 0;
    			nbFolder = 0;
    			while(i < albumList.length) {
    				Map<String, Object> map = (Map<String, Object>)albumList[i];
    				if(map.get("type").equals("folder")) {
    					Map<String, Object> item = createFolder(i, map.get("label").toString(), map.get("folderid").toString(), "folder");
    					albums.add(item);
    					i++;
    					nbFolder++;
    				} 
    				else if(map.get("type").equals("album")) {
    					int order = i;
    					Map<String, Object> item;
    					Integer allowUpload = (Integer)map.get("allowupload");
    					Integer allowDownload = (Integer)map.get("allowdownload");
    					Integer allowPrintOrder = (Integer)map.get("allowprintorder");
    					Integer allowPublic = (Integer)map.get("public");
    					if(map.get("parentid") != null)
    						item = createItem(map.get("label").toString(), map.get("albumid").toString(), "", order, null, allowUpload, allowDownload, allowPrintOrder, allowPublic, "", map.get("orderby").toString(), map.get("parentid").toString());
    					else
    						item = createItem(map.get("label").toString(), map.get("albumid").toString(), "", order, null, allowUpload, allowDownload, allowPrintOrder, allowPublic, "", map.get("orderby").toString());

    					item.put("position", albums.size());
    					albums.add(item);
    					i++;
    				}
    			}
    			// cancel is set by the loading dialog's back key or Cancel button while the
    			// request was running.
    			if(!cancel) {
    				// next is non-null only when a folder was opened. The first crumb also reveals
    				// the home button; any earlier last crumb loses its highlight and arrow before
    				// the new crumb is added with them.
    				if(next != null) {
    					if(path.getPosition() == 0) {
    						homeButton.setVisibility(View.VISIBLE);
    						pathBackground.setVisibility(View.VISIBLE);
    					}
    					if(path.getPosition() > 0) {
    						ViewGroup viewGroup = (ViewGroup) pathScrollContener.getChildAt(pathScrollContener.getChildCount()-1);
    	    				TextView lastTextView = (TextView) viewGroup.getChildAt(0);
    	    				lastTextView.setTextColor(Color.WHITE);
    	    				ImageView lastArrowView = (ImageView) viewGroup.getChildAt(1);
    	    				lastArrowView.setVisibility(View.INVISIBLE);
    					}
    					// path.next must run before addTextToPath, because createPathItem
    					// registers the new TextView with path as well.
    					path.next(next, label);
        				addTextToPath(label);
    				}
    				path.setInformation(albums);
    				path.setNbPhotos(0);
    				path.setNumber(0);

    				// Session type 0 shows the placeholder for an empty level. In select mode an
    				// empty level is useless as an upload target: at the root the activity closes,
    				// one level down it returns to the root, and deeper it steps back one level.
    				if(sessionType == 0) {
    					if(albumList.length == 0)
    						showNoAlbum();
    					else
    						hideNoAlbum();
    				}
    				else if(selectModeUpload && path.getInformation().size() == 0) {
						// path.next has already run, so these positions count the level just
						// opened.
						if(path.getPosition() == 0) {
							Toast.makeText(context, getString(R.string.alt_no_album_to_upload), Toast.LENGTH_LONG).show();
							finish();
						}
						else if(path.getPosition() == 1) {
							Toast.makeText(context, getString(R.string.alt_no_album_to_upload_folder), Toast.LENGTH_LONG).show();
							homeButton.setVisibility(View.GONE);
	                    	pathScrollContener.setVisibility(View.GONE);
	                    	pathBackground.setVisibility(View.GONE);
	                    	pathScrollContener.removeAllViews();
	                    	path.setPosition(0);
	                    	loadPreviousFolderChildren();
						}
						else if(path.getPosition() > 1) {
							Toast.makeText(context, getString(R.string.alt_no_album_to_upload_folder), Toast.LENGTH_LONG).show();
							pathScrollContener.removeViews(pathScrollContener.getChildCount()-1, 1);
			                path.previous();
			                ViewGroup viewGroup = (ViewGroup) pathScrollContener.getChildAt(path.getPosition()-1);
			                TextView lastTextView = (TextView) viewGroup.getChildAt(0);
			                lastTextView.setTextColor(Color.parseColor("#4EA4DD"));
			                ImageView lastArrowView = (ImageView) viewGroup.getChildAt(1);
			                lastArrowView.setVisibility(View.VISIBLE);
			                loadPreviousFolderChildren();
						}
    				}
    				else {
    					if(albumList.length == 0)
    						showNoAlbum();
    					else
    						hideNoAlbum();
    				}

    				// Select mode renumbers every cached row so positions start at 0 in order.
    				if(selectModeUpload) {
    					for(int index = 0; index < path.getInformation().size(); index++) {
    						path.getInformation().get(index).put("position", index);	
    					}
    				}
    				// albumList is taken from path's rows after any renumbering, so the preview
    				// chains index the same rows the adapter shows.
    				albumList = path.getInformation().toArray();

    				changeDisplayMode(GET_FOLDER);

    				// The header text is set first and the row count appended, e.g. the label,
    				// space name and " (12)".
    				TextView headLabel = (TextView)findViewById(R.id.HeaderLabel);
    				headLabel.setText(getString(R.string.lbl_album_of)+" "+spaceName);
    				headLabel.setText((String)headLabel.getText() + " ("+Integer.toString(path.getInformation().size())+")");

    				if(dialog != null) {
    					dialog.cancel();
    				}
    				initialization = true;
    			}
    	    		
    	    	// Shows the level that was visible before the cancelled request and resets the
    	    	// flag for the next load.
    	    	if(cancel) {
    	    		loadPreviousFolderChildren();
    	    		cancel = false;
    	    	}
    	    	// Any completed reply ends the first-load period, so a later back-key cancel no
    	    	// longer closes the activity.
    	    	firstTime = false;
    		}

    		public void callXMLRPCAborded(XMLRPCAborded fault) {
    			
    		}

    		// Records GET_FOLDER so that the retry button calls getFolderChildren(next, label)
    		// again; inside a folder only the OK-only dialogs are used, so a retry is offered only
    		// at the root.
    		public void callXMLRPCFault(XMLRPCFault fault) {
    			if(dialog!=null)
                    dialog.cancel();
    			action = GET_FOLDER;
    			if(!Config.internet(context)) {
    				if(next != null)
    					showDialog(NO_NETWORK_FOLDER);
    				else
    					showDialog(NO_NETWORK);
    			} 
    			else {
    				if(next != null)
    					showDialog(UNKNOWN_ERROR_FOLDER);
    				else
    					showDialog(UNKNOWN_ERROR);
    			}
    		}

			public void callXMLRPCException(XMLRPCException fault) {
				if(dialog!=null)
                    dialog.cancel();
    			action = GET_FOLDER;
    			if(!Config.internet(context)) {
    				if(next != null)
    					showDialog(NO_NETWORK_FOLDER);
    				else
    					showDialog(NO_NETWORK);
    			} 
    			else {
    				if(next != null)
    					showDialog(UNKNOWN_ERROR_FOLDER);
    				else
    					showDialog(UNKNOWN_ERROR);
    			}
			}
    	});

    	Object[] list;
    	Map<String, Object> params = new HashMap<String, Object>();
    	// The root request sends SPACE as its type and the folder request sends sessionType with
    	// the folder id; only the dialog title differs otherwise. createCancelProgressDialog
    	// resets cancel to false before each request.
    	if(folderid == null) {
    		params.put("apikey",apikey);
    		params.put("sessionid",sessionid);
    		params.put("type",SPACE);
    		list = new Object[]{params};
    		
    		// The dialog is shown before the call, so its cancel handlers can mark the request as
    		// abandoned.
    		dialog = createCancelProgressDialog(getString(R.string.alt_load_library), getString(R.string.lbl_wait));
    		dialog.show();
    		
    		method.call(list);
    	}
    	else {
    		params.put("apikey",apikey);
    		params.put("sessionid",sessionid);
    		params.put("type",sessionType);
    		params.put("folderid", folderid);
    		list = new Object[]{params};
    		
    		dialog = createCancelProgressDialog(getString(R.string.alt_load_folder), getString(R.string.lbl_wait));
    		dialog.show();
    		
    		method.call(list);
    	}
    }
    
    /*******
	 * 
	 * setNumberOfFiles : Auxilliaire de loading().
	 * @param nb : position de l'album dans la liste.
	 * @param folderId : id du dossier en cours.
	 *******/ 
    
    private void setNumberOfFiles(final Integer nb, final String folderId) {
    	// Count chain, built like the first-photo chain: one getNumberOfFiles request per album
    	// row, then position+1 from the callback, stopping at albumList.length. Folder rows and
    	// deleted albums are skipped at once.
    	if(albumList.length > nb) {
    		numberOfFilesIndex = nb;
    		final Integer position = nb;
    		XMLRPCMethod method = new XMLRPCMethod("evletro.user.album.getNumberOfFiles", new XMLRPCMethodCallback() {
    			public void callFinished(Object result) {
    				String currentFolderId = path.getFolderId();
    				// Compares folder ids safely when either is null, which is the case at the
    				// root; replies for another folder are dropped and end the chain.
    				if((folderId == null && currentFolderId == null) || (folderId != null && currentFolderId != null && folderId.equals(currentFolderId))) {
    					reloadLaunched = false;
    					@SuppressWarnings("unchecked")
						Map<String, Object> map = (Map<String, Object>)result;
    					Integer nbFiles = (Integer)map.get("nbfiles");
    					String gridPhotos;
    					String nbFormat;
    					// Labels: 0 gives "0 photo", 1 gives "1 photo", 7 gives "7 photos"; the
    					// grid cell shows just the number.
    					if(nbFiles <= 1) {
    						gridPhotos = nbFiles.toString();
    						nbFormat = nbFiles.toString()+" photo";
    					} 
    					else {
    						gridPhotos = nbFiles.toString();
    						nbFormat = nbFiles.toString()+" photos";
    					}
    					@SuppressWarnings("unchecked")
    					Map<String, Object> p = (Map<String, Object>)albumList[position];

    					// Once rows have been added or removed, the adapter row is found by
    					// albumid instead of by stored position.
    					int realPosition;
    					if(hasListChanged)
    						realPosition = currentAdapter.getPositionAlbum(p.get("albumid").toString());
    					else
    						realPosition = position;
    					if(realPosition >= 0) {
    						Map<String, Object> oldMap = currentAdapter.getRowData(realPosition); 
    						Map<String, Object> newMap = createItem((String)oldMap.get("title"), (String)oldMap.get("albumid"), nbFormat, (Integer)oldMap.get("position"), nbFiles, (Integer)oldMap.get("allowupload"), (Integer)oldMap.get("allowdownload"), (Integer)oldMap.get("allowprintorder"), (Integer)oldMap.get("public"), gridPhotos, (String)oldMap.get("orderby"), (String)oldMap.get("folderid"), (Uri)oldMap.get("file"), (String)oldMap.get("fileid"), (Integer)oldMap.get("rotation"));
    						
    						// The count is also written into albumList and into path's cached row,
    						// so a later rebuild from path keeps the grid count.
    						if(folderId == path.getFolderId()) {
    							albumList[position] = newMap;
    							@SuppressWarnings("unchecked")
								Map<String, Object> pathMap = (Map<String, Object>)path.getInformation().get(position);
    							pathMap.put("nbPhotoGrid", newMap.get("nbPhotoGrid"));
    							
    							currentAdapter.updateItem(newMap, realPosition);
    							int firstItemVisible = albumView.getFirstVisiblePosition();
    							int lastItemVisible = albumView.getLastVisiblePosition();

    							if((realPosition >= firstItemVisible && realPosition <= lastItemVisible))
    								currentAdapter.notifyDataSetChanged();
    						}
    					}
    					// path.setNumber records progress for loadPreviousFolderChildren before
    					// moving to the next row.
    					if(!isFinishing() && folderId == path.getFolderId()) {
    						path.setNumber(position + 1);
    						setNumberOfFiles(position + 1, folderId);
    					}
    				}
    			}

    			// Failure handling matches getFirstPhoto: skip the album while online, start the
    			// reload thread while offline.
    			public void callXMLRPCFault(XMLRPCFault fault) {
    				if(Config.internet(context)) {
    					if(!isFinishing()) {
    						if(folderId == path.getFolderId()) {
    							path.setNumber(position + 1);
    							setNumberOfFiles(position + 1, folderId);
    						}
    					}
    				}
    				else {
    					if(numberOfFilesIndex == null || firstPhotoIndex == null)
    						return;
    					Thread reloadImages = new Thread() {
    						public void run() {
    							reloadPreview(firstPhotoIndex, numberOfFilesIndex, folderId);
    						}
    					};
    					reloadImages.start();
    				}
    			}

    			public void callXMLRPCException(XMLRPCException fault) {
    				if(Config.internet(context)) {
    					if(!isFinishing()) {
    						if(folderId == path.getFolderId()) {
    							path.setNumber(position + 1);
    							setNumberOfFiles(position + 1, folderId);
    						}
    					}
    				}
    				else {
    					if(numberOfFilesIndex == null || firstPhotoIndex == null)
    						return;
    					Thread reloadImages = new Thread() {
    						public void run() {
    							reloadPreview(firstPhotoIndex, numberOfFilesIndex, folderId);
    						}
    					};
    					reloadImages.start();
    				}
    			}

				public void callXMLRPCAborded(XMLRPCAborded fault) {
					
				}
    		});

    		@SuppressWarnings("unchecked")
			Map<String, Object> map = (Map<String, Object>)albumList[position];
    		String albumid = "";
    		if(map.get("type").equals("album"))
    			albumid = map.get("albumid").toString();

    		// Deleted albums are skipped only after a local change, since listAlbumsDeleted fills
    		// only then.
    		boolean toExecute;
    		if(hasListChanged && listAlbumsDeleted.contains(albumid))
    			toExecute = false;
    		else 
    			toExecute = true;

    		if(toExecute && map.get("type").equals("album")) {
    			Map<String, Object> params = new HashMap<String, Object>();
    			params.put("apikey", apikey);
    			params.put("sessionid", sessionid);
    			params.put("albumid", albumid);
    			method.call(new Object[]{params});
    		} 
    		else {
    			// A skipped row moves on to the next position and then records its progress.
    			if(folderId == path.getFolderId())
    				setNumberOfFiles(position + 1, folderId);
    			path.setNumber(position + 1);
    		}
    	}
    }
    
    /*******
	 * 
	 * updateFolder : Appel WebService pour modifier le nom d'un dossier.
	 * @param folderid : id du dossier à modifier.
	 * @param myLabel : nouveau nom du dossier.
	 *******/ 
    
    private void updateFolder(final String folderid, final String myLabel) {
    	// Renames the folder currently shown. On success it searches the parent level's cached
    	// rows for the matching folderid, updates that row's title and the breadcrumb text at
    	// index path.getPosition(), and sets label so the rename dialog starts from the new name.
    	XMLRPCMethod method = new XMLRPCMethod("evletro.user.folder.update", new XMLRPCMethodCallback() {
    		@SuppressWarnings("unchecked")
			public void callFinished(Object result) {
    			// path.getInformation(path.getPosition() - 1) is the parent level, the one that
    			// lists the renamed folder as a row.
    			for(int i = 0; i < path.getInformation(path.getPosition() - 1).size(); i++) {
    				Map<String, Object> map = (Map<String, Object>)path.getInformation(path.getPosition() - 1).get(i);
    				String currentFolderId = map.get("folderid").toString();
    				if(currentFolderId.equals(folderid)) {
    					// The loop stops at the first matching row.
    					path.getTextViews().get(path.getPosition()).setText(myLabel);
    					((Map<String, Object>)path.getInformation(path.getPosition() - 1).get(i)).put("title", myLabel);
    					label = myLabel;
    					break;
    				}
    			}
    		}

			public void callXMLRPCAborded(XMLRPCAborded fault) {
				
			}

    		public void callXMLRPCFault(XMLRPCFault fault) {
    			Toast.makeText(getApplicationContext(),
    					fault.getFaultCode() == 402 || fault.getFaultCode() == 404 ? getString(R.string.err_photo_loading) :
    						fault.getFaultCode() == 202 || fault.getFaultCode() == 203 || fault.getFaultCode() == 205 || 
    						fault.getFaultCode() == 206 ? getString(R.string.txt_evletro_unavailable) : fault.getFaultCode() < 202 ? getString(R.string.err_internal_evletro) : getString(R.string.alt_unknown_error), Toast.LENGTH_LONG).show();
    		}

    		public void callXMLRPCException(XMLRPCException fault) {
    			final Context context = getApplicationContext();
    			Toast.makeText(context, !Config.internet(context) ? getString(R.string.err_network) : getString(R.string.alt_unknown_error), Toast.LENGTH_LONG).show();
			}
    	});
    	Map<String, Object> params = new HashMap<String,Object>();
    	params.put("apikey", apikey);
    	params.put("sessionid", sessionid);
    	params.put("folderid", folderid);
    	params.put("label", myLabel);

    	method.call(new Object[]{params});
    }
    
    /*******
	 * 
	 * loadPreviousFolderChildren : Charge le contenu du dossier précédent.
	 *******/ 
    
    private void loadPreviousFolderChildren() {
    	// Redisplays path's cached rows for the current level with no network call: folders are
    	// recounted, rows renumbered and stamped with the parent id, the adapter is rebuilt, and
    	// unfinished preview chains are resumed.
    	ArrayList<Map<String, Object>> data = path.getInformation();
    	
    	nbFolder = 0;
    	for(int i = 0; i < data.size(); i++) {
    		if(data.get(i).get("type").equals("folder")) {
    			nbFolder++;
    		}
    		data.get(i).put("position", i);
    		// Every row gets "parentid" set to next, which is null at the root.
    		data.get(i).put("parentid", next);
    	}
    	
    	albumList = data.toArray();
    	containsNoAlbum.setVisibility(View.GONE);
    	// In list mode the text filter is enabled; in grid mode the columns are recomputed for the
    	// current width.
    	if(displayMode == SUB_MENU_LIST) {
    		listAdapter = new LibraryFolderAdapter(context, data, R.layout.album_adapter, new String[] {"title"}, new int[] {R.id.AlbumTitle}, new LibraryAdapterCallback() {
				public void onURLError(Map<String, Object> item, int position) throws Exception {
					preloadAfterError(item, position, "firstPhotoResultFolder");
				}
			});
			albumListView.setTextFilterEnabled(true);
			currentAdapter = listAdapter;
			albumView = albumListView;
		} else {
			albumGridView.setVerticalSpacing(0);
			albumGridView.setHorizontalSpacing(0);
			int[] size = getColumnSize(0);
			int pictureColumnSize = size[1];
			int nbColumn = size[0];
			albumGridView.setColumnWidth(pictureColumnSize);
			albumGridView.setNumColumns(nbColumn);
			albumGridView.setOnItemClickListener(albumListViewListener);
			
			if(gridPreloader != null) {
				gridPreloader.stopToPreload();
				gridPreloader = null;
			}
			
			gridAdapter = new LibraryGridAdapter(context, data, R.layout.grid_folder_adapter, new String[] {"title"}, new int[] {R.id.AlbumTitle}, pictureColumnSize, pictureColumnSize, new LibraryAdapterCallback() {
				public void onURLError(Map<String, Object> item, int position) throws Exception {
					preloadAfterError(item, position, "firstPhotoResultFolder");
				}
			});
			currentAdapter = gridAdapter;
			albumView = albumGridView;
		}
		
		setAlbumViewAdapter(currentAdapter);
		albumView.setOnItemClickListener(albumListViewListener);

		headerLabel.setText(getString(R.string.lbl_album_of)+" "+spaceName);
		headerLabel.setText((String)headerLabel.getText() + " ("+Integer.toString(data.size())+")");
		
		// Resumes from the smaller of the two progress counters, minus one. Example: 10 rows,
		// getNbPhotos 4 and getNumber 6 give position 4 and loading(3). With both counters at 10,
		// or either at 0, nothing restarts.
		if(path.getInformation().size() > path.getNbPhotos() || path.getInformation().size() > path.getNumber()) {
			int position;
			// The lagging chain decides the start so neither chain misses a row; the other chain
			// requests a few rows again.
			if(path.getNbPhotos() >= path.getNumber())
				position = path.getNumber();
			else
				position = path.getNbPhotos();
			
			// Posting through the list view runs loading on the UI thread after the new adapter
			// has been attached.
			if(position-1 >= 0) {
				final int pos = position;
				Thread loadingThread = new Thread(new Runnable() {
		    		public void run() {
		    			albumListView.post(new Runnable() {
			    			public void run() {
			    		    	loading(pos-1);
			    			}
			    		});
		    		}
		    	});
		    	loadingThread.start();
			}
		}
    }                                        
    
    /*******
	 * 
	 * addTextToPath : Ajoute une entrée à la nouvelle navigation en haut de l'écran.
	 *******/ 
    
    private void addTextToPath(String textLabel) {
    	// Adds the new crumb highlighted, then scrolls the breadcrumb fully right.
    	LinearLayout linearLayout = createPathItem(textLabel, true, true);
		pathScrollContener.addView(linearLayout);
    	pathScrollContener.setVisibility(View.VISIBLE);
    	// The 100 ms delay lets layout measure the newly added crumb before fullScroll, which
    	// otherwise might stop short of it.
    	new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
            	pathScrollView.fullScroll(View.FOCUS_RIGHT);
            }
        },100);
    }
    
    /*******
	 * 
	 * createPathItem : Cree un element de navigation.
	 * @param text : label
	 * @param active : element actif ou non.
	 * @param last : dernier element de navigation ou non.
	 *******/ 
    
    private LinearLayout createPathItem(String text, Boolean active, Boolean last) {
    	// Each crumb is a vertical LinearLayout with the TextView at child 0 and the arrow at
    	// child 1; the back key, delete and breadcrumb taps fetch them by those indexes, so the
    	// order must not change. Highlighted crumbs get the highlight colour and a visible arrow;
    	// others are white with the arrow hidden.
    	LinearLayout pathLinearLayout;
    	TextView pathTextView;
    	ImageView pathImageView;
    	pathLinearLayout = new LinearLayout(context);
    	pathLinearLayout.setOrientation(LinearLayout.VERTICAL);
		pathTextView= new TextView(context);
		pathTextView.setText(text);
		if(active)
			pathTextView.setTextColor(Color.parseColor("#4EA4DD"));
		else
			pathTextView.setTextColor(Color.WHITE);
		pathTextView.setPadding(0,Config.sizeForDensity(2),Config.sizeForDensity(20),0);
	    pathTextView.setOnClickListener(scrollViewListener);
	    pathLinearLayout.addView(pathTextView);
	    pathImageView = new ImageView(context);
	    pathImageView.setImageResource(R.drawable.blue_arrow_12x8);
	    pathImageView.setPadding(0,Config.sizeForDensity(5),Config.sizeForDensity(20),0);
	    pathLinearLayout.addView(pathImageView);
	    if(!active)
	    	pathImageView.setVisibility(View.INVISIBLE);
	    // Registers the TextView with path as well, which is the list scrollViewListener scans to
	    // find the tapped crumb.
	    path.next(pathTextView);
	    
	    return pathLinearLayout;
    }
    
    /*******
	 * 
	 * refreshPath : Reinitialise la navigation.
	 *******/ 
    
    private void refreshPath() {
    	// Rebuilds the breadcrumb from path.getInfos(), used when state comes from another
    	// instance. Entries with no label are skipped, only the last crumb is highlighted, and
    	// with one entry or none the breadcrumb stays hidden.
    	pathScrollContener.removeAllViews();
    	
    	ArrayList<Map<String, Object>> position = path.getInfos();
    	
    	int positionSize = position.size();
    	LinearLayout pathLinearLayout;
    	if(positionSize > 1) {
    		// The TextView list is emptied first because createPathItem registers every new crumb
    		// again.
    		path.removeAllTextView();
    		for(int i = 0; i < positionSize; i++) {
    			// Entries with no label get no crumb.
    			if(position.get(i) == null || position.get(i).get("label") == null)
    				continue;
    			
    			// Only the last level is highlighted, matching what getFolderChildren leaves after
    			// a normal descent.
    			if(i == positionSize - 1)
    				pathLinearLayout = createPathItem(position.get(i).get("label").toString(), true, false);
    			else
    				pathLinearLayout = createPathItem(position.get(i).get("label").toString(), false, false);
    			
	    		if(pathLinearLayout != null)
	    			pathScrollContener.addView(pathLinearLayout);
    		}
    		homeButton.setVisibility(View.VISIBLE);
        	pathScrollContener.setVisibility(View.VISIBLE);
        	pathBackground.setVisibility(View.VISIBLE);
        	new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                	pathScrollView.fullScroll(View.FOCUS_RIGHT);
                }
            },100);
    	}
    	else {
    		homeButton.setVisibility(View.GONE);
        	pathScrollContener.setVisibility(View.GONE);
        	pathBackground.setVisibility(View.GONE);
    	}
    }
    
    /*******
	 * 
	 * createMainMenu : Créé le menu.
	 * @param menu : ContextMenu
	 *******/ 
    
    private void createMainMenu(ContextMenu menu) {
    	// Builds the menu each time it opens. In normal mode it shows the filter (list only), the
    	// display submenu, editing items for session type 0, manager shortcuts and settings; in
    	// select mode only add-album (session type 0) and cancel-selection.
    	if(!selectModeUpload) {
    		if(displayMode == SUB_MENU_LIST)
    			menu.add(MENU_GROUP_MAIN, MENU_FILTER, 0, getString(R.string.lbl_filter));
    		
    		// The display submenu is a single-choice checkable group, so checking one entry
    		// unchecks the other.
    		SubMenu sousMenuDisplay = menu.addSubMenu(MENU_GROUP_MAIN_DISPLAY, MENU_DISPLAY, 0, getString(R.string.lbl_display));
    		itemGrid = sousMenuDisplay.add(MENU_GROUP_MAIN_DISPLAY, SUB_MENU_GRID, 0, getString(R.string.lbl_grid));
    		itemList = sousMenuDisplay.add(MENU_GROUP_MAIN_DISPLAY, SUB_MENU_LIST, 0, getString(R.string.lbl_list));
    		sousMenuDisplay.setGroupCheckable(MENU_GROUP_MAIN_DISPLAY, true, true);

    		if(sessionType == 0) {
    			menu.add(MENU_GROUP_MAIN, MENU_ADD_ALBUM, 0, getString(R.string.lbl_new_album));
    			menu.add(MENU_GROUP_MAIN, MENU_ADD_FOLDER, 0, getString(R.string.lbl_new_folder));
    			// Delete and rename are offered only inside a folder, where next and a positive
    			// depth identify the folder.
    			if(next != null && path.getPosition() > 0) {
    				menu.add(MENU_GROUP_MAIN, MENU_DELETE_FOLDER, 0, getString(R.string.lbl_delete_folder));
    				menu.add(MENU_GROUP_MAIN, MENU_MODIFY_FOLDER, 0, getString(R.string.lbl_modify_folder));
    			}
    		} 

    		// Both queues are read from their databases each time the menu opens, and the manager
    		// items appear only when a queue holds at least one file.
    		UploadFileDB db = new UploadFileDB(this);
    		db.open();
    		int nbUpload = db.getNbFile();
    		db.close();
    		if(nbUpload > 0)
    			menu.add(MENU_GROUP_MAIN, MENU_UPLOAD_MANAGER, 0, getString(R.string.lbl_open_upload_manager));

    		DownloadFileDB dbdl = new DownloadFileDB(this);
    		dbdl.open();
    		int nbDownload = dbdl.getNbFile();
    		dbdl.close();
    		if(nbDownload > 0)
    			menu.add(MENU_GROUP_MAIN, MENU_DOWNLOAD_MANAGER, 0, getString(R.string.lbl_open_download_manager));
    		
    		// Settings are hidden for other session types and for temporary connections; Home
    		// appears only when Config.TOKEN is set.
    		if(sessionType == 0 && !Config.TEMP_CONNECTION)
    			menu.add(MENU_GROUP_MAIN, MENU_PARAMETERS, 0, getString(R.string.lbl_parameters));

    		if(Config.TOKEN != null)
    			menu.add(MENU_GROUP_MAIN, MENU_HOME, 0, getString(R.string.lbl_home));

    		if(displayMode != SUB_MENU_LIST)
    			itemGrid.setChecked(true);
    		else
    			itemList.setChecked(true);
    	}
    	else {
	    	// Select mode keeps only adding an album to upload into and leaving select mode.
	    	if(sessionType == 0)
	    		menu.add(MENU_GROUP_MAIN, MENU_ADD_ALBUM, 0, getString(R.string.lbl_new_album));
	    	menu.add(MENU_GROUP_MAIN, MENU_CANCEL_UPLOAD, 0, getString(R.string.lbl_cancel_selected));
	    }
    }

    /*******
	 * 
	 * onMenuMainItemSelected : Execute les evenements de la MAIN du menu.
	 * @param item : MenuItem cliqué.
	 *******/ 
    
    private Boolean onMenuMainItemSelected(MenuItem item) {
    	// Handles group 0 items; returning false for an unknown id lets the platform go on
    	// handling the click.
    	switch (item.getItemId()) {
    	case MENU_HOME:
    		showDialog(DIALOG_HOME);
    		return true;
    	case MENU_FILTER:
    		// Forcing the soft keyboard open over the list sends typed text into its text filter.
    		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    		imm.showSoftInput(albumView, InputMethodManager.SHOW_FORCED);
    		return true;
    	case MENU_ADD_ALBUM:
    		showDialog(DIALOG_ALBUM_ADD);
    		return true;
    	case MENU_DISPLAY:
    		if(displayMode != SUB_MENU_LIST)
    			itemGrid.setChecked(true);
    		else
    			itemList.setChecked(true);
    		return true;
    	case MENU_ADD_FOLDER:
    		showDialog(DIALOG_FOLDER_ADD);
    		return true;
    	case MENU_UPLOAD_MANAGER:
   			Intent i = new Intent(this, UploadManager.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
    		return true;
    	case MENU_PARAMETERS:
    		Intent parameters = new Intent(LibraryActivity.this,ParametersActivity.class);
			startActivityForResult(parameters, ACTIVITY_PARAMETERS);
    		return true;
    	case MENU_MODIFY_FOLDER:
    		showDialog(DIALOG_MODIFY_FOLDER);
    		return true;
    	case MENU_DELETE_FOLDER:
    		showDialog(DIALOG_DELETE_FOLDER);
    		return true;
    	// Leaves select mode: clears the pending files and hides the banner; session type 1
    	// redisplays the level so rows show as in normal mode.
    	case MENU_CANCEL_UPLOAD:
    		selectModeUpload = false;
    		path.setUploadMode(false);
    		blueHeaderInfo.setVisibility(View.GONE);
    		filesToUpload = null;
    		fileObjectToUpload = null;
    		if(sessionType == 1) {
    			albums = path.getInformation();
    			changeDisplayMode(GET_FOLDER);
    		}
    		// Result 3 is set for the caller to read once this activity finishes.
    		setResult(3);
    		return true;
    	case MENU_DOWNLOAD_MANAGER:
   			Intent imenu = new Intent(this, DownloadManager.class);
   			imenu.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(imenu);
    		return true;
    	}
    	return false;
    }
    
    /*******
	 * 
	 * onMenuMainDisplayItemSelected : Execute les evenements du sous-menu d'affichage du menu.
	 * @param item : MenuItem cliqué.
	 *******/ 
    
    private Boolean onMenuMainDisplayItemSelected(MenuItem item) {
    	// Checks the chosen entry and switches mode; changeDisplayMode saves the choice.
    	switch (item.getItemId()) {
    	case SUB_MENU_LIST:
    		item.setChecked(true);
    		changeDisplayMode(SUB_MENU_LIST);
    		return true;
    	case SUB_MENU_GRID:
    		item.setChecked(true);
    		changeDisplayMode(SUB_MENU_GRID);
    		return true;
    	}
    	return false;
    }
    
    /*******
	 * 
	 * initializeDisplay : Recupere le type d'affichage en memoire (liste ou grille).
	 *******/ 
    
    private void initializeDisplay() {
		// displayMode falls back to grid when nothing is stored.
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		displayMode = displayPreference.getInt("albumlist_display", SUB_MENU_GRID);
	}
    
    /*******
	 * 
	 * changeDisplayMode : Change le type d'affichage (liste / grille) et met a jour la vue.
	 *******/

	private void changeDisplayMode(int id) {
		// The condition reduces to "id is a real mode and differs from the current one", so only
		// genuine changes are saved; GET_FOLDER redisplays the current mode without saving
		// anything.
		if((displayMode != id || id == GET_FOLDER) && id != GET_FOLDER) {
			SharedPreferences.Editor prefEditor = displayPreference.edit();
			prefEditor.putInt("albumlist_display", id);
			prefEditor.commit();
			displayMode = id;	
		}
		
		// Previews are always requested as "small" from here on.
		formatImg = "small";
		
		if(displayMode != SUB_MENU_LIST) {
			albumGridView.setVisibility(View.VISIBLE);
			albumListView.setVisibility(View.INVISIBLE);

			albumGridView.setVerticalSpacing(0);
			albumGridView.setHorizontalSpacing(0);
			int[] size = getColumnSize(0);
			int pictureColumnSize = size[1];
			int nbColumn = size[0];
			albumGridView.setColumnWidth(pictureColumnSize);
			albumGridView.setNumColumns(nbColumn);
			gridAdapter = new LibraryGridAdapter(context, path.getInformation(), R.layout.grid_folder_adapter, new String[] {"title"}, new int[] {R.id.AlbumTitle}, pictureColumnSize, pictureColumnSize, new LibraryAdapterCallback() {
				public void onURLError(Map<String, Object> item, int position) throws Exception {
					preloadAfterError(item, position, "firstPhotoResultFolder");
				}
			});

			albumView = albumGridView;
			currentAdapter = gridAdapter;
		} 
		else {
			albumGridView.setVisibility(View.INVISIBLE);
			albumListView.setVisibility(View.VISIBLE);

			listAdapter = new LibraryFolderAdapter(context, path.getInformation(), R.layout.album_adapter, new String[] {"title"}, new int[] {R.id.AlbumTitle}, new LibraryAdapterCallback() {
				public void onURLError(Map<String, Object> item, int position) throws Exception {
					preloadAfterError(item, position, "firstPhotoResultFolder");
				}
			});

			// The list view is looked up again, and its filter cleared, so the new rows start
			// unfiltered.
			albumListView = (ListView)findViewById(R.id.albumListView);
			albumListView.clearTextFilter(); 
			albumListView.setTextFilterEnabled(true);

			albumView = albumListView;
			currentAdapter = listAdapter;
		}

		if(albumView != null) {
			setAlbumViewAdapter(currentAdapter);
			currentAdapter.notifyDataSetChanged();
			albumView.setOnItemClickListener(albumListViewListener);
		}

		// Previews are loaded only for GET_FOLDER; switching between list and grid keeps the rows
		// already filled in and starts no requests.
		if(albumList.length == 0)
			showNoAlbum();
		else {
			hideNoAlbum();
			if(id == GET_FOLDER) 
				loading(0);
		}
	}
	
	/*******
	 * 
	 * setAlbumViewAdapter : Remplace le contenu de la grille ou de la liste.
	 * @param adapter : LibrarySuperAdapter contenant l'adapter des données.
	 *******/  
	
	private void setAlbumViewAdapter(LibrarySuperAdapter adapter) {
		// The list gets the adapter only when albumView is the list; in every other case the grid
		// gets it.
		if(albumListView != null && albumView == albumListView)
			albumListView.setAdapter(adapter);
		else if(albumGridView != null)
			albumGridView.setAdapter(adapter);
	}
    
    /*******
	 * 
	 * getColumnSize : Renvoie les dimensions du calque d'affichage (grille).
	 * @param value : Padding
	 *******/ 
    
    private int[] 	getColumnSize(int value)    {
    	// Returns {columns, cell width}. Cells are 100 density units, or 150 on tablets. Example:
    	// if sizeForDensity(100) is 200 px, sizeForDensity(1) is 2 px, the value is 0 and the
    	// screen is 720 px wide: 3 columns, each (720 - 0 - 2) / 3 = 239 px.
    	int borderSize = Config.sizeForDensity(1);
    	int mValue = Config.sizeForDensity(value);
    	
    	int size;
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		if(!Config.tab(displayMetrics, getApplicationContext()))
			size = Config.sizeForDensity(100);
		else
			size = Config.sizeForDensity(150);
		
		WindowManager w = (WindowManager)getSystemService(WINDOW_SERVICE);
		int width = w.getDefaultDisplay().getWidth();
		// Integer division already rounds down, so the column count is the number of whole cells
		// that fit.
		int numColumn = (int)Math.floor(width/size);
		int columnSize = (width - (mValue * numColumn) - borderSize)/numColumn;
		
    	int []array = new int[] { numColumn, columnSize };
    	return array;
    }
    
    /*******
	 * 
	 * deconnect : Deconnecte l'utilisateur.
	 *******/ 
    
    private void deconnect() {
        setResult(2);
        finish();
    }

    /*******
	 * 
	 * createCancelProgressDialog : Cree un ProgressDialog qui peut etre annule.
	 * @param title : titre du dialog.
	 * @param message : message du dialog.
	 *******/ 

    private ProgressDialog createCancelProgressDialog(String title, String message) {
    	// Every load dialog resets cancel. Back or the Cancel button sets it, and the pending
    	// callback then redisplays the previous level. The dialog finishes the activity when
    	// cancelled by back during the first load, or when Cancel is pressed at the root with no
    	// folder pending.
    	final ProgressDialog cancelDialog = new ProgressDialog(this);
    	cancel = false;
    	cancelDialog.setTitle(title);
    	cancelDialog.setMessage(message);
    	cancelDialog.setCanceledOnTouchOutside(false);
    	// The key listener returns true for every key, so back only acts through this handler and
    	// the dialog cannot be dismissed any other way.
    	cancelDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
    		public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
    			if(keyCode == KeyEvent.KEYCODE_BACK) {
    				keyBackPressed = true;
    				cancel = true;
    				cancelDialog.cancel();
    			}
    			return true;
    		}
    	});
    	// Finishing here covers only a back-key cancel during the very first load, when there is
    	// no previous level to return to.
    	cancelDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
    		public void onCancel(DialogInterface dialogInterface) {
    			if(cancel && firstTime)
    				finish();
    		}
    	});
    	// The request is not stopped; its callback sees cancel and discards the result.
    	cancelDialog.setButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialogInterface, int which) {
    			cancel = true;
    			if(path.getPosition() == 0 && next == null)
    				finish();
    			cancelDialog.cancel();
    		}
    	});
    	return cancelDialog;
    }
	
	/*******
	 * 
	 * onContextItemSelected : Gere les envenements du menu.
	 * @param item : MenuItem cliqué.
	 *******/ 

    @Override
	public boolean onContextItemSelected(MenuItem item) {
		// Routes clicks by group: main-menu items and display-mode items have separate handlers.
		switch (item.getGroupId()) {
       	case MENU_GROUP_MAIN:
       		return onMenuMainItemSelected(item);
        case MENU_GROUP_MAIN_DISPLAY:
       		return onMenuMainDisplayItemSelected(item);
       	default:
       		return false;
		}
    }
    
    /*******
	 * 
	 * onCreateContextMenu : Créé le menu.
	 * @param menu : ContextMenu
	 *******/ 
    
    @Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// The list and grid are registered too, but only the menu button gets items.
		super.onCreateContextMenu(menu, v, menuInfo);

		if (v == menuButton) {
			createMainMenu(menu);
		}
	}
    
    /*******
	 * 
	 * onDestroy : Evenement appelé quand l'activité est détruite.
	 *******/ 

	@Override
	protected void onDestroy() {
		// The loading dialog is dismissed before the window goes away.
		if(dialog != null)
			dialog.cancel();
		
		// Unregisters only if initReceiver ran, which onCreate skips when the session is missing.
		if(broadcastReceiver != null) {
			if(isBroadcastReceiverRegistered)
				unregisterReceiver(broadcastReceiver);
		}
		
		super.onDestroy();
	}
	
	/*******
	 * 
	 * Toaster : Affiche un toast.
	 * @param text : texte du toast.
	 *******/ 

    private void Toaster(String text){
    	// Long toast bound to this activity.
    	Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

   /*******
	 * 
	 * loading : Charge le label de la preview de l'album.
	 * @param offset : position de l'album dans la liste.
	 *******/ 

    private void loading(int offset) {
    	// Starts both preview chains at the given offset for the folder now shown; each continues
    	// on its own through its callbacks.
    	getFirstPhoto(offset, path.getFolderId());
    	setNumberOfFiles(offset, path.getFolderId());
	}
    
    /*******
	 * 
	 * preloadImages : Precharge les previews des albums.
	 * @param items : album à precharger.
	 *******/ 

	private void preloadImages(ArrayList<Object> items) {
		// Reuses the running preloader so items queue behind those already pending; a new one is
		// built only if none exists or the last one's thread has ended.
		if(imagesPreloader == null || !imagesPreloader.isAlive()) {
			final Context context = getApplicationContext();
			// Every session type other than 0 is passed to the preloader as an invited session.
			Boolean invited = (sessionType == 0) ? false : true;
			CacheFile cache = new CacheFile(context, 0); 
			
			imagesPreloader = new ImagesPreloader(context, new ImagesPreloaderCallback() {
				public void onLoad(Uri file, Map<String, Object> item) {
					if(item != null) {
						String id = (String)item.get("callbackName");
						if(id != null) {
							if(id.equals("firstPhotoResultFolder"))
								firstPhotoResultFolder(file, item);
						}
					}
				}

				public void callQueueIsEmpty(LinkedList<Object> fileList) throws Exception {
					
				}

				public void callFinished(LinkedList<Object> fileList) {
				
				}

				public void callStopped() throws Exception {
					
				}
			}, apikey, sessionid, invited, formatImg, false, cache);
		}
			
		// Results come back through onLoad, which sends items tagged "firstPhotoResultFolder" to
		// firstPhotoResultFolder.
		imagesPreloader.preload(items);
	}
	
   /*******
	 * 
	 * preloadAfterError : Lance un precharge des previews d'albums après une erreur.
	 * @param item : Item à precharger.
	 * @param position : position de l'album dans la liste.
	 * @param callback : callback associé en cas de succès.
	 *******/ 
	
	private void preloadAfterError(Map<String, Object> item, int position, String callback) {
		// Called by the adapters when a preview URL fails: the row map itself is tagged with its
		// position and callback name and queued again.
		item.put("position", position);
		item.put("callbackName", callback);
		ArrayList<Object> list = new ArrayList<Object>();
		list.add(item);
		preloadImages(list);
	}
	
   /*******
	 * 
	 * firstPhotoResultFolder : Gere le résultat de preloadImages (callback).
	 * @param file : Uri de la photo precharge.
	 * @param item : Item contenant la preview de l'album.
	 *******/ 
	
	private void firstPhotoResultFolder(Uri file, Map<String, Object> item) {
		// Applies a preloaded preview image to its album row, but only if path still shows the
		// folder recorded when the request was made.
		String folderId = (String)item.get("folderid");
		String currentFolderId = path.getFolderId();
		if((folderId == null && currentFolderId == null) || (folderId != null && currentFolderId != null && folderId.equals(currentFolderId))) {
			int position = Integer.parseInt(item.get("position").toString());
			@SuppressWarnings("unchecked")
			Map<String, Object> p = (Map<String, Object>)albumList[position];

			// Once rows have been added or removed, the stored position is mapped back to the
			// adapter row by albumid.
			int realPosition;
			if(hasListChanged)
				realPosition = currentAdapter.getPositionAlbum(p.get("albumid").toString());
			else
				realPosition = position;
			if(realPosition >= 0) {
				Map<String, Object> previousItem = currentAdapter.getRowData(realPosition);
				// The row is rebuilt with the new file Uri and the fileid and rotation from the
				// preload item, keeping its counts and permissions.
				Map<String, Object> newItem = createItem((String)previousItem.get("title"), (String)previousItem.get("albumid"), (String)previousItem.get("nbPhotos"), (Integer)previousItem.get("position"), (Integer)previousItem.get("numberOfPhotos"), (Integer)previousItem.get("allowupload"), (Integer)previousItem.get("allowdownload"), (Integer)previousItem.get("allowprintorder"), (Integer)previousItem.get("public"), (String)previousItem.get("nbPhotoGrid"), (String)previousItem.get("orderby"), (String)previousItem.get("folderid"), file, (String)item.get("fileid"), (Integer)item.get("rotation"));

				// The new row is also written into albumList, and its grid count into path's
				// cache, so rebuilds from either keep it.
				if(folderId == null || path.getFolderId() == null || folderId.equals(path.getFolderId())) {
					albumList[position] = newItem;
					@SuppressWarnings("unchecked")
					Map<String, Object> pathMap = (Map<String, Object>)path.getInformation().get(position);
					pathMap.put("nbPhotoGrid", newItem.get("nbPhotoGrid"));
					
					currentAdapter.updateItem(newItem, realPosition);
					int firstItemVisible = albumView.getFirstVisiblePosition();
					int lastItemVisible = albumView.getLastVisiblePosition();
					if((realPosition >= firstItemVisible && realPosition <= lastItemVisible)) {
						currentAdapter.notifyDataSetChanged();
					}	
				}
			}
		}
	}
	
	/********************************************************************************************************************************************************/
	/**
	 * 
	 * 
	 * Dialog.
	 * 
	 * 
	 */
	/********************************************************************************************************************************************************/
    
	@Override
	protected void onPrepareDialog(int id, Dialog dialog){
		// Managed dialogs are built once and reused, so the parts that change from one showing to
		// the next are set here: the import dialog's title and thumbnail, and the folder name for
		// rename and delete.
		if(id == DIALOG_IMPORT){
			dialog.setTitle(currentSelection.get("title").toString());
			final ImageView imgDialog = (ImageView)dialog.findViewById(R.id.img);
			if(fileObjectToUpload != null){
				UploadFileUtils.setMiniature(context, fileObjectToUpload, imgDialog);
			}
		} else if(id == DIALOG_MODIFY_FOLDER) {
			EditText edit = (EditText)dialog.findViewById(R.id.value);
			edit.setText(label);
		} else if(id == DIALOG_DELETE_FOLDER) {
			dialog.setTitle(label);
		}
		super.onPrepareDialog(id, dialog);
	}
	
	@Override
    protected AlertDialog onCreateDialog(final int id) {
		// Builds each managed dialog once per id; null is returned for unknown ids.
		if (id == DIALOG_HOME) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.alt_home))
	       	.setCancelable(true)
	       	.setPositiveButton(getString(R.string.lbl_yes), new DialogInterface.OnClickListener() {
	           	public void onClick(DialogInterface dialog, int id) {
    	   			// Result 999 asks the caller to return home; onActivityResult passes the same
    	   			// code up from child activities.
    	   			setResult(999);
        	   		finish();
           		}
       		})
       		.setNegativeButton(getString(R.string.lbl_no), new DialogInterface.OnClickListener() {
           		public void onClick(DialogInterface dialog, int id) {
                	dialog.cancel();
           		}
       		});
     	  return builder.create();
		} else if(id == DIALOG_ALBUM_ADD) {
			// Album name prompt. OK stays disabled until the name holds a non-space character: "
			// " keeps it disabled, " a" enables it.
			LayoutInflater factory = LayoutInflater.from(context);
			final View view = factory.inflate(R.layout.dialog_text, null);
			
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.lbl_add_album));
		
			builder.setCancelable(true);
			builder.setView(view);

			final AlertDialog alert = builder.create();
			final Button okButton = (Button)view.findViewById(R.id.ButtonOk);
			final Button cancelButton = (Button)view.findViewById(R.id.ButtonCancel);
			final EditText edit = (EditText)view.findViewById(R.id.value);
			final TextView textLabel = (TextView)view.findViewById(R.id.textLabel);
			
			textLabel.setText(getString(R.string.lbl_album_name));
			
			// Disabled at first because the field starts empty.
			okButton.setEnabled(false);
			
			edit.addTextChangedListener(new TextWatcher() {

				public void afterTextChanged(Editable s) {
					if((edit.getText().toString()).replace(" ", "").length() <= 0) {
						okButton.setEnabled(false);
					}
					else
						okButton.setEnabled(true);
				}

				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					
				}

				public void onTextChanged(CharSequence s, int start, int before, int count) {
					
				}
		    });
			
			// The progress dialog is shown before the request and closed by addAlbum's callbacks.
			// The field is cleared because this dialog object is reused.
			okButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					interaction = ProgressDialog.show(LibraryActivity.this, null, getString(R.string.alt_load_add_album), true);
					addAlbum(edit.getText().toString());
					alert.cancel();
					edit.setText("");
				}
			});
			cancelButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					alert.cancel();
					edit.setText("");
				}
			});
			
			return alert;
		} else if(id == DIALOG_FOLDER_ADD) {
			// Folder name prompt, handled the same way as the album prompt but calling addFolder.
			LayoutInflater factory = LayoutInflater.from(context);
			final View view = factory.inflate(R.layout.dialog_text, null);
			
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.lbl_add_folder));
		
			builder.setCancelable(true);
			builder.setView(view);

			final AlertDialog alert = builder.create();
			final Button okButton = (Button)view.findViewById(R.id.ButtonOk);
			final Button cancelButton = (Button)view.findViewById(R.id.ButtonCancel);
			final EditText edit = (EditText)view.findViewById(R.id.value);
			final TextView textLabel = (TextView)view.findViewById(R.id.textLabel);
			
			textLabel.setText(getString(R.string.lbl_folder_name));
			
			okButton.setEnabled(false);
			
			edit.addTextChangedListener(new TextWatcher() {

				public void afterTextChanged(Editable s) {
					if((edit.getText().toString()).replace(" ", "").length() <= 0) {
						okButton.setEnabled(false);
					}
					else
						okButton.setEnabled(true);
				}

				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					
				}

				public void onTextChanged(CharSequence s, int start, int before, int count) {
					
				}
		    });
			
			okButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					interaction = ProgressDialog.show(LibraryActivity.this, null, getString(R.string.alt_load_add_folder), true);
					addFolder(edit.getText().toString());
					alert.cancel();
					edit.setText("");
				}
			});
			cancelButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					alert.cancel();
					edit.setText("");
				}
			});
			
			return alert;
		} else if(id == DIALOG_MODIFY_FOLDER) {
			// Rename prompt for the current folder, pre-filled with label.
			LayoutInflater factory = LayoutInflater.from(context);
			final View view = factory.inflate(R.layout.dialog_text, null);
			
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.lbl_modify_folder));
		
			builder.setCancelable(true);
			builder.setView(view);

			final AlertDialog alert = builder.create();
			final Button okButton = (Button)view.findViewById(R.id.ButtonOk);
			final Button cancelButton = (Button)view.findViewById(R.id.ButtonCancel);
			final EditText edit = (EditText)view.findViewById(R.id.value);
			// The text is set before the watcher is attached, so OK starts disabled until the user
			// changes the name.
			edit.setText(label);
			final TextView textLabel = (TextView)view.findViewById(R.id.textLabel);
			
			textLabel.setText(getString(R.string.lbl_folder_name));
			
			okButton.setEnabled(false);
			
			edit.addTextChangedListener(new TextWatcher() {

				public void afterTextChanged(Editable s) {
					// Also disabled while the text equals the current name, so OK never sends an
					// unchanged name.
					if((edit.getText().toString()).replace(" ", "").length() <= 0 || edit.getText().toString().equals(label))
						okButton.setEnabled(false);
					else
						okButton.setEnabled(true);
				}

				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					
				}

				public void onTextChanged(CharSequence s, int start, int before, int count) {
					
				}
		    });
			
			okButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// path.getFolderId() is the folder currently shown, the one named in the
					// prompt.
					updateFolder(path.getFolderId(), edit.getText().toString());
					alert.cancel();
					edit.setText("");
				}
			});
			cancelButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					alert.cancel();
					edit.setText("");
				}
			});
			
			return alert;
		} else if(id == DIALOG_DELETE_FOLDER) {
			// Delete confirmation; onPrepareDialog refreshes the title with the current folder
			// name.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.alt_delete_folder))
			.setTitle(label)
	       	.setCancelable(true)
	       	.setPositiveButton(getString(R.string.lbl_yes), new DialogInterface.OnClickListener() {
	           	public void onClick(DialogInterface dialog, int id) {
	           		// The progress dialog is closed by deleteFolder's callbacks.
	           		interaction = ProgressDialog.show(LibraryActivity.this, null, getString(R.string.alt_load_delete_folder), true);
	           		deleteFolder(path.getFolderId());
           		}
       		})
       		.setNegativeButton(getString(R.string.lbl_no), new DialogInterface.OnClickListener() {
           		public void onClick(DialogInterface dialog, int id) {
                	dialog.cancel();
           		}
       		});
     	  return builder.create();
		} else if(id == DIALOG_IMPORT) {
			// Caption prompt for a single file; "yes" queues it into currentSelection and leaves
			// select mode.
			LayoutInflater factory = LayoutInflater.from(context);
			final View view = factory.inflate(R.layout.dialog_image, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(currentSelection.get("title").toString());
			
			builder.setCancelable(true);
			builder.setView(view);
			
			TextView textLabel = (TextView)view.findViewById(R.id.textLabel);
			textLabel.setText(getString(R.string.alt_upload));
			
			TextView descTextView = (TextView)view.findViewById(R.id.editTextLabel);
			descTextView.setText(getString(R.string.lbl_caption));
			
			final EditText legendValue = (EditText)view.findViewById(R.id.value);
		   
			builder.setCancelable(true)
		       	.setPositiveButton(getString(R.string.lbl_yes), new DialogInterface.OnClickListener() {
		        	public void onClick(DialogInterface dialog, int id) {
		        		dialog.cancel();
    	   				// With no single file pending, "yes" skips the upload and still leaves
    	   				// select mode.
    	   				if(fileObjectToUpload != null)
    	   					addPhoto(fileObjectToUpload, currentSelection.get("albumid").toString(), currentSelection.get("title").toString(), legendValue.getText().toString());

	           			legendValue.setText("");
	           			// Result 2 and the intentUploadDone broadcast tell the caller and other
	           			// screens that a target was picked.
	           			setResult(2);
	           			Intent intent = new Intent(intentUploadDone);
    					sendBroadcast(intent);
    					selectModeUpload = false;
    					path.setUploadMode(false);
		        		blueHeaderInfo.setVisibility(View.GONE);
		        		filesToUpload = null;
		        		fileObjectToUpload = null;
		        		// Session type 1 rebuilds the level as in normal mode: folders recounted,
		        		// rows renumbered, counters reset, previews reloaded.
		        		if(sessionType == 1) {
		        			albums = path.getInformation();
		        			nbFolder = 0;
		        			for(int i = 0; i < albums.size(); i++) {
		        				if(albums.get(i).get("type").equals("folder")) 
		        					nbFolder++;
		        				albums.get(i).put("position", i);
		        			}
		        			path.setNbPhotos(0);
		        			path.setNumber(0);
		        			path.setInformation(albums);
		        			albumList = path.getInformation().toArray();
		        			changeDisplayMode(GET_FOLDER);
		        		}
		        	}
		       	})
		       	.setNegativeButton(getString(R.string.lbl_no), new DialogInterface.OnClickListener() {
		           	public void onClick(DialogInterface dialog, int id) {
		            	dialog.cancel();
		            	legendValue.setText("");
		       		}
		   		});
			AlertDialog alert = builder.create();
			return alert;
		} else if(id ==	DIALOG_CONFIRM_IMPORT) {
			// Confirms the selected album as the upload target.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.alt_confirm_import))
	       	.setCancelable(true)
	       	.setPositiveButton(getString(R.string.lbl_yes), new DialogInterface.OnClickListener() {
	           	public void onClick(DialogInterface dialog, int id) {
	           		dialog.cancel();
	           		// Session 1 goes on to the caption dialog for the single file.
	           		if(session == 1)
	           			showDialog(DIALOG_IMPORT);
	           		else if(session == 0){
	           			// Session 0 leaves select mode and queues the whole list for the chosen
	           			// album without a caption.
	           			selectModeUpload = false;
	           			path.setUploadMode(false);
	           			blueHeaderInfo.setVisibility(View.GONE);
	           			if(sessionType == 1) {
				   			albums = path.getInformation();
				   			nbFolder = 0;
				   			for(int i = 0; i < albums.size(); i++) {
				   				if(albums.get(i).get("type").equals("folder")) 
				   					nbFolder++; 
				   				albums.get(i).put("position", i);
				   			}
				   			path.setNbPhotos(0);
				   			path.setNumber(0);
				   			path.setInformation(albums);
				   			albumList = path.getInformation().toArray();
				   			changeDisplayMode(GET_FOLDER);
				   		}
	           			addListPhoto(filesToUpload, currentSelection.get("albumid").toString(), currentSelection.get("title").toString());
	           			setResult(2);
	           			Intent intent = new Intent(intentUploadDone);
	           			sendBroadcast(intent);
	           			filesToUpload = null;
	           			fileObjectToUpload = null;
	           		}
           		}
       		})
       		.setNegativeButton(getString(R.string.lbl_no), new DialogInterface.OnClickListener() {
           		public void onClick(DialogInterface dialog, int id) {
                	dialog.cancel();
           		}
       		});
     	  AlertDialog alert = builder.create();
     	  return alert;
		} else if(id == NO_NETWORK) {
			// Network error with retry. The retry repeats whatever action names: a folder load, or
			// a preview restart from row 0.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.lbl_information));
			builder.setMessage(getString(R.string.err_network))
	       	.setCancelable(true)
	       	.setPositiveButton(getString(R.string.lbl_retry), new DialogInterface.OnClickListener() {
	           	public void onClick(DialogInterface dialog, int id) {
	           		// Preview restarts are posted through the list view so loading runs on the UI
	           		// thread.
	           		if(action == GET_FOLDER) {
	           			getFolderChildren(next, label);
	       			} 
	           		else if(action == LOAD_FIRST_IMAGE) {
	       				new Thread(new Runnable() {
		    	    		public void run() {
		    	    			albumListView.post(new Runnable() {
		    		    			public void run() {
		    		    				loading(0);
		    		    			}
		    		    		});
		    	    		}
		    	    	}).start();
	       			} 
	           		else if(action == GET_FIRST_PHOTO_GUEST) {
	       				new Thread(new Runnable() {
		    	    		public void run() {
		    	    			albumListView.post(new Runnable() {
		    		    			public void run() {
		    		    				loading(0);
		    		    			}
		    		    		});
		    	    		}
		    	    	}).start();
	       			}
           		}
       		})
       		.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
           		// Cancel closes the activity only at the root, where nothing else is left to show.
           		public void onClick(DialogInterface dialog, int id) {
           			if(path.getPosition() == 0 && path.getFolderId() == null)
            			finish();
           		}
       		});
     	  AlertDialog alert = builder.create();
     	  // Touching outside is blocked so the user must choose retry or cancel.
     	  alert.setCanceledOnTouchOutside(false);
     	  return alert;
		} else if(id == NO_NETWORK_FOLDER) {
			// Inside a folder the network error offers only OK, leaving the current level on
			// screen.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.lbl_information));
			builder.setMessage(getString(R.string.err_network))
	       	.setCancelable(true)
       		.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
           		public void onClick(DialogInterface dialog, int id) {
                	dialog.cancel();
           		}
       		});
     	  return builder.create();
		} else if(id ==	UNKNOWN_ERROR) {
			// Same retry and cancel behaviour as NO_NETWORK, but with the generic error message.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.lbl_information));
			builder.setMessage(getString(R.string.err_unknown))
	       	.setCancelable(true)
	       	.setPositiveButton(getString(R.string.lbl_retry), new DialogInterface.OnClickListener() {
	           	public void onClick(DialogInterface dialog, int id) {
	           		dialog.cancel();
	           		if(action == GET_FOLDER) {
	           			getFolderChildren(next, label);
	       			} 
	           		else if(action == LOAD_FIRST_IMAGE) {
	       				new Thread(new Runnable() {
		    	    		public void run() {
		    	    			albumListView.post(new Runnable() {
		    		    			public void run() {
		    		    				loading(0);
		    		    			}
		    		    		});
		    	    		}
		    	    	}).start();
	       			} 
	           		else if(action == GET_FIRST_PHOTO_GUEST) {
	       				new Thread(new Runnable() {
		    	    		public void run() {
		    	    			albumListView.post(new Runnable() {
		    		    			public void run() {
		    		    				loading(0);
		    		    			}
		    		    		});
		    	    		}
		    	    	}).start();
	       			}
           		}
       		})
       		.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
           		public void onClick(DialogInterface dialog, int id) {
           			if(path.getPosition() == 0 && path.getFolderId() == null)
            			finish();
           		}
       		});
     	  AlertDialog alert = builder.create();
     	  alert.setCanceledOnTouchOutside(false);
     	  return alert;
		} else if(id == UNKNOWN_ERROR_FOLDER) {
			// Generic error inside a folder with only OK.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.lbl_information));
			builder.setMessage(getString(R.string.err_unknown))
	       	.setCancelable(true)
       		.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
           		public void onClick(DialogInterface dialog, int id) {
                	dialog.cancel();
           		}
       		});
     	  return builder.create();
		}
		return null;
    }
	
	/*******
	 * 
	 * onActivityResult : Gere les evenements après passage sur une autre activité.
	 * @param requestCode, resultCode, data : donnees reçues.
	 *******/ 

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result 999 and result 1 are passed up unchanged and close this screen; result 2 closes
		// it without setting a result.
		if(resultCode == 999) {
			setResult(999);
			finish();
		}
		else if(resultCode == 1) {
            setResult(1);
            finish();
        } else if (resultCode == 2) {
        	finish();
        }
	}
    
    /*******
	 * 
	 * onResume : Redessine la View après le passage sur une autre activité.
	 *******/ 
    
    @Override
    protected void onResume() {
    	// Redraws the rows in case cached data changed while another activity was in front.
    	super.onResume();
    	if(currentAdapter != null)
			currentAdapter.notifyDataSetChanged();
    }
    
    /*******
	 * 
	 * onKeyDown : Gere les envenements de touches accessibles.
	 * @param keyCode, event : touche cliquée.
	 *******/ 
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks up the folder tree from path's cache instead of closing, until the root is
		// reached.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			if(path.getPosition() == 0) {
				finish();
            }
			else if(path.getPosition() == 1) {
				// At depth one: clear the breadcrumb and show the root.
				homeButton.setVisibility(View.GONE);
                pathScrollContener.setVisibility(View.GONE);
                pathBackground.setVisibility(View.GONE);
                pathScrollContener.removeAllViews();
                path.setPosition(0);
                loadPreviousFolderChildren();
			}
			else if(path.getPosition() > 1) {
				// Deeper: drop the last crumb, highlight the new last one, and make its folder the
				// current one. Example: at depth 2, the crumb at index 0 becomes the last crumb
				// and path moves to depth 1.
				pathScrollContener.removeViews(pathScrollContener.getChildCount()-1, 1);
				path.previous();
                ViewGroup viewGroup = (ViewGroup) pathScrollContener.getChildAt(path.getPosition()-1);
                TextView lastTextView = (TextView) viewGroup.getChildAt(0);
                lastTextView.setTextColor(Color.parseColor("#4EA4DD"));
                ImageView lastArrowView = (ImageView) viewGroup.getChildAt(1);
                lastArrowView.setVisibility(View.VISIBLE);
                next = path.getFolderId();
                label = lastTextView.getText().toString();
                loadPreviousFolderChildren();
			}
			// Back is always consumed here, so the platform never closes the activity on its own.
			return true;
		}
		else {
			return super.onKeyDown(keyCode, event);
		}
	}
    
    /*******
	 * 
	 * onKeyUp : Gere les envenements de touches accessibles.
	 * @param keyCode, event : touche cliquée.
	 *******/ 
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The hardware menu key opens the same context menu as the header button.
        if(keyCode == KeyEvent.KEYCODE_MENU) {
        	openContextMenu(menuButton);
        	return true;
        }
        return super.onKeyUp(keyCode, event);
    }
    
    /*******
	 * 
	 * onConfigurationChanged : Redessine la View après le changement de configuration.
	 * @param configuration : parametres de la configuration.
	 *******/ 
    
    @Override
	public void onConfigurationChanged(Configuration configuration) {
		// Handles only a real orientation change: grid mode recomputes column count and cell size,
		// and the screen size kept in Config is refreshed.
		super.onConfigurationChanged(configuration);
			
		// orientation starts at 0, so the first call always takes this branch.
		if(orientation != configuration.orientation) {
			orientation = configuration.orientation;
			
			if(displayMode == SUB_MENU_GRID) {
				int[] size = getColumnSize(0);
				int pictureColumnSize = size[1];
				int nbColumn = size[0];
				albumGridView.setColumnWidth(pictureColumnSize);
				albumGridView.setNumColumns(nbColumn);

				// With no grid adapter yet, changeDisplayMode builds one, so gridAdapter is set
				// before setDimensions is called.
				if(gridAdapter == null) {
					changeDisplayMode(SUB_MENU_GRID);
				} 
				gridAdapter.setDimensions(pictureColumnSize, pictureColumnSize);
				gridAdapter.notifyDataSetChanged();
			} 
			
			// Both orientations store the display's current width and height the same way.
			if(orientation == Configuration.ORIENTATION_PORTRAIT) {
				Config.SCREEN_HEIGHT = getWindowManager().getDefaultDisplay().getHeight();
				Config.SCREEN_WIDTH = getWindowManager().getDefaultDisplay().getWidth();
			} 
			else if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
				Config.SCREEN_HEIGHT = getWindowManager().getDefaultDisplay().getHeight();
				Config.SCREEN_WIDTH = getWindowManager().getDefaultDisplay().getWidth();
			}
		}
	}
	
	@Override
    protected void onPause() 
	{
        super.onPause();
    }

	@Override
	public Object onRetainNonConfigurationInstance() 
	{
		// Hands the whole instance across a configuration change, the kind of instance initData
		// can copy its session and navigation fields from.
		return this;
	}

	/**
	 * Called from initEvents(boolean) after the fixed listeners are set.
	 */
	private void initEvents()
	{
		
	}
}
