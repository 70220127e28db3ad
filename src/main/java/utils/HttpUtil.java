package utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Blocking HTTP calls to the app's server; callers run them on worker threads. httpReq returns the
 * HTTP status, or -2 (bad request or URL, the old ClientProtocolException) or -4 (IOException);
 * the reply body is left in httpResponseResult ("" when there is none).
 */
public class HttpUtil {

	private static final String TAG = "HttpUtil";

	private Context mContext;

	public String httpResponseResult = "";

	public HttpUtil() {
	}

	public HttpUtil(Context context) {
		mContext = context;
	}

	/** method "post" sends params as a form body; any other method sends them as the query. */
	public int httpReq(String method, String url, String params) {
		httpResponseResult = "";
		try {
			String body = encode(params);
			boolean post = "post".equalsIgnoreCase(method);
			if (!post && !"".equals(body)) {
				url += (url.indexOf('?') == -1 ? "?" : "&") + body;
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(15000);
			if (post) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream os = conn.getOutputStream();
				os.write(body.getBytes("UTF-8"));
				os.close();
			}
			int status = conn.getResponseCode();
			InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
			if (in != null) {
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				byte[] b = new byte[4096];
				for (int n; (n = in.read(b)) > 0;) {
					buf.write(b, 0, n);
				}
				in.close();
				httpResponseResult = buf.toString("UTF-8");
			}
			conn.disconnect();
			Logger.d(TAG, status + " " + url + " -> " + httpResponseResult);
			return status;
		} catch (MalformedURLException e) {
			Logger.e(TAG, "bad url " + url);
			return -2;
		} catch (IllegalArgumentException e) {
			Logger.e(TAG, "bad request " + url);
			return -2;
		} catch (IOException e) {
			Logger.e(TAG, "IOException " + url + " " + e);
			return -4;
		}
	}

	public int httpGetReq(String url) {
		return httpReq("get", url, null);
	}

	// "k=v&k=v" with each value URL-encoded (a value may hold raw JSON). Only an '&' that starts
	// the next "key=" parts the pairs; any other '&' belongs to the value, as in a password.
	private static String encode(String params) throws IOException {
		StringBuilder sb = new StringBuilder();
		if (params == null) {
			return "";
		}
		for (String pair : params.split("&(?=\\w+=)")) {
			int eq = pair.indexOf('=');
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(eq < 0 ? pair : pair.substring(0, eq + 1) + URLEncoder.encode(pair.substring(eq + 1), "UTF-8"));
		}
		return sb.toString();
	}

	public boolean isNetworkConnected() {
		Context context = mContext != null ? mContext : PublicData.appContext2;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
