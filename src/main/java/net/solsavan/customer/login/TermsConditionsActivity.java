/*
 * Displays a web page in a WebView under a toolbar whose back arrow closes the screen. Both the
 * page address and the toolbar heading come from the launching intent.
 */
package net.solsavan.customer.login;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;

import net.solsavan.customer.R;

/**
 * Shows the page of the "url" extra, with the "title" extra in the toolbar.
 */
public class TermsConditionsActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private AppCompatTextView titleTV;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_conditions);
        toolbar = findViewById(R.id.otpToolBar);
        titleTV = findViewById(R.id.titleTV);
        webView = findViewById(R.id.webView);
        initToolbar();

        // A missing "title" extra passes null, which leaves the heading empty.
        titleTV.setText(getIntent().getStringExtra("title"));
        // Links stay inside this screen instead of opening a browser.
        webView.setWebViewClient(new WebViewClient());
        String url = getIntent().getStringExtra("url");
        // Without a "url" extra the screen still opens, with a blank WebView.
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    private void initToolbar() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The heading is shown in titleTV, so the action bar's own title is blanked.
        getSupportActionBar().setTitle("");
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar arrow arrives as android.R.id.home and simply closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
