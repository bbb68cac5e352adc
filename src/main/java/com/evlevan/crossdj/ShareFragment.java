/*
 * Shows an upload form for one mix and hands the entered details to the session manager for the
 * chosen remote service. onCreate reads the mix fields and the service from the arguments.
 * onCreateView builds the form, adds SOUNDCLOUD-only privacy and tracklist fields, and, when
 * online, starts a background fetch of the logged-in user's name and avatar that comes back
 * through userInfoRetrieved. Tapping the cover starts an image pick whose outcome arrives in
 * onActivityResult, which replaces mCoverPath and reloads the preview. The confirm button prepares
 * the upload, adds service extras, launches it and finishes the activity.
 */
package com.evlevan.crossdj;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.FileObserver;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.evlevan.common.db.SessionManager;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixRemoteMedia;
import com.evlevan.common.djmix.api.DjMixRemoteMedia.RemoteServices;
import com.evlevan.common.utils.FileUtils;
import com.evlevan.crossdj.utils.CrossUtils;
import com.evlevan.crossdj.utils.RetrieveUserInfoTask;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Implements the user-info listener so the task started in onCreateView can deliver its results
 * back to this fragment.
 */
public class ShareFragment extends Fragment implements RetrieveUserInfoTask.UserInfoRetrievalListener {

	ImageView mCoverImageView;
	int mShareServiceIndex;
	/**
	 * mCoverPath may hold a URL, a file path or a full uri string depending on where it was last
	 * set; whatever it holds when confirm is tapped is what goes to preparedUpload.
	 */
	private String mCoverPath, mMixComments, mMixTitle, mMixPath;
	private long mMixId;
	private ViewGroup mUploadFrame;
	DjMixRemoteMedia.RemoteServices mUploadService;
	/**
	 * Uri returned when the cover picker is launched; saved in onSaveInstanceState so request
	 * codes 1 and 2 of onActivityResult can still read it if the fragment is recreated meanwhile.
	 */
	private Uri mUriAvailableForCover;
	/**
	 * Held in a field so the observer stays reachable while it waits for the cover file to be
	 * written.
	 */
	private FileObserver mCoverObserver;

	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		// Arguments must be set before creation, since every key is read without a check; valueOf
		// throws if upload_service is missing or is not the name of a RemoteServices constant.
		mCoverPath = args.getString("mix_cover");
		mMixComments = args.getString("mix_comment");
		mMixTitle = args.getString("mix_title");
		mMixPath = args.getString("mix_path");
		mMixId = args.getLong("mix_id");
		mUploadService = DjMixRemoteMedia.RemoteServices.valueOf(args
				.getString("upload_service"));
		// The camera may still be writing to the prepared uri when this fragment is recreated.
		if (savedInstanceState != null)
			mUriAvailableForCover = savedInstanceState.getParcelable("cover_uri");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Pairs with the read in onCreate, so a pending camera target survives recreation.
		outState.putParcelable("cover_uri", mUriAvailableForCover);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The cast requires the host activity to be an ActionBarActivity.
		final ActionBar actionBar = ((ActionBarActivity) getActivity())
				.getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(R.string.upload_mix);
			actionBar.setSubtitle("");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		final ViewGroup fragmentView = (ViewGroup) inflater.inflate(
				R.layout.share_fragment_layout, container, false);

		// Runs before the rest so the cover, text fields and confirm and cancel buttons are wired
		// even when offline.
		constructUploadDetails(fragmentView);

		mUploadFrame = (ViewGroup) fragmentView.findViewById(R.id.uploadFrame);

		// Without a connection only the banner changes; the form stays usable and the user-info
		// fetch below is skipped.
		boolean doWeHaveInternet = CrossUtils.doWeHaveInternet(getActivity());
		View noInternetLayout = fragmentView
				.findViewById(R.id.noInternetLayout);
		if (!doWeHaveInternet) {
			noInternetLayout.setVisibility(View.VISIBLE);
		} else {
			noInternetLayout.setVisibility(View.GONE);
		}

		String userAuthToken = MixSession.getDjMixInstance().remoteMedia()
				.getAuthToken(mUploadService);

		// user infos to retrieve
		final String[] userInfosToRetrieve = new String[] { "UserName",
				"UserImageUrl" };

