/*
 * Copies the text of a shared intent to the clipboard, shows a short toast and finishes at once,
 * so the activity never stays on screen. For a vCard stream, the contact URI is queried and its
 * cursor moved to the first row; the copied text still comes from EXTRA_TEXT.
 */
package com.renvarex.fliper;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.widget.Toast;

public class SendToClipboard extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

		Intent intent = getIntent();

		if (intent.hasExtra(Intent.EXTRA_STREAM)
				&& "text/x-vcard".equals(intent.getType())) {
			Uri uri = (Uri) intent.getExtras().get(Intent.EXTRA_STREAM);
			Cursor contact = managedQuery(uri, null, null, null, null);
			if (contact != null && !contact.isFirst()) {
				contact.moveToFirst();
			}
		}

		CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);

		clipboardManager.setText(text);

		Toast.makeText(this, R.string.text_CopyLink, Toast.LENGTH_SHORT).show();

		finish();
	}
}
