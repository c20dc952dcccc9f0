package org.evletro;

import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The Class MyPath.
 */
public class MyPath {
	
	/** The text view. */
	public ArrayList<TextView> textView;	
	
	/** The infos. */
	private ArrayList<Map<String, Object>> infos;
	
	/** The position. */
	private int position;
	
	/** The upload gestion mode. */
	private boolean uploadGestionMode;


	/**
	 * Instantiates a new my path.
	 */
	public MyPath() {
		this.uploadGestionMode = false;
		this.position = 0;
		this.textView = new ArrayList<TextView>();
		this.textView.add(null);
		this.infos = new ArrayList<Map<String, Object>>();

		ArrayList<Map<String, Object>> information = new ArrayList<Map<String, Object>>();
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("nbPhotos", 0);
		values.put("number", 0);
		values.put("folderid", null);
		values.put("information", information);
		this.infos.add(this.position, values);
	}

	/**
	 * Next.
	 *
	 * @param textView the text view
	 */
	public void next(TextView textView) {
		this.textView.add(textView);
	}

	/**
	 * Removes the all text view.
	 */
	public void removeAllTextView() {
		this.textView.subList(1, this.textView.size()).clear();
	}

	/**
	 * Removes the all infos.
	 */
	public void removeAllInfos() {
		this.infos.subList(1, this.infos.size()).clear();
	}

	/**
	 * Removes the all text view after.
	 *
	 * @param position the position
	 */
	public void removeAllTextViewAfter(int position) {
		this.textView.subList(position + 1, this.textView.size()).clear();
	}

	/**
	 * Removes the all infos after.
	 *
	 * @param position the position
	 */
	public void removeAllInfosAfter(int position) {
		this.infos.subList(position + 1, this.infos.size()).clear();
	}

	/**
	 * Next.
	 *
	 * @param folderid the folderid
	 * @param label the label
	 */
	public void next(String folderid, String label) {
		// its a new folder, we save its link
		this.position++;
		ArrayList<Map<String, Object>> information = new ArrayList<Map<String, Object>>();
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("label", label);
		values.put("folderid", folderid);
		values.put("nbPhotos", 0);
		values.put("number", 0);
		values.put("information", information);
		this.infos.add(this.position, values);
	}

	/**
	 * Sets the information.
	 *
	 * @param information the new information
	 */
	public void setInformation(ArrayList<Map<String, Object>> information) {
		Map<String, Object> values = this.infos.get(this.position);
		values.put("information", information);
		this.infos.set(this.position, values);
	}

	/**
	 * Gets the information.
	 *
	 * @return the information
	 */
	public ArrayList<Map<String, Object>> getInformation() {
		ArrayList<Map<String, Object>> information = new ArrayList<Map<String, Object>>();
		
		if(uploadGestionMode) {
			ArrayList<Map<String, Object>> i = (ArrayList<Map<String, Object>>) this.infos.get(this.position).get("information");
			
			for (int index = 0; index < i.size(); index++) {
				if(i.get(index).get("type").toString().equals("folder") || (i.get(index).get("allowupload") != null && ((Integer) i.get(index).get("allowupload")) == 1))
					information.add(i.get(index));
			}
		} else {
			information = (ArrayList<Map<String, Object>>) this.infos.get(this.position).get("information");
		}
		
		return information;
	}
	
	/**
	 * Gets the information.
	 *
	 * @param position the position
	 * @return the information
	 */
	public ArrayList<Map<String, Object>> getInformation(int position) {
		ArrayList<Map<String, Object>> information = new ArrayList<Map<String, Object>>();
		
		if(uploadGestionMode) {	
			ArrayList<Map<String, Object>> i = (ArrayList<Map<String, Object>>) this.infos.get(position).get("information");
	
			for (int index = 0; index < i.size() ; index++) {
				if(i.get(index).get("type").toString().equals("folder") || (i.get(index).get("allowupload") != null && ((Integer) i.get(index).get("allowupload")) == 1))
					information.add(i.get(index));
			}
		} else {
			information = (ArrayList<Map<String, Object>>) this.infos.get(position).get("information");
		}
		
		return information;
	}
	
	/**
	 * Gets the infos.
	 *
	 * @return the infos
	 */
	public ArrayList<Map<String, Object>> getInfos() {
		return this.infos;
	}

	/**
	 * Gets the parent id.
	 *
	 * @return the parent id
	 */
	public String getParentId() {
		return (String) this.infos.get(this.position - 1).get("folderid");
	}

	/**
	 * Gets the folder id.
	 *
	 * @return the folder id
	 */
	public String getFolderId() {
		return (String) this.infos.get(this.position).get("folderid");
	}

	/**
	 * Gets the label.
	 *
	 * @return the label
	 */
	public String getLabel() {
		return (String) this.infos.get(this.position).get("label");
	}

	/**
	 * Sets the nb photos.
	 *
	 * @param nbPhotos the new nb photos
	 */
	public void setNbPhotos(int nbPhotos) {
		Map<String, Object> values = this.infos.get(this.position);
		values.put("nbPhotos", nbPhotos);
		this.infos.set(this.position, values);
	}

	/**
	 * Sets the number.
	 *
	 * @param number the new number
	 */
	public void setNumber(int number) {
		Map<String, Object> values = this.infos.get(this.position);
		values.put("number", number);		
		this.infos.set(this.position, values);
	}

	// define the number of photos that the user can see at the folder
	/**
	 * Gets the nb photos.
	 *
	 * @return the nb photos
	 */
	public int getNbPhotos() {
		return (Integer) this.infos.get(this.position).get("nbPhotos");
	}

	/**
	 * Gets the number.
	 *
	 * @return the number
	 */
	public int getNumber() {
		return (Integer) this.infos.get(this.position).get("number");
	}

	// return to a specific folder link
	/**
	 * Sets the position.
	 *
	 * @param position the new position
	 */
	public void setPosition(int position) {
		if(position == 0) { 
		        // back to level 0: drop everything but the root entry
				removeAllInfos();
				removeAllTextView();
		} else {
				removeAllInfosAfter(position);
				removeAllTextViewAfter(position);
		}
		
		this.position = position;		
	}

	/**
	 * Previous.
	 */
	public void previous() {
		if(this.getPosition() != 0) 
			setPosition(this.position - 1);		
	}

	/**
	 * Gets the position.
	 *
	 * @return the position
	 */
	public int getPosition() {
		return this.position;
	}
	
	/**
	 * Gets the text views.
	 *
	 * @return the text views
	 */
	public ArrayList<TextView> getTextViews() {
		return this.textView;
	}

	/**
	 * Sets the upload mode.
	 *
	 * @param uploadGestionMode the new upload mode
	 */
	public void setUploadMode(boolean uploadGestionMode) {
		this.uploadGestionMode = uploadGestionMode;
	}	
	
	/**
	 * Gets the upload mode.
	 *
	 * @return the upload mode
	 */
	public boolean getUploadMode() {
		return this.uploadGestionMode;
	}	
}
