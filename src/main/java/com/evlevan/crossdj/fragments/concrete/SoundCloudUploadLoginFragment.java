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

/**
 * Login screen for uploading to SoundCloud, built from the shared simple login layout like
 * MixCloudLoginFragment.
 */
public class SoundCloudUploadLoginFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Passing false leaves attaching the view to the fragment manager; the container only
		// supplies the layout params.
		View rootView = inflater.inflate(R.layout.simple_login_layout, container, false);

		ImageView soundCloudLogoImg = (ImageView) rootView.findViewById(R.id.logoService);
		// The layout is shared with the other login screens, so the logo is the only
		// service-specific part.
		soundCloudLogoImg.setImageResource(R.drawable.soundcloud_logo);

		rootView.findViewById(R.id.loginBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// the login goes through the remote-media session; ShareActivity.onNewIntent gets
				// the redirect and shows the upload screen
				MixSession.getInstance().remoteMedia().ensureLogin(DjMixRemoteMedia.RemoteServices.SOUNDCLOUD);
			}
		});
		return rootView;
	}

}
