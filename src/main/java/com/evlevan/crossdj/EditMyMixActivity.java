package com.evlevan.crossdj;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.File;

/**
 * The edit screen of a mix is MixActivity (name, comments, cover, with edit and save). Callers
 * send the mix either as flat extras or as one Bundle "mix_infos"; the bundle is flattened into
 * the intent that MixActivity reads. Save writes the name and comments to the mix's row; the
 * delete action removes the mix's file and row.
 */
public class EditMyMixActivity extends MixActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Bundle mixInfos = getIntent().getBundleExtra("mix_infos");
        if (mixInfos != null)
            getIntent().putExtras(mixInfos);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.mixActionSave) {
            ContentValues values = new ContentValues();
            values.put("title", mixNameView.getText().toString());
            values.put("comments", ((TextView) findViewById(R.id.mixComments)).getText().toString());
            getContentResolver().update(CrossMediaStore.MyMixes.CONTENT_URI, values, "_id=?", new String[]{String.valueOf(mixId)});
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, R.id.mix_action_delete, 0, R.string.delete_this_mix);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.mix_action_delete)
            return super.onOptionsItemSelected(item);
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.are_you_sure_you_want_to_delete_this_mix, mixNameView.getText()))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String path = getIntent().getStringExtra("mix_path");
                        if (path != null)
                            new File(path).delete();
                        getContentResolver().delete(CrossMediaStore.MyMixes.CONTENT_URI, "_id=?", new String[]{String.valueOf(mixId)});
                        finish();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
        return true;
    }
}
