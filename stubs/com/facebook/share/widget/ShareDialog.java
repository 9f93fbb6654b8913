/*
 * Stand-in for the Facebook SDK's ShareDialog (com.facebook.android:facebook-common), a sign-in
 * service: it logs the link it was asked to share and contacts nothing.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.util.Log;

import com.facebook.share.model.ShareLinkContent;

public final class ShareDialog {

	public static void show(Activity activity, ShareLinkContent content) {
		Log.i("ShareDialog", "share " + content.getContentUrl());
	}
}
