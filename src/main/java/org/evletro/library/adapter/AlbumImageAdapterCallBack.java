/*
 * Declares two callbacks: one with no arguments, one taking an item position.
 */
package org.evletro.library.adapter;

public interface AlbumImageAdapterCallBack {
	
	public void onCheckChange();
	
	public void clickItem(int position);

}