		// service specific title and layout
		switch (mUploadService) {

		// Only SOUNDCLOUD gets extra fields; MIXCLOUD changes only the title here, and its tag
		// limit is added to the label in constructUploadDetails. Any other constant leaves the
		// title unchanged.
		case SOUNDCLOUD:
			getActivity().setTitle("SoundCloud");
			constructSpecificLayoutForSouncloud(inflater, fragmentView);
			break;
		case MIXCLOUD:
			getActivity().setTitle("MixCloud");
			break;
		}

		mUploadFrame.setVisibility(View.VISIBLE);

		if (doWeHaveInternet) {

			View progressLayout = fragmentView
					.findViewById(R.id.userInfoProgress);
			// The task gets the progress view to show while it loads and this fragment as the
			// listener for its result.
			RetrieveUserInfoTask userInfoTask = new RetrieveUserInfoTask(
					progressLayout, mUploadService, userInfosToRetrieve, this);

			// THREAD_POOL_EXECUTOR lets the fetch run alongside other AsyncTasks instead of
			// queuing behind them on the serial executor.
			userInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					userAuthToken);
		}

		View logoutBtn = fragmentView.findViewById(R.id.logoutBtn);
		logoutBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				generateLogoutConfirmDialog();
			}
		});

		return fragmentView;
	}

	/**
	 * The positive button logs out of mUploadService only; the upload form stays open afterwards.
	 */
	private void generateLogoutConfirmDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		dialog.setMessage(R.string.ask_log_out);
		dialog.setPositiveButton(R.string.log_out,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						MixSession.getInstance().remoteMedia()
								.setRemoteMediaLogout(mUploadService);
						dialog.dismiss();
					}
				});
		dialog.setNegativeButton(R.string.cancel, null);
		dialog.show();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private void constructSpecificLayoutForSouncloud(LayoutInflater inflater,
			ViewGroup fragmentView) {
		// inflate specific layout for Soundcloud

		ViewGroup extraDetailsLayout = (ViewGroup) fragmentView
				.findViewById(R.id.extraFields);

		// attachToRoot is true so the privacy and tracklist views become children of extraFields,
		// where manageSpecificUploadDetails later finds them through getView.
		inflater.inflate(R.layout.soundcloud_extra_upload_details,
				extraDetailsLayout, true);

		// click listener on share action
		View shareAction = fragmentView.findViewById(R.id.shareAction);

		// Opens the service's connection settings page in whatever app handles ACTION_VIEW for
		// that web address.
		shareAction.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("http://soundcloud.com/settings/connections"));
				startActivity(intent);
			}
		});
	}

	public RemoteServices getRemoteService() {
		return mUploadService;
	}

	/**
	 * Copies the bundled asset into the external upload directory on first use and reuses that
	 * file afterwards; returns null when FileUtils gives no external directory, and that null then
	 * becomes mCoverPath.
	 */
	private String getDefaultArtworkUploadFile() {
		AssetManager am = getActivity().getAssets();

		String oldExtFileStr = FileUtils.getDirExternal(getActivity(), "upload");

		File extFileStr = null;
		String pathReturned = null;
		if (oldExtFileStr == null) {
			// external storage not available
		} else {
			extFileStr = new File(oldExtFileStr, "defaultArtwork.png");
			if (extFileStr.exists()) {
				pathReturned = extFileStr.getPath();
			} else {
				InputStream in;
				FileOutputStream out;
				try {
					in = am.open("upload/defaultArtwork.png");
					out = new FileOutputStream(extFileStr);
					FileUtils.copyFile(in, out);
				} catch (IOException e) {
					e.printStackTrace();
				}
				pathReturned = extFileStr.getPath();
			}
		}
		return pathReturned;
	}

	private void constructUploadDetails(final View fragmentView) {
		// construct regular view for everything
		mCoverImageView = (ImageView) fragmentView.findViewById(R.id.cover);
		// The string decides the loader: one that URLUtil accepts as a URL is loaded by address,
		// anything else as a local file. An empty path only sets the default artwork path, with no
		// preview load.
		if (!TextUtils.isEmpty(mCoverPath)) {
			if (URLUtil.isValidUrl(mCoverPath)) {
				// Loading image from url into imageView
				Picasso.with(getActivity()).load(mCoverPath)
						.resizeDimen(R.dimen.cover_size_big, R.dimen.cover_size_medium).centerCrop()
						.into(mCoverImageView);
			} else {
				// Loading image from Non-empty string uri into imageView
				Picasso.with(getActivity())
						.load(new File(mCoverPath))
						.resizeDimen(R.dimen.cover_size_big, R.dimen.cover_size_medium).centerCrop()
						.into(mCoverImageView);
			}
		} else {
			mCoverPath = getDefaultArtworkUploadFile();
		}

		mCoverImageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The returned uri is kept for onActivityResult, which prefers it over the result
				// intent for request code 1 and relies on it for request code 2.
				mUriAvailableForCover = CrossUtils.launchImagePickIntent(
						getActivity(), mMixId, ShareFragment.this);
			}
		});

		final TextView titleView = (TextView)fragmentView.findViewById(R.id.mixTitle);
		titleView.setText(mMixTitle);

		final EditText mixCommentsView = (EditText) fragmentView.findViewById(R.id.mixComments);
		mixCommentsView.setText(mMixComments);
		mixCommentsView.setVerticalScrollBarEnabled(true);

		final TextView mixTagsLabel = (TextView) fragmentView.findViewById(R.id.mixTagsLabel);
		String textTagsLabel = getResources().getString(R.string.tags_comma_separated);
		// The limit is only shown in the label; the tag text is passed on as typed, without
		// counting or splitting.
		if (mUploadService == RemoteServices.MIXCLOUD) {
			textTagsLabel += " / Only 4 tags allowed.";
		}
		mixTagsLabel.setText(textTagsLabel);
		final TextView mixTagsView = (TextView) fragmentView.findViewById(R.id.mixTags);

		final Button okButton = (Button)fragmentView.findViewById(R.id.confirmPublishButton);
		final View cancelButton = fragmentView.findViewById(R.id.cancelPublishButton);

		okButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// The upload is prepared from the current field texts first, then service extras
				// are added, then it is launched; the activity is finished straight after, so
				// nothing here waits for the upload.
				SessionManager.getInstance(getActivity().getApplicationContext())
						.preparedUpload(mUploadService, mMixId, titleView.getText().toString(), mixCommentsView
								.getText().toString(), mMixPath, mCoverPath, mixTagsView.getText().toString());

				// service specific upload details
				manageSpecificUploadDetails();

				SessionManager.getInstance(getActivity().getApplicationContext())
						.launchUpload(mUploadService);
				getActivity().finish();
			}
		});
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
	}

	/**
	 * For SOUNDCLOUD the privacy value is the tag of the checked radio button, so each button in
	 * privacyField carries its value as a tag; the tracklist flag comes from the checkbox.
	 */
	private void manageSpecificUploadDetails() {
		if (mUploadService == DjMixRemoteMedia.RemoteServices.SOUNDCLOUD) {

			int intChecked = ((RadioGroup) getView().findViewById(R.id.privacyField))
					.getCheckedRadioButtonId();

			RadioButton rb = ((RadioButton) getView().findViewById(intChecked));

			CheckBox cb = (CheckBox) getView().findViewById(R.id.postTrackListCheckBox);

			SessionManager.getInstance(getActivity().getApplicationContext())
					.fillExtraDetailsForSoundcloud("", rb.getTag().toString(), cb.isChecked());
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed picks fall through untouched, keeping the current cover.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			// The media store uri is resolved to a file path through the DATA column; a null
			// cursor shows a toast, and an empty cursor just closes with the cover unchanged.
			case 0:
				// image picked from the media store

				Uri selectedImage = data.getData();
				String[] filePathColumn = { MediaStore.Images.Media.DATA };
				Cursor cursor = getActivity().getContentResolver().query(selectedImage,
						filePathColumn, null, null, null);
				if (cursor == null) {
					Toast.makeText(
							getActivity(),
							R.string.failed_to_retrieve_picture_please_try_with_another_picture_chooser,
							Toast.LENGTH_LONG).show();
					break;
				}
				if (cursor.moveToFirst()) {
					int columnIndex = cursor.getColumnIndexOrThrow(filePathColumn[0]);
					mCoverPath = cursor.getString(columnIndex);

					if (!TextUtils.isEmpty(mCoverPath)) {
						if (URLUtil.isValidUrl(mCoverPath)) {
							// Loading image from url into
							// imageView
							Picasso.with(getActivity())
									.load(mCoverPath)
									.resizeDimen(R.dimen.cover_size_big, R.dimen.cover_size_medium)
									.centerCrop().into(mCoverImageView);
						} else {
							// Loading image from Non-empty
							// string url into imageView
							Picasso.with(getActivity())
									.load(new File(mCoverPath))
									.resizeDimen(R.dimen.cover_size_big, R.dimen.cover_size_medium)
									.centerCrop().into(mCoverImageView);
						}
					}
				}
				cursor.close();
				break;
			case 1:
				// image returned in the result data or at the prepared uri
				Uri imageUri;
				if (data != null && mUriAvailableForCover == null) {
					Bundle extras = data.getExtras();
					imageUri = data.getData();
					if (imageUri == null && extras != null)
						imageUri = (Uri) extras.get(MediaStore.EXTRA_OUTPUT);
					if (imageUri != null) {
						mCoverPath = imageUri.getPath();
					} else {
						Toast.makeText(getActivity(), R.string.cannot_load_picture,
								Toast.LENGTH_SHORT).show();
						break;
					}
				} else if (mUriAvailableForCover != null ){
					mCoverPath = mUriAvailableForCover.toString();
				} else {
					Toast.makeText(getActivity(), R.string.cannot_load_picture,
							Toast.LENGTH_SHORT).show();
					break;
				}
				if (!TextUtils.isEmpty(mCoverPath)) {
					if (URLUtil.isValidUrl(mCoverPath)) {
						// Loading image from url into
						// imageView
						Picasso.with(getActivity()).load(mCoverPath)
								.resizeDimen(R.dimen.cover_size_big, R.dimen.cover_size_medium).centerCrop()
								.into(mCoverImageView);
					} else {
						// Loading image from Non-empty
						// string url into imageView
						Picasso.with(getActivity()).load(new File(mCoverPath))
								.resizeDimen(R.dimen.cover_size_big, R.dimen.cover_size_medium).centerCrop()
								.into(mCoverImageView);
					}
				}

				break;
			case 2:
				// image written to the prepared uri, possibly not yet on disk

				final String newCoverPath = mUriAvailableForCover.getPath();
				if (!TextUtils.isEmpty(newCoverPath)) {
					File f = new File(newCoverPath);
					// If the file is already complete it is shown at once; otherwise the observer
					// below waits for it.
					if (f.exists()) {
						mCoverPath = newCoverPath;
						if (!TextUtils.isEmpty(mCoverPath)) {
							Picasso.with(getActivity()).load(new File(mCoverPath))
									.resizeDimen(R.dimen.cover_size_big, R.dimen.cover_size_medium).centerCrop()
									.into(mCoverImageView);
						}
					} else {
						// The target file may not exist yet, so the observer watches its folder
						// until that file is first written and closed; it stops watching after
						// that, so later writes are ignored. The field keeps it from being
						// collected while it waits.
						final String coverName = f.getName();
						mCoverObserver = new FileObserver(f.getParent(), FileObserver.CLOSE_WRITE) {
							@Override
							public void onEvent(int event, String path) {
								// FileObserver reports names relative to the watched folder, so
								// only the bare file name is compared, and writes to other files
								// there are ignored.
								if (!coverName.equals(path))
									return;
								stopWatching();
								// The event arrives on the observer's thread after the fragment
								// may already be detached; without an activity there is no context
								// for Picasso, so nothing is loaded. Picasso must be called on the main
								// thread.
								final Activity activity = getActivity();
								if (activity != null) {
									activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											// Assigned on the UI thread together with the preview,
											// so the confirm handler sees the new path only once
											// it is displayed.
											mCoverPath = newCoverPath;
											Picasso.with(activity)
													.load(new File(mCoverPath))
													.resizeDimen(R.dimen.cover_size_big,
															R.dimen.cover_size_medium).centerCrop()
													.into(mCoverImageView);
										}
									});
								}
							}
						};
						mCoverObserver.startWatching();
					}

				}
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void userInfoRetrieved(HashMap<String, String> userInfos) {
		// Late results are dropped once the view is gone, since getView is then null. Only the
		// entry count is checked; a missing key would pass a null name or image address on.
		if (getView() != null && userInfos != null && userInfos.size() >= 2) {
			TextView loggedName = (TextView) getView().findViewById(R.id.loggedName);
			loggedName.setText(userInfos.get("UserName"));
			ImageView loggedAvatar = (ImageView) getView().findViewById(R.id.loggedAvatar);

			Picasso.with(getActivity()).load(userInfos.get("UserImageUrl")).into(loggedAvatar);
		}
	}

}
