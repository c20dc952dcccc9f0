package org.evletro;

import android.content.Context;

import org.BraviRa.R;

/**
 * The Class Config.
 */
public class Config extends org.evletro.library.Config {
	
	/**
	 * Inits the Evletro client.
	 *
	 * @param context the context
	 */
	public static void init(Context context) {
		Config.setDomain(context.getString(R.string.service_host));
		Config.setAPIKEY(context.getString(R.string.api_key));
		Config.setSecuredProtocol("https");
    }
}
