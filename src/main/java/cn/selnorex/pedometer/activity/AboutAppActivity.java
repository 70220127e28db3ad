/*
 * Shows an about screen in a fragment whose layout is inflated once and kept in rootView, so later
 * onCreateView calls return the same view without running initView again. initView sets the title,
 * underlines a link text, and gives the link and two row layouts a ClickListener. The link opens
 * an external web page through a VIEW intent. Each row, like btn_return_clicked, starts
 * MainActivity with its own dateType extra, finishes the host activity and applies a slide
 * transition.
 */
package cn.selnorex.pedometer.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.technaxx.activity.R;

public class AboutAppActivity extends Fragment{
	private static final String TAG = "AboutAppActivity";
	private TextView title;
	private RelativeLayout dateensch_Relayl,impressum_Relayl;
	private View rootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// rootView outlives the fragment's view, so this null check limits initView and its
		// listener setup to the first inflate.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.about_app_view, container, false);
			initView();
		}
		return rootView;
	}

	private void initView() {
		title = (TextView)rootView.findViewById(com.lbb.common.R.id.title);
		title.setText(R.string.about_app_title);
		Resources res = getResources();
        Configuration conf = res.getConfiguration();
        String language=conf.locale.getLanguage();
        Log.d(TAG, "--------language:"+language);
        // getLanguage returns a lowercase code, so only an English locale takes this branch, which
        // sets the same title resource again through the activity's resources.
        if("en".equals(language)){
        	title.setText(getActivity().getResources().getString(R.string.about_app_title));
        }
		TextView tv = (TextView) rootView.findViewById(R.id.tv_link);
		// setFlags replaces the paint's whole flag set with the underline flag alone, making the
		// text look like a link.
		tv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		tv.setOnClickListener(new ClickListener());
		
		impressum_Relayl = (RelativeLayout) rootView.findViewById(R.id.impressum_Relayl);
		dateensch_Relayl = (RelativeLayout) rootView.findViewById(R.id.dateensch_Relayl);
		impressum_Relayl.setOnClickListener(new ClickListener());
		dateensch_Relayl.setOnClickListener(new ClickListener());
	}
	
	/**
	 * Passes dateType settings_item_key to MainActivity; overridePendingTransition follows
	 * startActivity and finish so the slide animation applies to this switch.
	 */
	public void btn_return_clicked(View view) {
			Intent mIntent = new Intent(getActivity(),MainActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("dateType", "settings_item_key");
			mIntent.putExtras(bundle);
			getActivity().startActivity(mIntent);
			getActivity().finish();
			getActivity().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
	}
		
	class ClickListener implements View.OnClickListener {
		private Intent mIntent;
		private Bundle bundle;

		@Override
		public void onClick(View v) {
			// Each clicked view has its own listener instance, and the view id picks the action;
			// any other id does nothing.
			switch (v.getId()){
			case R.id.tv_link:
				Intent i = new Intent("android.intent.action.VIEW");
				i.setData(Uri.parse("http://www.vendor.example"));
				startActivity(i);
				break;
			case R.id.impressum_Relayl:
			     mIntent = new Intent(getActivity(),MainActivity.class);
				 bundle = new Bundle();
				bundle.putString("dateType", "GoTOimpressum");
				mIntent.putExtras(bundle);
				getActivity().startActivity(mIntent);
				getActivity().finish();
				getActivity().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
				break;
			case R.id.dateensch_Relayl:
				mIntent = new Intent(getActivity(),MainActivity.class);
				bundle = new Bundle();
				bundle.putString("dateType", "GoTOdateensch");
				mIntent.putExtras(bundle);
				getActivity().startActivity(mIntent);
				getActivity().finish();
				getActivity().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
				break;
			}
		}
	}

	@Override
	public void onPause(){
		super.onPause();
	};
	@Override
	public void onResume(){
		super.onResume();
	};
}
