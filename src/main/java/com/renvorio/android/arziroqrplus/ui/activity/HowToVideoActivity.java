/*
 * Plays a how-to video in a WebView and picks one of two hosted copies by the user's country.
 * onCreate sets up the toolbar and progress bar, then starts an asynchronous country lookup; both
 * its success and failure callbacks call initWebView. initWebView attaches a fullscreen-capable
 * chrome client and a custom WebView client, then loads the chosen URL. Going fullscreen hides the
 * toolbar through a callback. Back presses first let the chrome client leave fullscreen, then step
 * back through WebView history, then close the activity.
 */
package com.renvorio.android.arziroqrplus.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.renvorio.android.arziroqrplus.R;
import com.renvorio.android.arziroqrplus.network.HttpHelper;
import com.renvorio.android.arziroqrplus.util.SystemUtil;
import com.renvorio.android.arziroqrplus.util.htmlVideo.ToggledFullscreenCallback;
import com.renvorio.android.arziroqrplus.util.htmlVideo.VideoEnabledWebChromeClient;
import com.renvorio.android.arziroqrplus.util.htmlVideo.VideoEnabledWebChromeClientConfig;
import com.renvorio.android.arziroqrplus.util.htmlVideo.VideoEnabledWebView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonObject;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HowToVideoActivity extends AppCompatActivity {

	private static final String TAG = HowToVideoActivity.class.getSimpleName();
	private Toolbar toolbar;
	private VideoEnabledWebView webView;
	private VideoEnabledWebChromeClient webChromeClient;
	public ProgressBar progressbar;
	private String youkuUrl ="http://v.youku.com/v_show/id_XNDU0MDMzNzI4OA==.html";
	private String youtubeUrl ="https://youtu.be/Fe69w9WE5go";
	/**
	 * Defaults to the first URL and is switched to the second only when the country is not China.
	 */
	private String videoUrl = youkuUrl;
	/**
	 * Entering fullscreen hides the toolbar and calls the system fullscreen helper; leaving it
	 * restores both.
	 */
	private ToggledFullscreenCallback fullscreenCallback = new ToggledFullscreenCallback() {
		@Override
		public void toggledFullscreen(boolean fullscreen) {
			if (fullscreen) {
				SystemUtil.fullScreen(HowToVideoActivity.this);
				toolbar.setVisibility(View.GONE);
			} else {
				SystemUtil.smallScreen(HowToVideoActivity.this);
				toolbar.setVisibility(View.VISIBLE);
			}
		}
	};

	private void initToolbar() {
		toolbar =  findViewById(R.id.play_video_title);
		toolbar.setNavigationIcon(R.drawable.back);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	/**
	 * Runs from the network callback after onCreate has found the progress bar, which the chrome
	 * client's progress handler uses.
	 */
	private void initWebView(boolean isChina) {
		Log.i(TAG, "initWebView: country China "+isChina);
		webView = findViewById(R.id.play_video_custom);
		// webView must be assigned before this call, because createWebChromeClient passes the
		// field into its config; calling it earlier would pass null.
		webChromeClient = createWebChromeClient();
		webView.setWebChromeClient(webChromeClient);
		webView.setWebViewClient(new InsideWebViewClient());
		if(!isChina){
			videoUrl =youtubeUrl;
		}
		webView.loadUrl(videoUrl);
	}

	private VideoEnabledWebChromeClient createWebChromeClient() {
		final View nonVideoLayout = findViewById(R.id.nonVideoLayout);
		final ViewGroup videoLayout = findViewById(R.id.videoLayout);
		VideoEnabledWebChromeClientConfig videoConfig =
				VideoEnabledWebChromeClientConfig.newBuilder()
						.mNonVideoLayout(nonVideoLayout)
						.mVideoLayout(videoLayout)
						.mWebView(webView)
						.mToggledFullscreenCallback(fullscreenCallback)
						.build();
		return new VideoEnabledWebChromeClient(videoConfig) {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// At 100 the bar is hidden, and any lower value shows it again if it is hidden, so
				// a later page load shows progress again.
				if (newProgress == 100) {
					progressbar.setVisibility(View.GONE);
				} else {
					if (View.GONE == progressbar.getVisibility()) {
						progressbar.setVisibility(View.VISIBLE);
					}
					progressbar.setProgress(newProgress);
				}
				super.onProgressChanged(view, newProgress);
			}
		};
	}

	private class InsideWebViewClient extends WebViewClient {
		@Override
		public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
			AlertDialog.Builder builder = new AlertDialog.Builder(HowToVideoActivity.this);
			builder.setMessage(getApplicationContext().getResources().getString(R.string.ssl_warning_dialog_msg));
			builder.setPositiveButton(R.string.string_continue, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					handler.proceed();
				}
			});
			builder.setNegativeButton(R.string.string_back, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					handler.cancel();
				}
			});
			builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					boolean handled = false;
					try {
						// Only ACTION_UP counts, so one back press cancels once rather than on
						// both key down and key up.
						if ((event.getAction() == KeyEvent.ACTION_UP) && keyCode == KeyEvent.KEYCODE_BACK) {
							handler.cancel();
							dialog.dismiss();
							handled = true;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					return handled;
				}
			});
			builder.create().show();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// URLs starting with "intent" or "youku" are dropped, because returning true without
			// loading stops the WebView from handling them; all other URLs load in the same view.
			if (!url.startsWith("intent") && !url.startsWith("youku")) view.loadUrl(url);
			return true;
		}
	}

	@Override
	public void onBackPressed() {
		// If the chrome client consumes the press, such as when leaving fullscreen video, nothing
		// else happens. Before initWebView runs, webChromeClient is null and back presses do
		// nothing.
		if (webChromeClient != null && !webChromeClient.onBackPressed()) {
			if (webView.canGoBack()) {
				webView.goBack();
			} else {
				super.onBackPressed();
			}
		}
	}
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.play_video_layout);
		initToolbar();
		progressbar = findViewById(R.id.play_video_progressbar);
		final FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();//use for error case
		// If the lookup fails, the device's locale setting decides the URL and the error message
		// is logged to Crashlytics.
		HttpHelper.getCountryRequest().enqueue(new Callback<JsonObject>() {
			@Override
			public void onFailure(Call<JsonObject> call, Throwable t) {
				Log.i(TAG, "getCountryRequest onFailure: "+t.getMessage());
				initWebView(SystemUtil.isCurrentSettingIsCN(getApplicationContext()));
				crashlytics.log("IP Api issue: " + t.getMessage());
			}
			@Override
			public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
				if (response.isSuccessful()) {
					// country stays empty if the body is null or has no countryCode, because the
					// exception is caught. In that case equals("CN") is false and the second URL
					// loads.
					String country ="";
					try {
						if(response.body()!=null) {
							country =  response.body().get("countryCode").getAsString();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					initWebView(country.equals("CN"));
				}else {
					// Non-successful responses also fall back to the locale setting, then log the
					// status code with the error body when it can be read.
					initWebView(SystemUtil.isCurrentSettingIsCN(getApplicationContext()));
					String body = "error body is empty";
					try {
						if(response.errorBody() != null ){
							body = response.errorBody().string();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
					crashlytics.log("IP Api issue: " + response.code()+", "+body);
				}
			}
		});
    }
}
