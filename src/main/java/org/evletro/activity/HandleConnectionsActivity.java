/*
 * Lists the connections kept by SaveConnection as checkable rows and hands the chosen one back to
 * the caller as an activity result. Rows come from updateListConnections as arrays of space name,
 * user name and password, which listToMap turns into maps and updateView binds to a new
 * ConnectionAdapter. Picking a row or the connect item returns LAUNCH_CONNECTION with the three
 * values. Deleting one row from its context menu, or all checked rows from the menu button, first
 * needs a confirmation dialog; the rows are then removed from storage, the saved last connection
 * is cleared if it matches, and the list and adapter are rebuilt.
 */
package org.evletro.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.BraviRa.R;
import org.evletro.Config;
import org.evletro.SaveConnection;
import org.evletro.adapter.ConnectionAdapter;

public class HandleConnectionsActivity extends Activity {
	
	protected boolean alertValue;
	protected ListView lv;
	protected Button backButton;
	protected Button menuButton;
	protected SaveConnection bd;
	protected List<String[]> listConnections;
	protected ConnectionAdapter adapter;
	/**
	 * Becomes true after the first deletion and is sent as the updateData extra in every result
	 * intent built from then on.
	 */
	protected boolean deleteAction = false;
	
	/**
	 * Row layout handed to each adapter; onCreate sets it before the first updateView call, which
	 * reads it.
	 */
	protected int list_checkbox;
	
	public static final int COL_USERNAME = 0;
	public static final int COL_PASSWORD = 1;
	
	public static final int DEFAULT = 3; //recuperation sans selection
	public static final int CREATE_CONNECTION = 4;
	/**
	 * Returned with the spacename, username and password extras when a row or the connect item is
	 * chosen; DEFAULT above is set after deletions.
	 */
	public static final int LAUNCH_CONNECTION = 2;
	
	/**
	 * onContextItemSelected picks the handler by group id, so item ids may repeat across groups,
	 * as CONTEXT_MENU_DELETE_CONNECTION and MENU_QUIT are both 0.
	 */
	protected static final int MENU_GROUP_MAIN = 0;
	protected static final int MENU_GROUP_CONTEXT_CONNECTION = 1;
	protected static final int CONTEXT_MENU_DELETE_CONNECTION = 0;
	protected static final int CONTEXT_MENU_CONNECT = 1;
	
	/**
	 * MENU_QUIT also serves as the dialog id of the quit confirmation, next to ids 1 and 2 for the
	 * two delete dialogs.
	 */
	protected static final int MENU_QUIT = 0;
	protected static final int MENU_DELETE = 1;
	
	/**
	 * Keys used both in the row maps and as extras of the result intent.
	 */
	public static final String USERNAME = "username";
	public static final String SPACENAME = "spacename";
	public static final String PASSWORD = "password";

	/**
	 * Holds the last used connection under spaceName, userName and password; checkPreferences
	 * clears it when that connection is deleted.
	 */
	protected SharedPreferences lastConnection;
	
	/**
	 * Set from the long-pressed row just before showDialog(1); that dialog's yes button reads the
	 * field at click time, so one dialog serves whichever row was chosen last.
	 */
	protected Map<String, String> infoMapToDelete;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Config.init(getApplicationContext());
		
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
        // Tablets follow the sensor orientation and get their own layout; other devices stay in
        // portrait.
        if (Config.tab(metrics, getApplicationContext())){
            // Hide title
        	requestWindowFeature(Window.FEATURE_NO_TITLE);
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        	setContentView(R.layout.list_connections_tablet);
        }
        else{
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        	setContentView(R.layout.list_connections);
        }

		 list_checkbox = R.layout.list_checkbox;
		 
		 lastConnection = getSharedPreferences("EvletroViewer_lastConnection", 0);
		 
		 bd = new SaveConnection(this.getApplicationContext());		 
		 // Loaded before the list view is built, since both the adapter and getPassword work from
		 // this list.
		 listConnections = updateListConnections(bd);
		 
		 lv = (ListView) this.findViewById(R.id.ConnectionList);		 
		 lv.setTextFilterEnabled(true);
		 lv.setOnItemClickListener(listListener);

		 backButton = (Button) this.findViewById(R.id.BackButton);
		 menuButton = (Button) this.findViewById(R.id.MenuButton);
		 
