package org.evletro.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.BraviRa.R;

/**
 * This adapter class is the adapter for contact list view
 */
public class ContactListAdapter extends SimpleAdapter {
	protected List<Map<String, Object>> myData;

	protected Context mContext;

	protected String sortMode;

	/**
	 * Instantiates a new contact list adapter.
	 * 
	 * @param context
	 *            the context
	 * @param data
	 *            the data
	 * @param resource
	 *            the resource
	 * @param from
	 *            the from
	 * @param to
	 *            the to
	 */
	public ContactListAdapter(Context context,
			List<Map<String, Object>> data, int resource, String[] from,
			int[] to) {
		super(context, data, resource, from, to);
		// from must have at least one key; its first key picks the sort mode.
		sortMode = "";
		myData = data;
		// The sort mode only decides which field shows an anonymous contact's login.
		sortMode = from[0];
	}

	/**
	 * Gets the position contact.
	 * 
	 * @param contactid
	 *            the contactid
	 * @return the position contact
	 */
	public Integer getPositionContact(String contactid) {
		Iterator<Map<String, Object>> iterator = myData.iterator();
		Map<String, Object> m = new HashMap<String, Object>();

		while (iterator.hasNext()) {
			m = iterator.next();
			// Every row needs a non-null "contactid"; the match returns the stored "position", or
			// -1 if none matches.
			if (m.get("contactid").toString().equals(contactid))
				return ((Integer) m.get("position"));
		}

		return -1;
	}

	/**
	 * Gets the row data.
	 * 
	 * @param position
	 *            the position
	 * @return the row data
	 */
	public Map<String, Object> getRowData(int position) {
		return this.myData.get(position);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.SimpleAdapter#getView(int, android.view.View,
	 * android.view.ViewGroup)
	 */
	@Override
	@SuppressWarnings("unchecked")
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		ImageView imgNote;
		Map<String, Object> m = (Map<String, Object>) getItem(position);
		// getItem reads SimpleAdapter's list, which may be a filtered list. The stored "position"
		// leads back to the row in myData, so every row must hold its own index there.
		int realposition = ((Integer) m.get("position")).intValue();

		TextView firstNameData, lastNameData, emailData;
		// Retrieve text view items
		firstNameData = (TextView) view.findViewById(R.id.FirstName);
		lastNameData = (TextView) view.findViewById(R.id.LastName);
		emailData = (TextView) view.findViewById(R.id.Email);

		Map<String, Object> currentRow = this.getRowData(realposition);
		
		
		// "type" must be present and parse as an int, or this throws.
		int type = Integer.parseInt(currentRow.get("type").toString());

		if (type != 2) {
			if (currentRow.get("firstname") != null)
				firstNameData.setText(currentRow.get("firstname").toString());
			if (currentRow.get("lastname") != null)
				lastNameData.setText(currentRow.get("lastname").toString());
			if (currentRow.get("email") != null) {
				emailData.setText(currentRow.get("email").toString());
			} else if (currentRow.get("login") != null) {
				emailData.setText(currentRow.get("login").toString());
			}
		} else {
			// Sort mode should be taken into account for an anonymous contact
			if (sortMode.equals("email")) {
				emailData.setText(currentRow.get("login").toString());
				firstNameData.setText("");
				lastNameData.setText("");
			} else if (sortMode.equals("lastname")) {
				lastNameData.setText(currentRow.get("login").toString());
				firstNameData.setText("");
				emailData.setText("");
			} else if (sortMode.equals("firstname")) {
				firstNameData.setText(currentRow.get("login").toString());
				lastNameData.setText("");
				emailData.setText("");
			}
		}
		imgNote = (ImageView) view.findViewById(R.id.IconContact);
		// Types other than 0, 1 or 2 keep whatever icon the recycled view had.
		if (currentRow.get("type") != null)
			switch (Integer.parseInt(currentRow.get("type").toString())) {
			case 0:
				// normal user
				imgNote.setImageResource(R.drawable.contact_icon);
				break;
			case 1:
				// Advanced user
				imgNote.setImageResource(R.drawable.icon_advanced);
				break;
			case 2:
				// anonymous user
				imgNote.setImageResource(R.drawable.icon_anonymous);
				break;
			}
		return view;
	}
}
