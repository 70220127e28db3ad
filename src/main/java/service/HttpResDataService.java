package service;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import utils.ConfigHelper;

/**
 * Reads a reply of the app's server {"result", "message", "data"}. commonParse returns the
 * negative codes of HttpUtil as they are, -1 when the status is not 200, 2 when the reply lacks
 * result, message or data, 3 on bad JSON, 0 for result "0", the code itself where the caller's
 * request type waits for it (check bind "18": 7789; bind "4": 7782, 7795; unbind "5": 7784) and 1
 * for any other result, whose code getResultCode() then gives.
 */
public class HttpResDataService {

	private Context mContext;
	private String mResultCode = "";

	public HttpResDataService(Context context) {
		mContext = context;
	}

	public int commonParse(int httpStatus, String body, String requestType) {
		if (httpStatus < 0) {
			return httpStatus;
		}
		if (httpStatus != 200) {
			return -1;
		}
		if (body == null || body.indexOf("\"result\"") == -1 || body.indexOf("\"message\"") == -1
				|| body.indexOf("\"data\"") == -1) {
			return 2;
		}
		try {
			JSONObject json = new JSONObject(body);
			mResultCode = json.getString("result");
			// The owner of a band bound elsewhere: the check and bind screens show this e-mail.
			if (("18".equals(requestType) && "0".equals(mResultCode))
					|| ("4".equals(requestType) && "7782".equals(mResultCode))) {
				JSONObject data = json.optJSONObject("data");
				ConfigHelper.setSharePref(mContext, "setting", "OTHER_BINDEMAIL_ITEM",
						data == null ? "" : data.optString("email"));
			}
			if ("0".equals(mResultCode)) {
				return 0;
			}
			if (("18".equals(requestType) && "7789".equals(mResultCode))
					|| ("4".equals(requestType) && ("7782".equals(mResultCode) || "7795".equals(mResultCode)))
					|| ("5".equals(requestType) && "7784".equals(mResultCode))) {
				return Integer.parseInt(mResultCode);
			}
			return 1;
		} catch (JSONException e) {
			return 3;
		}
	}

	public String getResultCode() {
		return mResultCode;
	}
}
