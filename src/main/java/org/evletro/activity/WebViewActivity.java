package org.evletro.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.evletro.Config;

/**
 * Shows a page of the mobile site: the print page ("print", with the session, the album
 * parameters and either the exchange id or the raw file id list; none of them for the cart),
 * or the account and subscription pages ("manage_account", "manage_subscriptions").
 */
public class WebViewActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);
		webView.loadUrl(getPageUrl(getIntent()));
	}

	/**
	 * The page asked for by the intent's action and extras.
	 */
	protected String getPageUrl(Intent intent) {
		if ("manage_account".equals(intent.getAction())) {
			return Config.USER_ACCOUNT_URL;
		} else if ("manage_subscriptions".equals(intent.getAction())) {
			return Config.SUBSCRIPTION_URL;
		}
		String query = "";
		if (intent.getStringExtra("sessionid") != null) {
			query += "&sessionid=" + Uri.encode(intent.getStringExtra("sessionid"));
		}
		if (intent.getStringExtra("paramPhotoPrint") != null) {
			// already "albumId=<id>"
			query += "&" + intent.getStringExtra("paramPhotoPrint");
		}
		if (intent.getStringExtra("exchangeId") != null) {
			query += "&exchangeId=" + Uri.encode(intent.getStringExtra("exchangeId"));
		} else if (intent.getStringExtra("listPhotoPrint") != null) {
			query += "&listPhotoPrint=" + Uri.encode(intent.getStringExtra("listPhotoPrint"));
		}
		return query.isEmpty() ? Config.PRINT_URL : Config.PRINT_URL + "?" + query.substring(1);
	}
}
