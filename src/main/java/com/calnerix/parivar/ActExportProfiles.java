/*
 * Asks the export-profiles service to email one family's profiles to the address saved under
 * YOUR_EMAIL in shared preferences. onCreate takes the family name and id from the launching
 * intent and adds the name to the heading. callExportProfiles starts the sendEmail task, which
 * posts the email, family id and family name and reads an integer success from the JSON reply.
 * Leaving returns RESULT_CANCELED with no confirmation dialog.
 */
package com.calnerix.parivar;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ActExportProfiles extends FragmentActivity {
    protected String familyId = "";
    protected String familyName = "";
    protected String emailId = "";
    protected int success = -1;
    SharedPreferences sharedPreferences;
    UtiUtility utility;
    String familySummarySet = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UtiUtility.applySharedTheme(this);

        setContentView(R.layout.export_profiles);
        utility = new UtiUtility();
        sharedPreferences = getSharedPreferences("MY_SHARED_PREF", MODE_PRIVATE);
        familySummarySet = sharedPreferences.getString("FAMILY_SUMMARY", "");
        familyName = getIntent().getStringExtra("extra");
        familyId = getIntent().getStringExtra("extra1");
        TextView lblExportProfiles = (TextView) findViewById(R.id.lblexportProfiles);
        lblExportProfiles.setText(lblExportProfiles.getText() + " - " + familyName);
    }

    public void callExportProfiles(View view) {
        // The address is read from preferences on each tap; if none is stored, an empty address is
        // sent.
        emailId = sharedPreferences.getString("YOUR_EMAIL", "");
        new sendEmail().execute();
    }

    public void callHome(View view) {
        navigateToManageFamily();
    }

    @Override
    public void onBackPressed() {
        navigateToManageFamily();
    }

    private void navigateToManageFamily() {
        Intent returnIntent = new Intent();
        setResult(RESULT_CANCELED, returnIntent);
        finish();
    }

    class sendEmail extends AsyncTask<String, String, String> {
        private ProgressDialog pDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(ActExportProfiles.this, R.style.Theme_Dialog);
            pDialog.setMessage(getString(R.string.send_email));
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... args) {
            // Building Parameters
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("email", emailId));
            params.add(new BasicNameValuePair("familyId", familyId));
            params.add(new BasicNameValuePair("familyName", familyName));

            UtiServiceHandler sh = new UtiServiceHandler();
            // Making a request to url and getting response
            String jsonStr = sh.makeServiceCall(UtiUtility.extURLExportProfiles, UtiUtility.POST, params);

            // Starting from -1 makes an empty reply show the internet error.
            success = -1;
            try {
                if (jsonStr.compareTo("") != 0) {
                    JSONObject jsonObj = new JSONObject(jsonStr);
                    success = jsonObj.getInt("success");
                }
            } catch (JSONException e) {
                // A reply that is not valid JSON, or that has no integer success, counts as 0 and
                // shows the email error rather than the internet error.
                success = 0;
            }

            return null;
        }

        /**
         * After completing background task
         **/
        @Override
        protected void onPostExecute(String file_url) {
            pDialog.dismiss();
            AlertDialog.Builder builder = new AlertDialog.Builder(ActExportProfiles.this);

            // Only a code of exactly 1 counts as sent. Every code other than 1 and -1 gives the
            // email error.
            if (success == 1) {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                };
                builder = new AlertDialog.Builder(ActExportProfiles.this);
                builder.setMessage(getString(R.string.email_success) + " " + emailId)
                        .setNeutralButton(getString(R.string.ok), dialogClickListener).show();
                // Hides the save button after a successful send, so the export cannot be started
                // again from this screen.
                Button btn = (Button) findViewById(R.id.btnSave);
                btn.setVisibility(View.INVISIBLE);
            } else if (success == -1) {
                builder.setMessage(getString(R.string.internet_error)).show();
            } else {
                builder.setMessage(getString(R.string.error_email)).show();
            }
        }
    }
}
