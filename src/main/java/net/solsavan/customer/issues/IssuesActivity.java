/*
 * Screen that opens a ticket form for one trip. It sets up a toolbar with a back arrow and the
 * issues title, then, on first creation only, adds CreateIssuesActivityFragment to the container
 * with the trip JSON from the intent. The back arrow closes the screen.
 */
package net.solsavan.customer.issues;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;

import com.solsavan.models.TransportRequestItem;

import net.solsavan.customer.R;

/**
 * Hosts the ticket form for the trip passed as JSON under TransportRequestItem.KEY_REQUEST_ITEM.
 */
public class IssuesActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private AppCompatTextView titleTV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_issues);
        toolbar = findViewById(R.id.otpToolBar);
        titleTV = findViewById(R.id.titleTV);
        initToolbar();

        // The fragment keeps its arguments when recreated, so it is added only once.
        if (savedInstanceState == null) {
            // tripJson is null when the extra is missing, and it is passed to the fragment as is.
            String tripJson = getIntent().getStringExtra(TransportRequestItem.KEY_REQUEST_ITEM);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, CreateIssuesActivityFragment.newInstance(tripJson)).commit();
        }
    }

    private void initToolbar() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The heading is shown in titleTV inside the toolbar layout, so the action bar's own title
        // is blanked.
        getSupportActionBar().setTitle("");
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);
        titleTV.setText(R.string.title_issues);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar arrow arrives as android.R.id.home, and finishing returns to whichever
        // screen launched this one.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
