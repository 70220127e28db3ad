package service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import model.SleepData;
import model.SleepTime;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sleep figures computed from the sleep records. A record says that from its time on the night is
 * of its sleep type, until the next record; the last record of a night (awake) marks the wake-up.
 * Sleep types: 0 awake, 1 light sleep, 2 deep sleep, 3 falling asleep. The segments of a night are
 * kept by kind under the keys below, and the whole night under "datetime". All times are in ms.
 */
public class DataService {
	public static final int SLEEP_TYPE_AWAKE = 0;
	public static final int SLEEP_TYPE_LIGHT = 1;
	public static final int SLEEP_TYPE_DEEP = 2;
	public static final int SLEEP_TYPE_ENTER = 3;

	public static final String KEY_DATETIME = "datetime";
	public static final String KEY_LIGHT = "light";
	public static final String KEY_DEEP = "deep";
	public static final String KEY_AWAKE = "awake";
	public static final String KEY_ENTER = "enter";

	/** An awake stretch longer than this ends a night (a new night starts after it). */
	private static final long NIGHT_BREAK_TIME = 2 * 60 * 60 * 1000L;

	/** Segments of records whose times are in ms (the server's records). */
	public static Map<String, List<SleepTime>> getOneDaySleepTimeList2(List<SleepData> datas) {
		return getSleepTimeMap(datas, 1);
	}

	/** Segments of records stored by a sync, whose times are the band's epoch seconds. */
	public static Map<String, List<SleepTime>> getOneDaySleepTimeListlocal(List<SleepData> datas) {
		return getSleepTimeMap(datas, 1000);
	}

	/** The records (times in ms) split into nights, each one a map as getOneDaySleepTimeList2 makes. */
	public static List<HashMap<String, List<SleepTime>>> getOneDaySleepTimeListByDate2(List<SleepData> datas) {
		if (datas == null || datas.size() < 2) {
			return null;
		}
		List<HashMap<String, List<SleepTime>>> result = new ArrayList<HashMap<String, List<SleepTime>>>();
		for (List<SleepData> night : splitNights(datas)) {
			HashMap<String, List<SleepTime>> map = getSleepTimeMap(night, 1);
			if (map != null) {
				result.add(map);
			}
		}
		return result;
	}

	/** The records in time order, split into nights: a night ends with an awake record that lasts over two hours. */
	public static List<List<SleepData>> splitNights(List<SleepData> datas) {
		List<SleepData> sorted = sortByTime(datas);
		List<List<SleepData>> nights = new ArrayList<List<SleepData>>();
		List<SleepData> night = new ArrayList<SleepData>();
		for (int i = 0; i < sorted.size(); i++) {
			SleepData data = sorted.get(i);
			night.add(data);
			if (i == sorted.size() - 1 || (data.sleep_type == SLEEP_TYPE_AWAKE
					&& sorted.get(i + 1).sleep_time_stamp - data.sleep_time_stamp > NIGHT_BREAK_TIME)) {
				nights.add(night);
				night = new ArrayList<SleepData>();
			}
		}
		return nights;
	}

	private static HashMap<String, List<SleepTime>> getSleepTimeMap(List<SleepData> datas, long toMs) {
		if (datas == null || datas.size() < 2) {
			return null;
		}
		List<SleepData> sorted = sortByTime(datas);
		HashMap<String, List<SleepTime>> map = new HashMap<String, List<SleepTime>>();
		for (int i = 0; i < sorted.size() - 1; i++) {
			SleepData data = sorted.get(i);
			long start = data.sleep_time_stamp * toMs;
			long end = sorted.get(i + 1).sleep_time_stamp * toMs;
			if (end > start) {
				addSleepTime(map, getKey(data.sleep_type), new SleepTime(data.sleep_type, start, end));
			}
		}
		long first = sorted.get(0).sleep_time_stamp * toMs;
		long last = sorted.get(sorted.size() - 1).sleep_time_stamp * toMs;
		addSleepTime(map, KEY_DATETIME, new SleepTime(sorted.get(0).sleep_type, first, last));
		return map;
	}

	private static List<SleepData> sortByTime(List<SleepData> datas) {
		List<SleepData> sorted = new ArrayList<SleepData>(datas);
		Collections.sort(sorted, new Comparator<SleepData>() {
			@Override
			public int compare(SleepData a, SleepData b) {
				return Long.compare(a.sleep_time_stamp, b.sleep_time_stamp);
			}
		});
		return sorted;
	}

	private static void addSleepTime(Map<String, List<SleepTime>> map, String key, SleepTime time) {
		List<SleepTime> list = map.get(key);
		if (list == null) {
			list = new ArrayList<SleepTime>();
			map.put(key, list);
		}
		list.add(time);
	}

	private static String getKey(int sleepType) {
		switch (sleepType) {
		case SLEEP_TYPE_AWAKE:
			return KEY_AWAKE;
		case SLEEP_TYPE_LIGHT:
			return KEY_LIGHT;
		case SLEEP_TYPE_DEEP:
			return KEY_DEEP;
		default:
			return KEY_ENTER;
		}
	}

	private static long total(Map<String, List<SleepTime>> map, String key) {
		long total = 0;
		if (map != null && map.get(key) != null) {
			for (SleepTime time : map.get(key)) {
				total += time.endTime - time.startTime;
			}
		}
		return total;
	}

	public static long totalLightSleep(Map<String, List<SleepTime>> map) {
		return total(map, KEY_LIGHT);
	}

	public static long totalDeepSleep(Map<String, List<SleepTime>> map) {
		return total(map, KEY_DEEP);
	}

	public static long totalAwakeTime(Map<String, List<SleepTime>> map) {
		return total(map, KEY_AWAKE);
	}

	/** Time in bed that is neither light, deep nor awake. */
	public static long totalSleepTime(Map<String, List<SleepTime>> map) {
		return total(map, KEY_ENTER);
	}

	/** Time from going to bed until falling asleep. */
	public static long EnterSleepTime(Map<String, List<SleepTime>> map) {
		return total(map, KEY_ENTER);
	}

	public static int awakeTimes(Map<String, List<SleepTime>> map) {
		if (map == null || map.get(KEY_AWAKE) == null) {
			return 0;
		}
		return map.get(KEY_AWAKE).size();
	}

	/** The records of a get_sleepdata answer (in the form the day view parses), [] when it holds none. */
	public static List<SleepData> getCloudSleepDataList(String respondBody) throws JSONException {
		List<SleepData> datas = new ArrayList<SleepData>();
		JSONObject jsonObj = new JSONObject(respondBody);
		if ("0".equals(jsonObj.getString("result"))) {
			JSONArray jsonArray = jsonObj.getJSONArray("data");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONArray detailArray = jsonArray.getJSONObject(i).getJSONArray("details");
				for (int j = 0; j < detailArray.length(); j++) {
					JSONObject detail = detailArray.getJSONObject(j);
					datas.add(new SleepData(detail.getInt("id"), detail.getInt("status"), detail.getLong("startTime")));
				}
			}
		}
		return datas;
	}
}
