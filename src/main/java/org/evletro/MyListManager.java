package org.evletro;

import java.util.ArrayList;
import java.util.Map;

/**
 * Hands the album's photo list from AlbumActivity to GalleryActivity and ChromeCastActivity:
 * the same list object, not a copy.
 */
public class MyListManager {

	/** The list shared between the screens. */
	private static ArrayList<Map<String, Object>> list;

	public MyListManager() {
	}

	public MyListManager(ArrayList<Map<String, Object>> list) {
		MyListManager.list = list;
	}

	public ArrayList<Map<String, Object>> getList() {
		return list;
	}
}
