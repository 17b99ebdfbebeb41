/*
 * Lets the user pick an issue reason from a fixed list of three entries. onCreate binds the views,
 * sets up the toolbar, registers click handlers and fills issueList. Tapping issueReasonCL opens a
 * dialog listing those entries through ReportIssueAdapter. Picking one makes it the only selected
 * entry, copies its name into reportReasonTV and closes the dialog.
 */
package net.solsavan.customer.trips;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.solsavan.customer.R;
import net.solsavan.customer.test.ReportIssueAdapter;
import net.solsavan.customer.test.ReportIssueItem;

public class ReportIssueActivity extends AppCompatActivity implements View.OnClickListener {

    private Toolbar toolbar;
    private AppCompatTextView titleTV, proceedTV, reportReasonTV;
    private ConstraintLayout reportIssueCL, issueReasonCL;
    /**
     * Lives in the activity and is shared by every dialog opening, so the selection flags set in
     * the callback carry over to the next opening.
     */
    private List<ReportIssueItem> issueList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_issue);

        // initViews must run first because initToolbar and setOnClickListener use the views it
        // looks up.
        initViews();
        initToolbar();
        setOnClickListener();
        setDataToIssue();
    }

    private void setDataToIssue() {
        // The callback addresses entries by adapter position, so the order of these appends
        // decides which index each entry has; only the first entry is built with true.
        ReportIssueItem item1 = new ReportIssueItem("1", "Long route taken", true);
        ReportIssueItem item2 = new ReportIssueItem("2", "Extra Charge taken", false);
        ReportIssueItem item3 = new ReportIssueItem("2", "Option 3", false);
        issueList.add(item1);
        issueList.add(item2);
        issueList.add(item3);
    }

    private void setOnClickListener() {
        // Both rows use this listener, but onClick acts only on issueReasonCL, so a tap on
        // reportIssueCL reaches the default branch.
        reportIssueCL.setOnClickListener(this);
        issueReasonCL.setOnClickListener(this);
    }

    private void initToolbar() {
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here because setSupportActionBar was just given the
        // toolbar; the built-in title is blanked and titleTV carries the title instead.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);
        titleTV.setText(R.string.activity_titile_report_issue);
    }

    private void initViews() {
        toolbar = findViewById(R.id.otpToolBar);
        titleTV = findViewById(R.id.titleTV);
        proceedTV = findViewById(R.id.proceedTV);
        reportIssueCL = findViewById(R.id.reportIssueCL);
        issueReasonCL = findViewById(R.id.issueReasonCL);
        reportReasonTV = findViewById(R.id.reportReasonTV);

        proceedTV.setText(R.string.btn_register_issue);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.issueReasonCL:
                showIssuesDialog();
                break;
            default:
                break;
        }
    }

    private void showIssuesDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ReportIssueActivity.this);
        View reasonDialog = getLayoutInflater().inflate(R.layout.dialog_report_issue, null);
        RecyclerView issuesRV = reasonDialog.findViewById(R.id.issuesRV);

        builder.setView(reasonDialog);
        // Declared final so the selection callback can close this same dialog.
        final AlertDialog dialogReason = builder.create();
        builder.setView(reasonDialog);
        ReportIssueAdapter adapter = new ReportIssueAdapter(issueList, this);
        adapter.setIssueSelectionListener(new ReportIssueAdapter.ReportIssueCallback() {
            @Override
            public void onIssueSelected(ReportIssueItem item, int pos) {
                // For example, if entry 0 is selected and position 2 is tapped, entry 2 is set,
                // the loop clears entry 0, reportReasonTV reads Option 3 and the dialog closes.
                issueList.get(pos).setSelected(true);
                reportReasonTV.setText(item.getIssueName());

                // keep only the chosen issue selected
                for (int i = 0; i < issueList.size(); i++) {
                    if (i != pos) {
                        if (issueList.get(i).isSelected()) {
                            issueList.get(i).setSelected(false);
                        }
                    }
                }
                adapter.notifyDataSetChanged();
                dialogReason.cancel();
            }
        });

        issuesRV.setLayoutManager(new LinearLayoutManager(this));
        issuesRV.setAdapter(adapter);

        dialogReason.setCancelable(true);
        dialogReason.setCanceledOnTouchOutside(true);
        dialogReason.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home-as-up arrow enabled in initToolbar arrives as android.R.id.home and finishes
        // the screen; other items go to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
