package service;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import cn.technaxx.activity.R;

import java.util.List;

import model.SleepData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.ConfigHelper;
import utils.HttpUtil;
import utils.PropertiesUtil;

/**
 * The sleep records on the app's server. setData takes the stored sleep records (a sync's and the
 * hand-added ones) that were not sent yet; getCloudSleepRecordData sends them first, then asks for
 * the nights that end in a time window. The answer goes to the handler: what is the code of
 * HttpResDataService.commonParse (0 OK, then the nights are in respondBody), obj a text for the log.
 */
public class CloudDataService {
	private static final String TAG = "CloudDataService";
	/** id of the last stored sleep record that the server took. */
	private static final String UPLOAD_SLEEP_ID_KEY = "UPLOAD_SLEEP_DATA_ID_KEY";
	private static final long NIGHT_START_TIME = 12 * 60 * 60 * 1000L;

	private Context mContext;
	private Handler mHandler;
	private List<SleepData> mUploadList;
	public String respondBody = "";

	public CloudDataService(Context context, Handler handler) {
		mContext = context.getApplicationContext();
		mHandler = handler;
	}

	/**
	 * The answer with one data entry a night that ends in [startTime, endTime): its records as
	 * "details" and the minutes from its first to its last record as "totalDuration".
	 */
	private static String getNights(String body, long startTime, long endTime) throws JSONException {
		JSONArray data = new JSONArray();
		for (List<SleepData> night : DataService.splitNights(DataService.getCloudSleepDataList(body))) {
			long first = night.get(0).sleep_time_stamp;
			long last = night.get(night.size() - 1).sleep_time_stamp;
			if (last >= startTime && last < endTime) {
				JSONArray details = new JSONArray();
				for (SleepData d : night) {
					details.put(new JSONObject().put("id", d.id).put("status", d.sleep_type).put("startTime", d.sleep_time_stamp));
				}
				data.put(new JSONObject().put("totalDuration", (last - first) / 60000.0).put("details", details));
			}
		}
		return new JSONObject(body).put("data", data).toString();
	}

	public void setData() {
		int lastId = (Integer) ConfigHelper.getSharePref(mContext, "setting", UPLOAD_SLEEP_ID_KEY, 2);
		mUploadList = new DBService(mContext).getSleepDataListAfterId(lastId);
		Log.d(TAG, "sleep records to send: " + mUploadList.size());
	}

	public void getCloudSleepRecordData(final long startTime, final long endTime) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				PropertiesUtil pu = new PropertiesUtil();
				pu.initResRawPropFile(mContext, R.raw.server);
				String uid = (String) ConfigHelper.getCommonSharePref(mContext, "setting", "CURRENT_USERID_ITEM", 1);
				HttpUtil httpUtil = new HttpUtil(mContext);
				HttpResDataService mHttpResDataService = new HttpResDataService(mContext);
				int resError;
				if (mUploadList != null && mUploadList.size() > 0) {
					String url = pu.getPropsObj().getProperty("server.upload_sleepdata",
							"http://app-server.example/sport/api/upload_sleep_data");
					JSONArray datas = new JSONArray();
					try {
						for (SleepData d : mUploadList) {
							// The band counts in seconds, the server in ms.
							datas.put(new JSONObject().put("id", d.id).put("status", d.sleep_type)
									.put("startTime", d.sleep_time_stamp * 1000L));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					String params = "userId=" + uid + "&watchId=" + ConfigHelper.GetBind_DN(mContext) + "&data=" + datas;
					int httpStatus = httpUtil.httpReq("POST", url, params);
					resError = mHttpResDataService.commonParse(httpStatus, httpUtil.httpResponseResult, "200");
					if (resError != 0) {
						mHandler.obtainMessage(resError, "upload sleep data failed: " + resError).sendToTarget();
						return;
					}
					ConfigHelper.setSharePref(mContext, "setting", UPLOAD_SLEEP_ID_KEY,
							mUploadList.get(mUploadList.size() - 1).id);
					mUploadList = null;
				}
				String url = pu.getPropsObj().getProperty("server.get_sleepdata",
						"http://app-server.example/sport/api/get_sleep_data");
				// A night belongs to the day it ends on, so its start may lie up to half a day before;
				// the records up to half a day after endTime make a night in progress at endTime whole.
				String params = "userId=" + uid + "&startTime=" + (startTime - NIGHT_START_TIME) + "&endTime="
						+ (endTime + NIGHT_START_TIME);
				int httpStatus = httpUtil.httpReq("POST", url, params);
				resError = mHttpResDataService.commonParse(httpStatus, httpUtil.httpResponseResult, "200");
				respondBody = httpUtil.httpResponseResult;
				if (resError == 0) {
					try {
						respondBody = getNights(respondBody, startTime, endTime);
					} catch (JSONException e) {
						resError = 3;
					}
				}
				mHandler.obtainMessage(resError, "get sleep data: " + resError).sendToTarget();
			}
		}).start();
	}
}
