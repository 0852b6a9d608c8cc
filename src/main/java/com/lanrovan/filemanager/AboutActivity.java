/*
 * Shows the about screen with the installed version name, a button that opens a dialog listing
 * every third-party license text, and an up arrow in the action bar that closes the screen.
 */
package com.lanrovan.filemanager;

import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        TextView app_version = findViewById(R.id.app_version);
        Button button_licenses = findViewById(R.id.button_licenses);

        // If the package lookup throws, the exception is ignored and the version view keeps
        // whatever text the layout gives it.
        try {
            app_version.setText(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {}

        button_licenses.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView textView = new TextView(AboutActivity.this);

                // Each license entry is HTML, and a blank line and a yellow rule are appended
                // after every one, so all entries stack in one TextView with a separator between
                // them.
                for (String license: getResources().getStringArray(R.array.licenses_text)) {
                    textView.append(Html.fromHtml(license + "<br/><br/><hr style='border:1px solid #FFFF00;'/>"));
                }

                new AlertDialog.Builder(AboutActivity.this)
                        .setTitle(getResources().getString(R.string.third_party_licenses))
                        .setView(textView)
                        .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                            // The OK button needs no action of its own, because the dialog
                            // dismisses itself on the click.
                            public void onClick(DialogInterface dialog, int whichButton) {  }
                        })
                        .show();
            }
        });

        // Some themes have no action bar, so the up arrow is enabled only when one exists.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home id is the up arrow enabled in onCreate, and finishing returns to the previous
        // screen; the item is still passed on to super.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }
}
