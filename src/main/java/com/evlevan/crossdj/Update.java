/*
 * Shows a dialog offering to install the package named by the "package" extra. The user must pick
 * a button. Cancel stops UpdateService, queues a restart of it, and closes the activity. Install
 * opens the store page through a market URI and falls back to the web store URL when no app
 * handles it. The dialog buttons are restyled after the dialog is shown.
 */
package com.evlevan.crossdj;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.evlevan.crossdj.services.UpdateService;

public class Update extends Activity{

    private String package_id;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The launching intent must carry extras with a "package" entry; with no extras getExtras
        // returns null and this line throws.
        package_id = getIntent().getExtras().getString("package");

        LayoutInflater layoutInflater = getLayoutInflater();
        View view = layoutInflater.inflate(com.sdappstudio.rekordboxdj.R.layout.alert_market, null);
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(Update.this, 3);
        builder.setView(view);
        // Back presses and outside touches do not dismiss the dialog, so only Cancel or Install
        // closes the activity.
        builder.setCancelable(false);
        builder.setNegativeButton("Cancel",new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                stopService(new Intent(getApplicationContext(), UpdateService.class));
                // restart the update service after 30 seconds
                new Handler().postDelayed(new Runnable(){

                    @Override
                    public void run() {
                        startService(new Intent(getApplicationContext(), UpdateService.class));
                    }

                }, 30000);

                finish();

            }

        });
        builder.setPositiveButton("Install",new OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog,int which)
            {
                try
                {
                    // FLAG_ACTIVITY_NEW_TASK is needed because the application context, not this
                    // activity, starts the store; the https URL is used when no market handler
                    // exists.
                    getApplicationContext().startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id="+package_id)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

                }catch(ActivityNotFoundException e) {
                    // The same package id is used in the web URL, so both paths show the same
                    // store listing.
                    getApplicationContext().startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://play.google.com/store/apps/details?id="+package_id)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }		
                finish();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
        // Buttons exist only after show(), so styling has to follow it.
        Button cancel = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        cancel.setBackground(getResources().getDrawable(com.sdappstudio.rekordboxdj.R.drawable.cancel_bg));
        cancel.setTextColor(getResources().getColor(com.sdappstudio.rekordboxdj.R.color.dialog_button));
        cancel.setTextSize(14);
        // Install gets larger text than Cancel, 18 against 14, so it stands out as the main
        // choice.
        Button install = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        install.setBackground(getResources().getDrawable(com.sdappstudio.rekordboxdj.R.drawable.install_bg));
        install.setTextColor(getResources().getColor(com.sdappstudio.rekordboxdj.R.color.dialog_button));
        install.setTextSize(18);


    }

}
