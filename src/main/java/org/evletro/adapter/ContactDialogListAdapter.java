package org.evletro.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.BraviRa.R;

/**
 * This ListAdapter is made for handling contact list checkboxes in the adapter
 */
public class ContactDialogListAdapter extends SimpleAdapter {

	/** The m context. */
	protected Context mContext;

	/** The my data. */
	protected List<Map<String, Object>> myData;

	/**
	 * Instantiates a new contact dialog list adapter.
	 * 
	 * @param context
	 *            the m context
	 * @param data
	 *            the data
	 * @param resource
	 *            the resource
	 * @param from
	 *            the from
	 * @param to
	 *            the to
	 */
	public ContactDialogListAdapter(Context context, List<Map<String, Object>> data, int resource, String[] from, int[] to) {
		
		super(context, data, resource, from, to);
		// Clone data handling
		this.myData = new ArrayList<Map<String, Object>>(data);
		
		// Every row starts unchecked, which lets getSelected unbox "checked" without a null check.
		for (int i = 0; i < myData.size(); i++) {
			myData.get(i).put("checked", new Boolean(false));
		}
	}

	/**
	 * Instantiates a new contact dialog list adapter.
	 * 
	 * @param context
	 *            the m context
	 * @param data
	 *            the data
	 * @param resource
	 *            the resource
	 * @param from
	 *            the from
	 * @param to
	 *            the to
	 * @param contactIds
	 *            the contacts to check initially
	 */
	public ContactDialogListAdapter(Context context, List<Map<String, Object>> data, int resource, String[] from, int[] to, List<Map<String, Object>> contactIds) {

		super(context, data, resource, from, to);
		// Clone data handling
		this.myData = new ArrayList<Map<String, Object>>(data);

		for (int i = 0; i < myData.size(); i++) {
			myData.get(i).put("checked", new Boolean(false));
		}

		// Each entry needs a "contactid"; ids with no matching row are skipped.
		for (int i = 0; i < contactIds.size(); i++) {
			int position = getPositionContact(contactIds.get(i).get("contactid").toString());
			if (position >= 0) {
				myData.get(position).put("checked", new Boolean(true));
			}
		}
	}

	/**
	 * Find out position by contact id.
	 * 
	 * @param conId
	 *            the con id
	 * @return the position contact
	 */
	public Integer getPositionContact(String conId) {
		// Returns the index in myData, unlike ContactListAdapter, which returns the stored
		// "position".
		Iterator<Map<String, Object>> iterator = myData.iterator();
		Map<String, Object> m = new HashMap<String, Object>();
		int i = 0;

		while (iterator.hasNext()) {
			m = iterator.next();
			if (m.get("contactid").toString().equals(conId))
				return i;
			i++;
		}

		return -1;
	}

	/**
	 * Gets the selected.
	 * 
	 * @return the selected
	 */
	public List<Map<String, Object>> getSelected() {
		List<Map<String, Object>> selectedContacts = new ArrayList<Map<String, Object>>();
		Iterator<Map<String, Object>> iterator = myData.iterator();
		Map<String, Object> m = new HashMap<String, Object>();
		while (iterator.hasNext()) {
			m = iterator.next();
			// Relies on every row having a Boolean "checked" set by the constructor.
			if ((Boolean) m.get("checked")) {
				selectedContacts.add(m);
			}
		}
		return (selectedContacts);
	}

	/**
	 * Gets the row data.
	 * 
	 * @param position
	 *            the position of the row in mydata
	 * @return the row data
	 */
	public Map<String, Object> getRowData(int position) {
		return myData.get(position);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.SimpleAdapter#getView(int, android.view.View,
	 * android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {		
		View view = super.getView(position, convertView, parent);
		// Main row data for current position
		Map<String, Object> row = myData.get(position);
		TextView firstName = (TextView) view.findViewById(R.id.FirstName);
		TextView lastName = (TextView) view.findViewById(R.id.LastName);
		TextView email = (TextView) view.findViewById(R.id.Email);
		// "type" must be present and parse as an int, or this throws.
		int type = Integer.parseInt(row.get("type").toString());
		// Type 2 rows show only their login, which must be non-null, in the first-name field and
		// clear the others.
		if (type != 2) {
			// For other types a null field leaves the text the view already had.
			if (row.get("firstname") != null)
				firstName.setText(row.get("firstname").toString());

			if (row.get("lastname") != null)
				lastName.setText(row.get("lastname").toString());

			if (row.get("email") != null) {
				email.setText(row.get("email").toString());
			} else if (row.get("login") != null) {
				email.setText(row.get("login").toString());
			}
		} else {
			firstName.setText(row.get("login").toString());
			lastName.setText("");
			email.setText("");
		}

		CheckBox myCheckbox = (CheckBox) view
				.findViewById(R.id.CheckBoxContact);

		// Clickable area of the whole row
		RelativeLayout mainLine = (RelativeLayout) view
				.findViewById(R.id.clickRow);

		// The checkbox is set from the row on every bind because recycled views keep the previous
		// row's state.
		if (row.containsKey("checked") && (Boolean) row.get("checked"))
			myCheckbox.setChecked(true);
		else
			myCheckbox.setChecked(false);

		// Set check box listener: keep the row's checked state in sync.
		myCheckbox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox cb = (CheckBox) v;

				if (cb.isChecked())
					row.put("checked", new Boolean(true));
				else
					row.put("checked", new Boolean(false));
			}
		});

		// Per line click handling - Same functionality as a checkbox click
		// listener
		mainLine.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The row click toggles the box first, then stores the new state, so it matches a
				// direct checkbox click.
				myCheckbox.setChecked(!myCheckbox.isChecked());
				// Toggle the checkbox and store the new state in the row
				if (myCheckbox.isChecked() == true)
					row.put("checked", new Boolean(true));
				else
					row.put("checked", new Boolean(false));
			}
		});
		return view;
	}
}
