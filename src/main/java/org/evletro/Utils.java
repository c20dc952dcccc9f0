/*
 * Turns a byte count into a rounded value with a localized unit label, and maps an XML-RPC fault
 * code to a localized error message, opening a browser in one case.
 */
package org.evletro;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.BraviRa.R;
import org.caltetec.android.XMLRPCFault;

/**
 * The Class Utils.
 */
public class Utils {
	
	/**
	 * Sets the size unit.
	 *
	 * @param size the size
	 * @param context the context
	 * @return the string
	 */
	public static String setSizeUnit(float size, Context context){
		int i=0;
		// Divides by 1024 while the value is at least 1024, counting steps; 1536 gives 1.5 after
		// one step, so i is 1.
		while(size >= 1024){
			size /= 1024;
			i++;
		}
		
		// Keeps two decimals: 1.23456 becomes 123.456, rounds to 123, then 1.23.
		size = (float) Math.round(size*100)/100;
		
		String unit = context.getString(R.string.lbl_bytes);
		
		// Steps 1 to 4 pick the kilobyte through terabyte labels; zero steps keep the bytes label.
		switch(i){
		case 1:
			unit = context.getString(R.string.lbl_kb);
			break;
		case 2:
			unit = context.getString(R.string.lbl_mb);			
			break;
		case 3:
			unit = context.getString(R.string.lbl_gb);	
			break;
		case 4:
			unit = context.getString(R.string.lbl_tb);	
			break;
		}
		
		return String.valueOf(size)+" "+unit;
	}	
	
	/**
	 * Manage fault code.
	 *
	 * @param evletroError the evletro error
	 * @param context the context
	 * @return the string
	 */
	public static String manageFaultCode(XMLRPCFault evletroError, Context context) {
		String errorMessage = "";
		
		// Codes 202, 203, 205 and 206 share one message, any code below 202 gets the
		// internal-error text, and unmatched codes get the unknown-error text.
		if(evletroError.getFaultCode() == 300)
			errorMessage = context.getString(R.string.err_authentification_failed);
		else if(evletroError.getFaultCode() == 202 || evletroError.getFaultCode() == 203 || evletroError.getFaultCode() == 205 || evletroError.getFaultCode() == 206)
			errorMessage = context.getString(R.string.txt_evletro_unavailable);
		else if(evletroError.getFaultCode() < 202) // internal errors
			errorMessage = context.getString(R.string.err_internal_evletro);
		else if(evletroError.getFaultCode() == 220) {
			// account not active
			String faultString = evletroError.getFaultString();
			int index = faultString.indexOf("moreInfoURL=");

			if(index > -1) {
				// Everything after the marker is taken as the URL; the new-task flag lets a
				// non-activity context start the browser.
				String url = faultString.substring(index+"moreInfoURL=".length());
				Intent browserIntent = new Intent(Intent.ACTION_VIEW);
				browserIntent.setData(Uri.parse(url));
				browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(browserIntent);
			}

			errorMessage = context.getString(R.string.err_account_disabled);
		} else
			errorMessage = context.getString(R.string.alt_unknown_error);

		return errorMessage;
	}
}
