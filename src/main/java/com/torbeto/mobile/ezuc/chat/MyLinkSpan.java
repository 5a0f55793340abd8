package com.torbeto.mobile.ezuc.chat;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;

/**
 * A link in message text. A tap opens the url in the browser; a url without a scheme (e.g.
 * "www.example.com") gets "http://".
 */
public class MyLinkSpan extends ClickableSpan {
    private final String mUrl;

    public MyLinkSpan(String url) {
        mUrl = url;
    }

    @Override
    public void onClick(View widget) {
        String url = mUrl.contains("://") ? mUrl : "http://" + mUrl;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            widget.getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e("MyLinkSpan", "no activity for " + url, e);
        }
    }
}
