package com.evlevan.crossdj;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evlevan.crossdj.objects.InAppDesc;

import java.util.ArrayList;
import java.util.List;

/**
 * Store screen: every in-app pack with its picture, title, description and a buy button; a pack
 * the user owns shows as owned. The list is refreshed once the store answered with prices and
 * purchases, and after each successful purchase.
 */
public class CrossDJStore extends AppCompatActivity implements InAppBillingManager.InAppBillingListener {

    private StoreAdapter mAdapter;
    private AsyncTask<Void, Void, List<InAppDesc>> mDetailsTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crossdj_store);
        getSupportActionBar().setTitle(R.string.store_title);

        mAdapter = new StoreAdapter(new ArrayList<>(InAppBillingManager.inAppInformation.values()));
        ((ListView) findViewById(R.id.store_list)).setAdapter(mAdapter);
        CrossDJApplication.iabManager.registerInAppBillingListener(this);

        // prices and purchases come from the store, which is queried off the main thread
        mDetailsTask = new AsyncTask<Void, Void, List<InAppDesc>>() {
            @Override
            protected List<InAppDesc> doInBackground(Void... params) {
                return CrossDJApplication.iabManager.getInAppDetailsSync();
            }

            @Override
            protected void onPostExecute(List<InAppDesc> inAppDescs) {
                mAdapter.clear();
                mAdapter.addAll(inAppDescs);
            }
        };
        mDetailsTask.execute();
    }

    @Override
    protected void onDestroy() {
        mDetailsTask.cancel(false);
        CrossDJApplication.iabManager.unRegisterInAppBillingListener(this);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!CrossDJApplication.iabManager.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onSuccessTransaction(String sku) {
        mAdapter.notifyDataSetChanged();
    }

    private class StoreAdapter extends ArrayAdapter<InAppDesc> {

        StoreAdapter(List<InAppDesc> inAppDescs) {
            super(CrossDJStore.this, 0, inAppDescs);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView != null ? convertView
                    : getLayoutInflater().inflate(R.layout.row_store_item, parent, false);
            final InAppDesc inAppDesc = getItem(position);

            // the stop-ads pack has no background picture, only its logo
            int pictureId = inAppDesc.getInAppBackgroundResourceId() != 0
                    ? inAppDesc.getInAppBackgroundResourceId() : inAppDesc.getInAppLogoResourceId();
            ((ImageView) row.findViewById(R.id.store_item_picture)).setImageResource(pictureId);
            ((TextView) row.findViewById(R.id.store_item_title)).setText(inAppDesc.getInAppTitleResourceId());
            ((TextView) row.findViewById(R.id.store_item_desc)).setText(inAppDesc.getInAppDescResourceId());

            Button buyButton = (Button) row.findViewById(R.id.store_item_buy);
            if (InAppBillingManager.isPackPurchased(inAppDesc.getSku())) {
                buyButton.setText(R.string.store_owned);
                buyButton.setEnabled(false);
                buyButton.setOnClickListener(null);
            } else {
                String price = inAppDesc.getInAppPrice();
                buyButton.setText(TextUtils.isEmpty(price) ? getString(R.string.buy_in_app) : price);
                buyButton.setEnabled(true);
                buyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CrossDJApplication.iabManager.buyInapp(inAppDesc.getSku(), CrossDJStore.this);
                    }
                });
            }
            return row;
        }
    }
}
