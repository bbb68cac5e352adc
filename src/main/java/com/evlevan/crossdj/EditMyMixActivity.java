package com.evlevan.crossdj;

import android.os.Bundle;

/**
 * The edit screen of a mix is MixActivity (name, comments, cover, with edit and save). Callers
 * send the mix either as flat extras or as one Bundle "mix_infos"; the bundle is flattened into
 * the intent that MixActivity reads.
 */
public class EditMyMixActivity extends MixActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Bundle mixInfos = getIntent().getBundleExtra("mix_infos");
        if (mixInfos != null)
            getIntent().putExtras(mixInfos);
        super.onCreate(savedInstanceState);
    }
}
