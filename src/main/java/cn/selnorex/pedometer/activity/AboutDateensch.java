/*
 * Shows the dateensch text from a local HTML asset in a WebView inside a fragment, choosing the
 * asset by device language. The view is inflated once and cached in rootView. initView wires a
 * back button to MainActivity, sets the title and loads the page. language holds the code the page
 * was loaded for, and onResume compares it with the current locale so the page reloads only when
 * the language has changed.
 */
package cn.selnorex.pedometer.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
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

public class AboutDateensch extends Fragment {
    private static final String TAG = "AboutDateensch";
    private ImageButton btn_left;
    private TextView title;
    private View rootView;
    private WebView about_app_Context1;
    private String language = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	 // Runs on every onCreateView, including calls that reuse the cached view and skip
    	 // initView.
    	 language = getResources().getConfiguration().locale.getLanguage();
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

		// Overwrites the about_app_title text set above, so this string is the one shown.
		title.setText(getActivity().getResources().getString(R.string.dateensch_title));

    	about_app_Context1 = (WebView)rootView.findViewById(R.id.about_app_Context1);
    	language=getResources().getConfiguration().locale.getLanguage();
    	loadHtml5();
    }

    public void loadHtml5(){
    	// Only "de" gets dateensch.html; any other code, for example "en" or "fr", loads
    	// dateensch_es.html.
    	if("de".equals(language)){
    		about_app_Context1.loadUrl("file:///android_asset/dateensch.html");
    	}else{
    		about_app_Context1.loadUrl("file:///android_asset/dateensch_es.html");
    	}
    }
    
    public  boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url != null && url.startsWith("market://")) {
            view.getContext().startActivity(
                    new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        }
        return false;
    }
      
    
    @Override
    public void onPause(){
         super.onPause();
     };
     @Override
     public void onResume(){
         super.onResume();
         String curLanguage = getResources().getConfiguration().locale.getLanguage();
         // Right after the first load the codes match and nothing reloads; a locale change such as
         // de to en while the fragment was paused switches the page to dateensch_es.html.
         if(language == null || !language.equals(curLanguage)){
        	 language = curLanguage;
        	 Log.d(TAG, "onResume! language is "+language);
        	 loadHtml5();
         }
     };
}
