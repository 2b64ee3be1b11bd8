/*
 * Displays the signed-in user's profile from static AppConfig fields, with buttons to edit the
 * profile or change the password. refreshInfo copies those values into the text views. It runs at
 * creation and again on every resume, so changes made to AppConfig while another screen was in
 * front appear on return. Each button opens its screen only when AppConfig.checkNetworkConnection
 * returns true.
 */
package com.garderio.verybasic;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.core.AppConfig;

public class UserInfoActivity extends AppCompatActivity {
    public Button editInfoButton;
    public Button changePasswordButton;
    public TextView usernameView;
    public TextView emailView;
    public TextView nameView;
    public TextView startDateView;
    public TextView endDateView;
    public TextView positionView;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);

        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        usernameView =  findViewById(R.id.tvUsername);
        emailView =  findViewById(R.id.tvEmail);
        nameView =  findViewById(R.id.tvName);
        startDateView =  findViewById(R.id.tvStartDate);
        endDateView =  findViewById(R.id.tvEndDate);
        positionView = findViewById(R.id.tvPosition);

        editInfoButton = findViewById(R.id.udBtnEditInfo);
        changePasswordButton = findViewById(R.id.udBtnChangePw);
        editInfoButton.setOnClickListener(this::openEditInfo);
        changePasswordButton.setOnClickListener(this::openChangePassword);

        refreshInfo();
    }

    public void refreshInfo()
    {
        usernameView.setText(AppConfig.userName);
        emailView.setText(AppConfig.userEmail);
        // First and last name are joined with a single space.
        nameView.setText(String.format("%s %s", AppConfig.userFirstName, AppConfig.userLastName));
        // Keeps the first ten characters of each stored date string. Both strings must be at least
        // ten characters long, or substring throws.
        startDateView.setText(AppConfig.userStartDate.substring(0, 10));
        endDateView.setText(AppConfig.expiryDate.substring(0, 10));
        positionView.setText(AppConfig.userPosition);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if(item.getItemId()==android.R.id.home)
        {
            super.onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    private void openEditInfo(View v) {
        // When the check returns false, this handler does nothing further.
        if (AppConfig.checkNetworkConnection(this)) {
            Intent intent = new Intent(this, EditUserInfoActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The edit screen receives the current email, first name and last name under the keys
            // email, fname and lname.
            intent.putExtra("email", AppConfig.userEmail);
            intent.putExtra("fname", AppConfig.userFirstName);
            intent.putExtra("lname", AppConfig.userLastName);
            startActivity(intent);
            return;
        }
    }

    private void openChangePassword(View v) {
        if (AppConfig.checkNetworkConnection(this)) {
            Intent intent = new Intent(this, ChangePasswordActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // onCreate also calls refreshInfo, so on first start the views are filled twice. This
        // later call is the one that picks up values changed elsewhere.
        refreshInfo();
    }
}
