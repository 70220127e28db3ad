/*
 * Shows the impressum page from a local HTML asset in a WebView inside a fragment, choosing the
 * asset by device language. The layout is inflated once and cached. initView wires the back button
 * to MainActivity with dateType AboutBack, sets the title, records the language and loads the
 * page. onResume reloads the page only when the current language differs from the recorded one.
 */
package cn.selnorex.pedometer.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.technaxx.activity.R;

public class AboutImpressum extends Fragment{
	private static final String TAG = "AboutImpressum";
	private ImageButton btn_left;
	private TextView title;
	private View rootView;
	private WebView about_app_Context1;
	private String language = "";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.about_app_view1, container, false);
			initView();
		}
		return rootView;
	}
	
	private void initView() {
		title = (TextView)rootView.findViewById(com.lbb.common.R.id.title);
        title.setText(R.string.about_app_title);
        Resources res = getResources();
        res.getConfiguration();
        btn_left = (ImageButton) rootView.findViewById(R.id.btn_left);
        btn_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent mIntent = new Intent(getActivity(),MainActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("dateType", "AboutBack");
				mIntent.putExtras(bundle);
				getActivity().startActivity(mIntent);
				getActivity().finish();
				getActivity().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
			}
		});

		title.setText(getActivity().getResources().getString(R.string.impressum_title));

        about_app_Context1 = (WebView)rootView.findViewById(R.id.about_app_Context1);
        // language is set here, on the first inflate only, so it names the code of the loaded page
        // until onResume updates it.
        language=getResources().getConfiguration().locale.getLanguage();
        Log.d(TAG, "onCreate! language is "+language);
        loadHtml5();
	}
	    public void loadHtml5(){
	    	// "de" selects impressum.html; every other code, such as "en", falls back to
	    	// impressum_es.html.
	    	if("de".equals(language)){
	    		about_app_Context1.loadUrl("file:///android_asset/impressum.html");
	    	}else{
	    		about_app_Context1.loadUrl("file:///android_asset/impressum_es.html");
	    	}
	    	Log.d(TAG, "loadHtml5() language is "+language);
	    }
	
    @Override
    public void onPause(){
         super.onPause();
     };
     @Override
     public void onResume(){
         super.onResume();
         String curLanguage = getResources().getConfiguration().locale.getLanguage();
         // For example, a locale switch from en to de while the fragment was paused reloads
         // impressum.html; an unchanged locale skips the reload.
         if(language == null || !language.equals(curLanguage)){
        	 language = curLanguage;
        	 Log.d(TAG, "onResume! language is "+language);
        	 loadHtml5();
         }
     };
}
