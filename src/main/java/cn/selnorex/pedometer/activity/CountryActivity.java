package cn.selnorex.pedometer.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import cn.technaxx.activity.R;
import utils.ConfigHelper;

/**
 * Country or region picker opened from the advanced and time settings pages. Lists every ISO
 * country by its name in the phone's language, marks the stored one, and on a tap stores the
 * ISO code under "country_key" in "setting" and closes.
 */
public class CountryActivity extends Activity {
	private final List<String> codes = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.country_view);
		List<String> names = new ArrayList<String>();
		for (String code : Locale.getISOCountries()) {
			names.add(new Locale("", code).getDisplayCountry() + "\t" + code);
		}
		Collections.sort(names);
		List<String> shown = new ArrayList<String>();
		for (String name : names) {
			shown.add(name.substring(0, name.indexOf('\t')));
			codes.add(name.substring(name.indexOf('\t') + 1));
		}
		ListView list = (ListView) findViewById(R.id.country_list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, shown));
		String current = (String) ConfigHelper.getSharePref(this, "setting", "country_key", 1);
		if (codes.contains(current)) {
			list.setItemChecked(codes.indexOf(current), true);
			list.setSelection(codes.indexOf(current));
		}
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ConfigHelper.setSharePref(CountryActivity.this, "setting", "country_key", codes.get(position));
				finish();
			}
		});
		findViewById(R.id.btn_left1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
