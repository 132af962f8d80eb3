/*
 * Lets the user set a presence status and a free-text status note, and shows and replaces their
 * profile picture. A tap on a status check or an accepted note edit goes through selectStatus and
 * postStatus. postStatus saves both values to the "MobileDialer" preferences and sends a local
 * broadcast. launchImageChooser stores a camera output Uri in imageUri before it starts a chooser
 * with request code 100. onActivityResult then reads imageUri, deletes the unused camera file, and
 * uploads the chosen picture. The "uploadComplete" receiver is registered in onCreateView and
 * unregistered in onDestroyView, and it reloads the picture after an upload.
 */
package app.groupmembers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.DialerUtil;
import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.itelmobiledialer.util.EmoticonUtils;
import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import files.UriPathResolver;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ImsStatusFragment extends Fragment implements View.OnClickListener
{
	/**
	 * presenceStatus holds one of the tokens "available", "busy", "away" or "closed"; "closed" is
	 * shown through the offline check.
	 */
	private String presenceStatus = "", presenceNote = "";
	private TextView statusTextView, currentStateTextView;
	private CheckedTextView availableCheck, busyCheck, awayCheck, offlineCheck;
	private ViewGroup rootView = null;
	/**
	 * Records the check that selectStatus last toggled on, so it is not toggled a second time.
	 */
	private CheckedTextView selectedView = null;
	private SharedPreferences preferences;
	private ImageView ownerImage;
	/**
	 * Camera target file set by launchImageChooser; it is read and deleted in onActivityResult.
	 */
	private Uri imageUri;
	private String imagePath;
	/**
	 * username and password are read from preferences in onCreateView and passed to the picture
	 * upload.
	 */
	private String username;
	private String password;

	/** A finished upload shows the user's own picture file, as onCreateView does. */
	private final BroadcastReceiver uploadCompleteReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Sizes the decode to the image view's layout params; if decoding returns null, the
			// current picture stays.
			Bitmap ownerBitmap = ProfileImageManager.decodeSampledBitmap(ProfileImageManager.getMediaFile(context, null).getAbsolutePath(),
					ownerImage.getLayoutParams().width, ownerImage.getLayoutParams().height);
			if (ownerBitmap != null)
				ownerImage.setImageBitmap(ownerBitmap);
		}
	};

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 100 is the request code that launchImageChooser uses.
		if (requestCode == 100) {

			if (resultCode == Activity.RESULT_OK) {
				String selectedImagePath = "";
				Uri selectedImageFile = null;

				Log.d("Jdoe", "On activity result");

				// No result data or a capture action means the camera wrote to imageUri
				boolean openCamera;
				if (data == null) {
					openCamera = true;
				} else {
					final String action = data.getAction();
					// For example, a gallery result carries a content Uri and no action, so it is
					// treated as a pick and data.getData() is used.
					if (action == null) {
						openCamera = false;
					} else {
						openCamera = action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
					}
				}

				if (openCamera) {
					selectedImageFile = imageUri;
				} else {
					selectedImageFile = (data == null ? null : data.getData());

					// On a pick, the file prepared for the camera at imageUri is not needed and is
					// deleted. imageUri is null when that file could not be made.
					if (imageUri != null) {
						selectedImagePath = UriPathResolver.getPath(getActivity(), imageUri);
						File imageFile = new File(selectedImagePath);
						imageFile.delete();
					}
				}
				Log.d("Jdoe", "Image uri " + String.valueOf(selectedImageFile));
				Toast toast;
				if (selectedImageFile != null) {
					// The Uri is turned into a file path, and the upload runs only when that file
					// exists; the return skips the toast below.
					imagePath = UriPathResolver.getPath(getActivity(), selectedImageFile);

					if (imagePath != null && new File(imagePath).exists()) {
						new ProfileImageManager(getActivity()).uploadProfilePic(SIPProvider.getStunInfo().profilePictureBaseUrl.toString(), ownerImage, username, password, imagePath);
						return;
					}
					toast = Toast.makeText(getActivity(), R.string.selected_file_path_could_not_be_resolved,
							Toast.LENGTH_SHORT);
				} else {
					toast = Toast.makeText(getActivity(), R.string.no_image_was_selected,
							Toast.LENGTH_SHORT);
				}
				toast.show();
			} else if (resultCode == Activity.RESULT_CANCELED) {
				Toast.makeText(getActivity(), R.string.no_image_was_selected, Toast.LENGTH_SHORT).show();
				// On cancel, the camera's target file at imageUri, if one was made, is removed too.
				if (imageUri != null) {
					String selectedImagePath = UriPathResolver.getPath(getActivity(), imageUri);
					File imageFile = new File(selectedImagePath);
					imageFile.delete();
				}
			}
		}
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = (ViewGroup) inflater.inflate(R.layout.ims_status_change_new_layout, null);
		preferences = getActivity().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
		username = preferences.getString("username", "");
		password = preferences.getString("password", "");

		statusTextView = rootView.findViewById(R.id.ims_status_textview);
		currentStateTextView = rootView.findViewById(R.id.ims_status_current_state);
		// With nothing stored, the status defaults to "available".
		presenceStatus = preferences.getString("presence_status", "available");
		availableCheck = rootView.findViewById(R.id.ims_status_available_chek);
		availableCheck.setOnClickListener(this);
		busyCheck = rootView.findViewById(R.id.ims_status_busy_chek);
		busyCheck.setOnClickListener(this);
		awayCheck = rootView.findViewById(R.id.ims_status_away_chek);
		awayCheck.setOnClickListener(this);
		offlineCheck = rootView.findViewById(R.id.ims_status_offline_chek);
		offlineCheck.setOnClickListener(this);

		// An unrecognised stored value leaves every box unchecked and the current-state label
		// untouched.
		if (presenceStatus.equals("available"))
		{
			selectStatus(R.id.ims_status_available_chek);
		}
		else if (presenceStatus.equals("busy"))
		{
			selectStatus(R.id.ims_status_busy_chek);
		}
		else if (presenceStatus.equals("away"))
		{
			selectStatus(R.id.ims_status_away_chek);
		}
		else if (presenceStatus.equals("closed"))
		{
			selectStatus(R.id.ims_status_offline_chek);
		}

		LinearLayout editLayout = rootView.findViewById(R.id.ims_status_layout);
		editLayout.setOnClickListener(this);
		statusTextView.setText(EmoticonUtils.addEmoticons(getActivity(), preferences.getString("presence_note", "")));

		ownerImage = rootView.findViewById(R.id.ownerImage);
		// The picture falls back in order: the saved profile file, then the contact profile photo,
		// then the placeholder drawable.
		Bitmap ownerBitmap = ProfileImageManager.decodeSampledBitmap(ProfileImageManager.getMediaFile(getActivity(), null).getAbsolutePath()
				, ownerImage.getLayoutParams().width
				, ownerImage.getLayoutParams().height);
		if (ownerBitmap != null) {
			ownerImage.setImageBitmap(ownerBitmap);
		} else {
			Uri contactImageUri = ContactUtils.getProfilePhotoUri(getActivity());
			if (contactImageUri != null)
				ownerImage.setImageURI(contactImageUri);
			else
				ownerImage.setImageResource(R.drawable.pic_phonebook_no_image);
		}

		ImageView uploadImage = rootView.findViewById(R.id.upload_image);
		// With no upload base URL the button is hidden, but its listener is still attached.
		if (SIPProvider.getStunInfo().profilePictureBaseUrl.isEmpty()) {
			uploadImage.setVisibility(View.GONE);
		}
		uploadImage.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						launchImageChooser(ImsStatusFragment.this);
					}
				});

		// Must stay paired with the unregister call in onDestroyView, or the receiver would
		// outlive the view it updates.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(uploadCompleteReceiver, new IntentFilter("uploadComplete"));
		return rootView;
	}

	private void selectStatus(int id)
	{
		// The four checks act as a radio group that selectStatus keeps in step by hand.
		CheckedTextView[] checktextArray = new CheckedTextView[4];
		checktextArray[0] = availableCheck;
		checktextArray[1] = busyCheck;
		checktextArray[2] = awayCheck;
		checktextArray[3] = offlineCheck;
		CheckedTextView target = availableCheck;

		int iconToShow = 0;
		switch (id)
		{
			case R.id.ims_status_available_chek:
				presenceStatus = "available";
				iconToShow = android.R.drawable.presence_online;
				target = availableCheck;
				break;

			case R.id.ims_status_busy_chek:
				presenceStatus = "busy";
				iconToShow = android.R.drawable.presence_busy;
				target = busyCheck;
				break;

			case R.id.ims_status_away_chek:
				presenceStatus = "away";
				iconToShow = android.R.drawable.presence_away;
				target = awayCheck;
				break;

			case R.id.ims_status_offline_chek:
				presenceStatus = "closed";
				iconToShow = android.R.drawable.presence_offline;
				target = offlineCheck;
				break;

			default:
				// Unknown ids return before anything changes, so presenceStatus and the checks
				// keep their old state.
				return;
		}

		for (int i = 0; i < 4; i++)
		{
			// Unchecks every other box that is currently checked.
			if (checktextArray[i] != target && target.getId() != checktextArray[i].getId())
			{
				if (checktextArray[i].isChecked())
				{
					checktextArray[i].toggle();
				}
			}
		}

		// toggle() flips the state, so it is skipped when the target is already selected; for
		// example, tapping Busy twice leaves Busy checked.
		if (this.selectedView != target)
		{
			target.toggle();
			this.selectedView = target;
		}
		// The label copies the chosen check's text and shows the matching platform presence icon
		// at its right.
		currentStateTextView.setText(target.getText().toString());
		currentStateTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, iconToShow, 0);
	}

	@Override
	public void onClick(View v)
	{
		// Any clicked view other than the note layout is one of the four status checks.
		if (v.getId() != R.id.ims_status_layout)
		{
			selectStatus(v.getId());
			postStatus();
		}
		else
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
			alert.setTitle(R.string.set_status);

			final EditText input = new EditText(getActivity());
			input.setText(statusTextView.getText().toString());
			int maxLength = 500;
			InputFilter[] filterArray = new InputFilter[1];
			// Caps the note at 500 characters.
			filterArray[0] = new InputFilter.LengthFilter(maxLength);
			input.setFilters(filterArray);
			// Puts the cursor after the existing note.
			input.setSelection(input.getText().toString().length());
			alert.setView(input);

			alert.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					// postStatus reads the note from statusTextView, so the text must be set there
					// first.
					statusTextView.setText(input.getText().toString());
					postStatus();
				}
			});

			alert.setNegativeButton(R.string.cancel, new CancelClickListener());

			AlertDialog alertDialog = alert.create();
			alertDialog.show();
		}
	}

	/**
	 * If the file cannot be created, imageUri keeps its previous value and the camera intents
	 * carry that Uri.
	 */
	static void launchImageChooser(ImsStatusFragment fragment) {
		try {
			fragment.imageUri = Uri.fromFile(DialerUtil.createImageFile());
		} catch (IOException ex) {
			Log.e("Jdoe", "Expetion creating Image File " + ex);
			ex.printStackTrace();
		}
		Intent imageIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		List<Intent> intentList = new ArrayList<Intent>();
		PackageManager packageManager = fragment.getActivity().getPackageManager();

		// Builds one explicit capture intent per camera activity, each told to write to imageUri.
		final List<ResolveInfo> resInfoList = packageManager.queryIntentActivities(imageIntent, 0);

		for (ResolveInfo resolveInfo : resInfoList) {
			final String packageName = resolveInfo.activityInfo.packageName;

			Intent intent = new Intent(imageIntent);
			intent.setComponent(new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));
			intent.setPackage(packageName);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, fragment.imageUri);
			intentList.add(intent);
		}

		Intent imagePick = new Intent();
		imagePick.setType("image/*");
		imagePick.setAction(Intent.ACTION_GET_CONTENT);

		// The chooser wraps the gallery pick, and the camera intents are offered as extra initial
		// choices.
		Intent mainIntent = Intent.createChooser(imagePick, "Select Source");

		// Add the intents found for the mime type to the top of the stack.
		mainIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[] {}));
		// Start the chooser.
		fragment.startActivityForResult(mainIntent, 100);
	}

	public final void postStatus()
	{
		presenceNote = statusTextView.getText().toString();
		// Saves the note and the status together with a synchronous commit.
		preferences.edit().putString("presence_note", presenceNote).putString("presence_status", presenceStatus).commit();
		Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		// Sends an empty string array under "changestatus" as the signal.
		String[] event = new String[0];
		intent.putExtra("changestatus", event);
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

		// Shows the saved note with emoticons again while keeping the view's text state.
		statusTextView.setTextKeepState(EmoticonUtils.addEmoticons(getActivity(), presenceNote));
		Toast.makeText(getActivity(), R.string.status_posted, Toast.LENGTH_LONG).show();
	}

	@Override
	public final void onDestroyView() {
		// Unregisters before super tears down the view.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(uploadCompleteReceiver);
		super.onDestroyView();
	}

	@Override
	public final void onPause()
	{
		// Hides the soft keyboard when the fragment pauses.
		super.onPause();
		((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(statusTextView.getWindowToken(), 0);
	}
}
