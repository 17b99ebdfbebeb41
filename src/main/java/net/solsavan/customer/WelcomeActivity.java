/*
 * Welcome screen that shows HTML-styled text and a proceed button; tapping the button opens the
 * login screen, passing along any extras this screen was started with, and closes this screen.
 */
package net.solsavan.customer;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;

import com.solsavan.teutilslib.UserSessionManager;

import net.solsavan.customer.login.LoginNewActivity;

public class WelcomeActivity extends AppCompatActivity implements View.OnClickListener {
    private AppCompatTextView welcomeDescriptionTV;
    private Button welcomeProceedBtn;
    private UserSessionManager mSession;

    /**
     * Parsed by Html.fromHtml in onCreate, so the font and bold tags render as styled text.
     */
    private String descriptionString = "<font color=#414141>Over</font>" +
            "<font color=#414141><b> 50000+</b></font> " +
            "<font color=#414141>Businesses Trust" +
            "<br>SolsaVan for Daily Local Deliveries in Bengaluru, Hyderabad and Chennai</font>";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        initViews();
        welcomeDescriptionTV.setText(Html.fromHtml(descriptionString));
        welcomeProceedBtn.setOnClickListener(this);
        mSession = new UserSessionManager(getApplicationContext(), null,
                        getResources().getInteger(android.R.integer.config_shortAnimTime));

    }

    private void initViews() {
        welcomeDescriptionTV =  findViewById(R.id.welcomeDescriptionTV);
        welcomeProceedBtn = findViewById(R.id.welcomeProceedBtn);
    }

    @Override
    public void onClick(View v) {
        // Dispatches on view id because this activity itself is the click listener.
        switch (v.getId()) {
            case R.id.welcomeProceedBtn:
                proceedToLogin();
                break;
            default:
                break;
        }
    }

    private void proceedToLogin() {
        Intent intent = new Intent(getApplicationContext(), LoginNewActivity.class);
        // Forwards extras so data given to the welcome screen still reaches login.
        if (getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        // NEW_TASK accompanies starting from the application context; finish below removes the
        // welcome screen from the back stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }
}
