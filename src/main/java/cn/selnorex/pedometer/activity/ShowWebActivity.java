/*
 * Shows a web page in a WebView on a window without a title bar. onCreate removes the title before
 * setting the layout, finds the WebView, then loads the URL from the "loadingUrl" extra, or a
 * fixed default when the intent has no extras. It then reads the display size into widthPixels and
 * heightPixels.
 */
package cn.selnorex.pedometer.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Window;
import android.webkit.WebView;

import cn.technaxx.activity.R;

/**
 * 用于显示网页，使用的时候需要传递进来链接地址
 * 
 */
public class ShowWebActivity extends Activity {

	private final String TAG = "ShowWebActivity";
	private String loadingUrl;

	private WebView webview;

	private int widthPixels;
	private int heightPixels;
	
	public static String strDate = "";
	public static String strTime = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.i(TAG, "-->>showWebActivity");
		// Must come before setContentView; requesting a window feature after content is set throws
		// AndroidRuntimeException.
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 隐藏标题
		setContentView(R.layout.showwebmain);
		// findView must run before init, because init calls loadUrl on webview.
		findView();
		init();

		DisplayMetrics metrics = new DisplayMetrics();
		// getMetrics fills metrics with the default display's size in pixels.
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics); // 获取分辨率
		widthPixels = metrics.widthPixels;
		heightPixels = metrics.heightPixels;
		Log.i(TAG, ">>metrics.toString:" + metrics.toString());
		Log.i(TAG, ">>widthPixels:" + widthPixels);
		Log.i(TAG, ">>heightPixels:" + heightPixels);
		setListeners();

	}

	public void findView() {
		webview = (WebView) this.findViewById(R.id.webview);

	}

	public void init() {
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// If extras exist but lack "loadingUrl", getString returns null, and that null reaches
			// loadUrl instead of the default.
			loadingUrl = bundle.getString("loadingUrl");
		} else {
			loadingUrl = "http://www.vendor.example/";
		}
		Log.d(TAG, "cur url is " + loadingUrl);
		webview.loadUrl(loadingUrl);
	}

	public void setListeners() {
	}
}
