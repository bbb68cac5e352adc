/*
 * Shows a Mixcloud login screen by reusing the simple login layout with the Mixcloud logo and
 * button background. Tapping the button asks the MixSession remote media layer to ensure a
 * Mixcloud login.
 */
package com.evlevan.crossdj.fragments.concrete;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixRemoteMedia;
import com.evlevan.crossdj.R;

public class MixCloudLoginFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.simple_login_layout, container, false);

        // set logo
        ImageView mixCloudLogoImg = (ImageView) rootView.findViewById(R.id.logoService);
        mixCloudLogoImg.setImageResource(R.drawable.mixcloud_logo);

        View loginBtn = rootView.findViewById(R.id.loginBtn);
        loginBtn.setBackgroundResource(R.drawable.btn_mixcloud_gray);
        loginBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The login flow runs entirely inside ensureLogin; this fragment keeps no state
				// and does not observe the result.
				MixSession.getInstance().remoteMedia().ensureLogin(DjMixRemoteMedia.RemoteServices.MIXCLOUD);
			}
		});
		return rootView;
	}

}
