package com.renvorio.android.arziroqrplus.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.renvorio.android.arziroqrplus.R;
import com.renvorio.android.arziroqrplus.util.SystemUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class CreditsActivity extends Activity {

	private void populateCredits() {
		TextView copyright = findViewById(R.id.credit_copyright);
		if (null != copyright) {
			copyright.setText(SystemUtil.getSA(this));
		}
		// A HashMap keeps no insertion order, so the author links may appear in any order on
		// screen.
		Map<String, String> authorWebsite = new HashMap<>();
		authorWebsite.put("Freepik", "http://www.freepik.com");
		authorWebsite.put("IconsMind", "https://iconsmind.com");
		authorWebsite.put("Sam Example", "http://fontawesome.io");
		authorWebsite.put("Alex Sample", "http://www.alexsample.example");
		authorWebsite.put("Ionicons", "http://ionicons.com");
		authorWebsite.put("Chris Placeholder", "http://www.chrisplaceholder.example");
		authorWebsite.put("Webalys", "http://www.streamlineicons.com");
		StringBuffer credits = new StringBuffer();
		credits.append("Icons made by ");
		Set<Map.Entry<String, String>> iconEntries = authorWebsite.entrySet();
		for (Map.Entry<String, String> s : iconEntries) {
			credits.append("<font color='#1f5fac'><a  href=\"");
			credits.append(s.getValue());
			credits.append("\">   ");
			credits.append(s.getKey());
			credits.append("</a> </font>, ");
		}
		credits.append("from www.flaticon.com <br /><br /><br />");

		// Built the same way as the icon list, again in HashMap order.
		Map<String, String> sound = new HashMap<>();
		sound.put("audiofan", "https://www.freesound.org/people/audiofan/sounds/243701/");
		sound.put("Chimecraft", "https://www.freesound.org/people/chimecraft/sounds/80600/");
		sound.put("Beepmaker", "https://www.freesound.org/people/beepmaker/sounds/109663/");
		credits.append("Sounds made by ");
		Set<Map.Entry<String, String>> soundEntries = sound.entrySet();
		for (Map.Entry<String, String> s : soundEntries) {
			credits.append("<font color='#1f5fac'><a  href=\"");
			credits.append(s.getValue());
			credits.append("\">   ");
			credits.append(s.getKey());
			credits.append("</a> </font>, ");
		}
		credits.append("from www.freesound.org <br /><br />");
		TextView pictureCredit = findViewById(R.id.users_links);
		if (pictureCredit != null) {
			// Html.fromHtml turns the markup into link spans, and LinkMovementMethod is what lets
			// those links respond to taps.
			pictureCredit.setText(Html.fromHtml(credits.toString()));
			pictureCredit.setMovementMethod(LinkMovementMethod.getInstance());
		}

		// Unlike the two text views, the toolbar is used without a null check, so the layout must
		// contain it.
		Toolbar toolbar = findViewById(R.id.nfc_toolbar);
		toolbar.setNavigationIcon(R.drawable.back);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout has to be set before populateCredits looks up views by id.
		setContentView(R.layout.credits_layout);
		// create a throwaway WebView and destroy it right away
		new WebView(getApplicationContext()).destroy();
		populateCredits();

	}

}
