/*
 * Shows an intro web page in a WebView. The page address is built from an entry in the server list
 * and the device language. getPageUriStr reads the entry at index, drops everything from the first
 * colon on, and picks a language path. The path is tw, cn, ja or ko, with en as the fallback.
 * index then moves forward on every call.
 */
package com.torbeto.mobile.ezuc.setting;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.UCBaseActivity;
import com.torbeto.mobile.ezuc.util.CommonUtil;
import com.torbeto.mobile.ezuc.util.TitleBarController;
import com.torbeto.mobile.ezuc.util.UCDSUtil;

import java.util.List;

public class WebViewActivity extends UCBaseActivity implements View.OnClickListener {
	private WebView webView = null;
	/**
	 * Position in the server list for the next getPageUriStr call; incremented on every call, even
	 * when out of range.
	 */
	private int index = 0;

	@Override
	public int getViewLayoutId() {
		return R.layout.webview;
	}

	@Override
	public void initialView(Bundle savedInstanceState) {
		initialGlobalView();
		webView = (WebView) findViewById(R.id.webView1);

		// Fixes text zoom at 100 percent, so the page ignores the system font scale.
		webView.getSettings().setTextZoom(100);
		webView.getSettings().setAllowFileAccess(false);
		webView.getSettings().setJavaScriptEnabled(true);

		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}
		});

		String uriStr = getPageUriStr();
		webView.loadUrl(uriStr);

	}

	private String getPageUriStr() {
		List<String> ipList = UCDSUtil.getServerIpList(this);
		String uriStr = null;
		if (index < ipList.size()) {
			String domain = ipList.get(index).split(":")[0];
			uriStr = CommonUtil.isTraditionalChinese(this) ? Uri.parse("https://" + domain + "/intro/ezuc/tw").toString() : CommonUtil.isSimpleChinese(this)
					? Uri.parse("https://" + domain + "/intro/ezuc/cn").toString() : CommonUtil.isJapan(this)
					? Uri.parse("https://" + domain + "/intro/ezuc/ja").toString() : CommonUtil.isKoren(this)
					? Uri.parse("https://" + domain + "/intro/ezuc/ko").toString()
					: Uri.parse("https://" + domain + "/intro/ezuc/en").toString();
		}
		index += 1;
		return uriStr;
	}

	private void initialGlobalView() {

		TitleBarController titleBarController = getTitleBarController();

		titleBarController.reset();
		// No fragment back stack here, so back simply closes the activity.
		titleBarController.enableNaviBackGroup(v -> finish());
		titleBarController.enableMainTitle(R.string.fun_title_function_intro);

		getSearchBarController().showSearch(false);

	}

	@Override
	public void onClick(View view) {

	}
}