		 adapter = updateView(lv, listConnections);
		 
		 // A long press on a row opens the per-connection menu; the menu button is registered
		 // separately in setEvents.
		 this.registerForContextMenu(lv);
		 
		 setEvents();
	}
	
	private void setEvents() {
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// onCreateContextMenu tells this button apart from the list by comparing the view,
				// and gives it the main menu.
				openContextMenu(v);
			}
		});
		this.registerForContextMenu(menuButton);
	}

	AdapterView.OnItemClickListener listListener = new AdapterView.OnItemClickListener() {
         @Override
		public void onItemClick(AdapterView<?> myAdapter, View myView, int myItemInt, long mylng) {
        	 // Each item is one of the maps built by listToMap; the password is looked up again in
        	 // listConnections and is null when no entry matches.
        	 Map row = (Map) myAdapter.getItemAtPosition(myItemInt);
        	 Intent intent = new Intent(); 
        	 intent.putExtra(SPACENAME, row.get(SPACENAME).toString());
        	 intent.putExtra(USERNAME, row.get(USERNAME).toString());
        	 intent.putExtra(PASSWORD, getPassword(listConnections, row.get(SPACENAME).toString(), row.get(USERNAME).toString()));
      		 intent.putExtra("updateData", deleteAction);
        	 setResult(LAUNCH_CONNECTION, intent);
        	 finish();
        }
     };
	
	/**
	 * Builds one map per stored entry with element 0 under SPACENAME, element 1 under USERNAME and
	 * element 2 under PASSWORD, and every row starts unchecked. An empty input gives an empty list.
	 */
	public List<Map<String, ?>> listToMap(List<String[]> myList){
		Iterator<String[]> myIt = myList.iterator();
		List<Map<String, ?>> toReturn = new ArrayList<Map<String, ?>>();
		while (myIt.hasNext()){
			// Each stored array needs at least three elements, or items[2] throws
			// ArrayIndexOutOfBoundsException.
			String[] items  = (String[])myIt.next();
			Map<String, String> mapItems = new HashMap<String, String>();
			mapItems.put(SPACENAME, items[0]);
			mapItems.put(USERNAME, items[1]);
			mapItems.put(PASSWORD, items[2]);
			mapItems.put("checked", "0");
			toReturn.add(mapItems);
		}
		return toReturn;
	}
	
	/**
	 * Returns the third element of the first entry whose space name and user name both match, or
	 * null when none does; with entries {a,u,p1} and {a,v,p2}, asking for a and v gives p2.
	 */
	public String getPassword (List<String[]> myList, String spacename, String username){
		String toReturn = null;
		for (String[] items : myList){
			if (items[0].equals(spacename) && items[1].equals(username))
				return items[2];
		}
		return toReturn;
	}
	
	/**
	 * Builds a new adapter over a fresh map list and installs it on the view, showing space name
	 * and user name in the Spacename and Username views; the given selection goes to the adapter,
	 * as deleteSelected does to keep rows still checked.
	 */
	public ConnectionAdapter updateView(ListView myListView, List<String[]> myList, List<Map<String, String>> mySelected){
		ConnectionAdapter myAdapter = new ConnectionAdapter(this.getApplicationContext(), listToMap(myList) , list_checkbox, 
				 new String[] {SPACENAME, USERNAME}, 
	                new int[] {R.id.Spacename, R.id.Username}, mySelected);
		myListView.setAdapter(myAdapter);
		return myAdapter;
	}
	
	/**
	 * Same as above with no earlier selection, so the adapter gets null.
	 */
	public ConnectionAdapter updateView(ListView myListView, List<String[]> myList){
		ConnectionAdapter myAdapter = new ConnectionAdapter(this.getApplicationContext(), listToMap(myList) , list_checkbox, 
				 new String[] {SPACENAME, USERNAME}, 
	                new int[] {R.id.Spacename, R.id.Username}, null);
		myListView.setAdapter(myAdapter);
		return myAdapter;
	}
	
	/**
	 * @param SaveConnection myBd
	 * @return List<String[]>
	 */
	public List<String[]> updateListConnections(SaveConnection myBd){
		List<String[]> myList = new ArrayList<String[]>();
		// The store is opened only for this read and closed again; the list built above is
		// replaced by whatever returnValues gives.
		myBd.open();
		myList = myBd.returnValues();
		myBd.close();
		return myList;
	}
	
	
	/**
	 * Deletes every checked row from storage, opening and closing the store once per row, then
	 * reloads the list and builds an adapter with no selection.
	 */
	public ConnectionAdapter deleteSelected (ListView myListView, List<Map<String, String>> mySelected, ConnectionAdapter myAdapter){
		Iterator<Map<String, String>> it = mySelected.iterator();
		Map<String, String> toDelete;

		while (it.hasNext()){
			toDelete = it.next();
			 bd.open();
			 bd.deleteValue(toDelete.get(SPACENAME), toDelete.get(USERNAME));
			 bd.close();
			 checkPreferences(toDelete);
				deleteAction = true;
		        Intent intent = new Intent();
		        intent.putExtra("updateData", deleteAction);
		        // Set on each pass, so the last call stands; an empty selection leaves the result
		        // as it was.
		        setResult(DEFAULT, intent);
		}
		listConnections = updateListConnections(bd);
        myAdapter = updateView(myListView, listConnections);
		// When no connection remains the activity finishes, with DEFAULT as its result if a row
		// was deleted.
		if (listConnections.size() == 0)
			finish();
		return myAdapter;
	}
	
	/**
	 * Deletes one row, then rebuilds the adapter while passing on the adapter's other checked
	 * rows; toDelete is taken out of that selection by map equality first.
	 */
	public ConnectionAdapter deleteSelected (ListView myListView, Map<String, String> toDelete, ConnectionAdapter myAdapter){
			 bd.open();
			 bd.deleteValue(toDelete.get(SPACENAME), toDelete.get(USERNAME));
			 bd.close();
			 checkPreferences(toDelete);
			 listConnections = updateListConnections(bd);
			 List<Map<String, String>> currentListChecked = myAdapter.getToDelete();
			 currentListChecked.remove(toDelete);
		     myAdapter = updateView(myListView, listConnections, currentListChecked);
				deleteAction = true;
		        Intent intent = new Intent();
		        intent.putExtra("updateData", deleteAction);
		        setResult(DEFAULT, intent);
		if (listConnections.size() == 0)
			finish();
		return myAdapter;
	}
	
	/**
	 * Compares against the saved last connection, with empty strings as defaults; when both space
	 * name and user name match, all three saved keys are removed in one commit.
	 */
	public void checkPreferences(Map<String, String> myList){
		String spacename = lastConnection.getString("spaceName", "");
		String username = lastConnection.getString("userName", "");
		if (spacename.equals(myList.get(SPACENAME)) && username.equals(myList.get(USERNAME))){
			SharedPreferences.Editor edit = lastConnection.edit();
			edit.remove("spaceName");
			edit.remove("userName");
			edit.remove("password");
			edit.commit();
		}
			
	}
	
	/**
	 * Dialog ids: 1 confirms deleting the row held in infoMapToDelete, 2 confirms deleting every
	 * checked row, MENU_QUIT (0) confirms quitting; any other id gives null.
	 */
	@Override
	public AlertDialog onCreateDialog(int id){
		AlertDialog dialog = null;
        if (id == 1){
           
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.alt_delete))
                   .setCancelable(false)
                   .setPositiveButton(getString(R.string.lbl_yes), new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
         			        adapter = deleteSelected (lv, infoMapToDelete, adapter); 
                       }
                   })
                   .setNegativeButton(getString(R.string.lbl_no), new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                       }
                   });
            dialog = builder.create();
    
        }
        else if (id == 2){
            
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.alt_delete))
                   .setCancelable(false)
                   .setPositiveButton(getString(R.string.lbl_yes), new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
       			      // Reads the adapter's selection when yes is clicked, not when the dialog was
       			      // built.
       			      adapter = deleteSelected (lv, adapter.getToDelete(), adapter);
                       }
                   })
                   .setNegativeButton(getString(R.string.lbl_no), new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                       }
                   });
            dialog = builder.create();
    
        }
		else if (id == MENU_QUIT){
		            AlertDialog.Builder builder = new AlertDialog.Builder(this);
		            builder.setMessage(getString(R.string.alt_quit))
		                   .setCancelable(false)
		                   .setPositiveButton(getString(R.string.lbl_yes), new DialogInterface.OnClickListener() {
		                       public void onClick(DialogInterface dialog, int id) {
		                    	    // Result 1 is the quit signal that onActivityResult also
		                    	    // passes up.
		                    	    setResult(1);
		                    	    finish();
		                       }
		                   })
		                   .setNegativeButton(getString(R.string.lbl_no), new DialogInterface.OnClickListener() {
		                       public void onClick(DialogInterface dialog, int id) {
		                            dialog.cancel();
		                       }
		                   });
		            dialog = builder.create();			
		        }

        return dialog;
    }
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (v == menuButton){
			createMainMenu(menu);
		}
		else {
			createContextMenuConnexion(menu, menuInfo);
		}

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch(item.getGroupId()){
			case MENU_GROUP_MAIN:
				return onMenuMainItemSelected(item);
			case MENU_GROUP_CONTEXT_CONNECTION:
				return onMenuConnectionListItemSelected(item);
		}
		return false;
	}

	private void createMainMenu(ContextMenu menu){
		// The delete item appears only while at least one row is checked.
		if (adapter.getToDelete().size() > 0){
			menu.add(MENU_GROUP_MAIN, MENU_DELETE, 0, getString(R.string.lbl_delete));
		}
		menu.add(MENU_GROUP_MAIN, MENU_QUIT, 0, getString(R.string.lbl_quit));
	}
	
	private void createContextMenuConnexion(ContextMenu menu, ContextMenu.ContextMenuInfo menuInfo){
		menu.add(MENU_GROUP_CONTEXT_CONNECTION, CONTEXT_MENU_DELETE_CONNECTION, 0, getString(R.string.lbl_delete_this_connection));
		menu.add(MENU_GROUP_CONTEXT_CONNECTION, CONTEXT_MENU_CONNECT, 0, getString(R.string.btn_connect));
	}
	
	private Boolean onMenuMainItemSelected(MenuItem item){
		switch(item.getItemId()){
			case MENU_DELETE:
				showDialog(2);
				return true;
			case MENU_QUIT:
				showDialog(MENU_QUIT);
				return true;
			default:
				return false;
		}
	}
	
	private boolean onMenuConnectionListItemSelected(MenuItem item){
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// Space name and user name are read back from the row's text views, so they are the values
		// as displayed; the casts below assume plain String text.
		TextView spacename = (TextView) menuInfo.targetView.findViewById(R.id.Spacename);
		TextView username = (TextView) menuInfo.targetView.findViewById(R.id.Username);
		Map<String, String> infoMap = new HashMap<String, String>(); 
		infoMap.put(SPACENAME, (String) spacename.getText()); 
		infoMap.put(USERNAME, (String) username.getText());
		
		switch(item.getItemId()){
			case CONTEXT_MENU_DELETE_CONNECTION:
				// Must be set before showDialog(1), whose yes button deletes whatever this field
				// holds.
				infoMapToDelete = infoMap;		    	
				showDialog(1);
				return true;
			case CONTEXT_MENU_CONNECT:
				Intent intent = new Intent(); 
				intent.putExtra(SPACENAME, infoMap.get(SPACENAME));
				intent.putExtra(USERNAME, username.getText());
				intent.putExtra(PASSWORD, getPassword(listConnections, infoMap.get(SPACENAME), infoMap.get(USERNAME)));
				intent.putExtra("updateData", deleteAction);
				setResult(LAUNCH_CONNECTION, intent);
				finish();
				return true;	
		}
		return false;
	}
	
	/**
	 * override on key up to capture menu button pressed
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
	    // get the pressed key
	    if (keyCode == KeyEvent.KEYCODE_MENU) {
	    	// Sends the hardware menu key to the same menu as the on-screen menu button.
	    	openContextMenu(menuButton);
	        return true; //return true to tell the os we've handled the event
	    }
	    // do not forget the default behavior:
	    return super.onKeyUp(keyCode, event);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // propagate a quit request coming back from the child activity
	    if (requestCode == 0){
	    	// Only request code 0 with result 1 is acted on, passing the quit up to this
	    	// activity's caller; other results are ignored.
	    	if (resultCode == 1){
	    		setResult(1);
	    		finish();
	    	}
	    }
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
