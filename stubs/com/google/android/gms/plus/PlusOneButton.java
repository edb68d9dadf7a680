// Stand-in for Google Play services' +1 button (com.google.android.gms.plus.PlusOneButton), which
// no registry serves: written from this app's calls only. A plain "+1" button; with no Google+
// service a tap hands the listener an intent that opens the page's URL.
package com.google.android.gms.plus;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

public class PlusOneButton extends Button {

	public interface OnPlusOneClickListener {
		void onPlusOneClick(Intent intent);
	}

	private String url;
	private OnPlusOneClickListener listener;

	public PlusOneButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setText("+1");
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onPlusOneClick(url != null ? new Intent(Intent.ACTION_VIEW, Uri.parse(url)) : null);
				}
			}
		});
	}

	public void initialize(String url, OnPlusOneClickListener listener) {
		this.url = url;
		this.listener = listener;
	}
}
