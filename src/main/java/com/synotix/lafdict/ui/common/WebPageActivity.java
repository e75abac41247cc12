/*
 * Full-screen page that shows a URL in a WebView, started through showWebPage, which puts the URL
 * in the intent. onCreate hides the action bar, shows the URL as the heading and loads it, while a
 * WebChromeClient shows or hides the progress bar from the load progress. A missing or empty URL
 * leaves the page blank.
 */
package com.synotix.lafdict.ui.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.synotix.lafdict.R;
import com.synotix.lafdict.utils.ActivityHelper;
import com.brilefen.utils.IoUtils;

import java.lang.ref.WeakReference;

public class WebPageActivity extends AppCompatActivity {

    /**
     * Holds the activity weakly so the WebView's client does not keep a destroyed activity alive;
     * progress of 100 or more hides the spinner, and anything lower shows it.
     */
    private static class MyWebChromeClient extends WebChromeClient{
        private final WeakReference<WebPageActivity> self;
        private MyWebChromeClient(WebPageActivity self) {
            this.self = new WeakReference<>(self);
        }
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if(self.get() == null){
                return;
            }
            if(newProgress >= 100){
                self.get().hideLoading();
            } else {
                self.get().showLoading();
            }
        }
    }


    private static final String URL_ARG = "url";

    public static void showWebPage(Activity from, String url){
        Intent intent = new Intent(from, WebPageActivity.class);
        intent.putExtra(URL_ARG, url);
        from.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityHelper.setWindowColors(this);
        setContentView(R.layout.activity_web_page);

        ActionBar supportActionBar = getSupportActionBar();
        if(supportActionBar != null){
            supportActionBar.hide();
        }

        Intent intent = getIntent();
        if(intent == null){
            return;
        }
        String url = intent.getStringExtra(URL_ARG);
        if(IoUtils.isEmpty(url)){
            return;
        }
        // The raw URL, not the page's own title, is shown as the heading.
        TextView lblTitle = findViewById(R.id.lblTitle);
        lblTitle.setText(url);

        WebView webView = findViewById(R.id.webView);
        webView.loadUrl(url);
        webView.setWebChromeClient(new MyWebChromeClient(this));
    }

    /**
     * The progress bar is looked up on each call rather than kept in a field.
     */
    private void showLoading(){
        ProgressBar progressLoading = findViewById(R.id.progressLoading);
        progressLoading.setVisibility(View.VISIBLE);
    }

    private void hideLoading(){
        ProgressBar progressLoading = findViewById(R.id.progressLoading);
        progressLoading.setVisibility(View.GONE);
    }
}
