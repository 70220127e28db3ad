/*
 * Lists the sleep segments of the chosen day. On each resume it reads the day from GlobalApp,
 * falling back to now. It then sets the title, shows a progress dialog and asks CloudDataService
 * for sleep records over that day's 24 hours. CloudDataService answers through mHandler. The
 * handler always dismisses the dialog, and on a what of 0 it parses the service's respondBody into
 * a map of segment lists. showSegments flattens that map, sorts the segments by start and shows
 * one text line per segment.
 */
package cn.selnorex.pedometer.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import application.GlobalApp;

import cn.technaxx.activity.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import model.SleepTime;

import org.json.JSONException;

import service.CloudDataService;
import service.DataService;

import utils.DialogUtil;
import utils.TimesrUtils;

/**
 * Sleep report ("440101"): the segments of the night of the day the sleep day view chose, each
 * with its times and kind.
 */
public class TabSportsNewSleepReportActivity extends Fragment {
    private static final String TAG = "TabSportsNewSleepReportActivity";
    private View rootView;
    private ListView listView;
    private CloudDataService cloudDataService;
    /**
     * A new dialog replaces this one on every resume; the handler dismisses whichever is current.
     */
    private ProgressDialog mProgressDialog = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is kept across view recreations, so it is inflated and wired only once.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.sleeps_view_new_list, container, false);
            listView = (ListView) rootView.findViewById(R.id.sleep_list);
            ImageButton btn_left = (ImageButton) rootView.findViewById(R.id.btn_left);
            btn_left.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TabSportsNewSleepAddActivity.showSleepDay(getActivity());
                }
            });
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Calendar calendar = ((GlobalApp) getActivity().getApplication()).getCalendar();
        if (calendar == null) {
            calendar = Calendar.getInstance();
        }
        TextView title = (TextView) rootView.findViewById(com.lbb.common.R.id.title);
        title.setText(getString(R.string.sleep_report) + " " + new SimpleDateFormat("MM-dd-yyyy").format(calendar.getTime()));
        mProgressDialog = DialogUtil.comProDialog(getActivity(), getString(com.lbb.common.R.string.app_name),
                getString(R.string.login_loading));
        mProgressDialog.show();
        // The day's start is multiplied by 1000 to get milliseconds, and the window ends 24 * 60 *
        // 60 * 1000 = 86,400,000 ms later.
        long startTime = TimesrUtils.getTimesMorning(calendar) * 1000L;
        // A fresh service is built on each resume and bound to mHandler; the handler reads
        // respondBody from this instance, so this field must be the one whose request is being
        // answered.
        cloudDataService = new CloudDataService(getActivity(), mHandler);
        cloudDataService.setData();
        cloudDataService.getCloudSleepRecordData(startTime, startTime + 24 * 60 * 60 * 1000L);
    }

    /**
     * Every reply closes the dialog, success or not. The list is filled only for what 0, and only
     * while the fragment is still attached, since getString and the adapter need an activity.
     */
    public Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            Log.d(TAG, (String) msg.obj);
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
            if (msg.what == 0 && getActivity() != null) {
                try {
                    // The body is first turned into sleep records, then grouped into a map of
                    // segment lists for one day.
                    showSegments(DataService.getOneDaySleepTimeList2(
                            DataService.getCloudSleepDataList(cloudDataService.respondBody)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /** One line a segment in time order: "HH:mm - HH:mm  kind". */
    private void showSegments(Map<String, List<SleepTime>> map) {
        // A null map yields an empty list, so the ListView is cleared rather than left stale.
        List<SleepTime> times = new ArrayList<SleepTime>();
        if (map != null) {
            for (Map.Entry<String, List<SleepTime>> entry : map.entrySet()) {
                // The KEY_DATETIME entry is skipped; every other entry's segments are merged into
                // one list.
                if (!DataService.KEY_DATETIME.equals(entry.getKey())) {
                    times.addAll(entry.getValue());
                }
            }
        }
        // Map iteration gives no time order, so the merged segments are sorted by start.
        // Long.compare avoids the overflow that subtracting two longs could cause.
        Collections.sort(times, new Comparator<SleepTime>() {
            @Override
            public int compare(SleepTime a, SleepTime b) {
                return Long.compare(a.startTime, b.startTime);
            }
        });
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        List<String> lines = new ArrayList<String>();
        for (SleepTime time : times) {
            // Times are read as milliseconds and shown in the default time zone; for example, a
            // light segment from 23:10 to 01:45 becomes "23:10 - 01:45   " followed by the
            // light-sleep text.
            lines.add(sdf.format(new Date(time.startTime)) + " - " + sdf.format(new Date(time.endTime)) + "   "
                    + getString(getKindName(time.sleepType)));
        }
        listView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, lines));
    }

    /**
     * Maps a sleep type to a string resource; any type other than deep, light or awake shows the
     * sleep_enter text.
     */
    private static int getKindName(int sleepType) {
        switch (sleepType) {
        case DataService.SLEEP_TYPE_DEEP:
            return R.string.deep_sleep;
        case DataService.SLEEP_TYPE_LIGHT:
            return R.string.light_sleep;
        case DataService.SLEEP_TYPE_AWAKE:
            return R.string.awake_times;
        default:
            return R.string.sleep_enter;
        }
    }
}
