/*
 * Shows a dialog that lists the members of a group, one row per phone number passed in the
 * fragment arguments, with each member's name, presence, status text and avatar. onCreate reads
 * the arguments and starts a loader. GroupMembersLoader queries the shared database helper for
 * those numbers in the background, and onLoadFinished hands the resulting cursor to the list
 * adapter. Each row's buttons either send a local broadcast (call, video call, remove member) or
 * open the contact editor, and then close the dialog. Avatars come from an image loader that is
 * created in onCreateView, paused while the list scrolls and flushed when the fragment pauses.
 */
package app.groupmembers;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Intents.Insert;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.EmoticonUtils;
import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import database.TopUpDatabase;
import image.ImageCache;
import image.ImageLoader;
import video.VideoSupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

public class GroupMembersFragment extends DialogFragment implements LoaderManager.LoaderCallbacks{
	
	public static final int DEFAULT_MODE = 0;
	/**
	 * Package-private so GroupMembersLoader can read it on its background thread and turn it back
	 * into an array for the query.
	 */
	ArrayList<String> numbers;
	private String groupName;
	private Bitmap placeholderImage;
	/**
	 * Also read directly by GroupMembersLoader, which has no database helper of its own.
	 */
	TopUpDatabase dbHelper;
	private ImageLoader imageLoader;
	private MembersAdapter adapter;
	private String groupId;
	private boolean canManageGroup;

	/**
	 * Static, so it is shared by every instance and outlives any one dialog; it holds numbers
	 * whose next row bind must force an avatar reload.
	 */
	private static HashSet<String> updatedImages = new HashSet<String>();
	/**
	 * Can be called while no dialog is showing, and the mark stays until a row for that number is
	 * bound.
	 */
	public static void onProfileImageUpdated(String number){
		updatedImages.add(number);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setStyle(STYLE_NO_TITLE, 0);

		dbHelper = TopUpDatabase.getInstance(getActivity());
		// Copied into a resizable list.
		numbers = new ArrayList<String>(Arrays.asList(getArguments().getStringArray("numbersArray")));
		groupName = getArguments().getString("groupname");
		groupId = getArguments().getString("groupid");

		// Management is allowed only when both the group status and the admin status are 1;
		// otherwise bindView hides every remove button.
		canManageGroup = (TopUpDatabase.getInstance(getActivity()).getGroupStatus(groupId) == 1 && TopUpDatabase.getInstance(getActivity()).getAdminStatus(groupId)== 1);
		
		// Decoded once here and reused as the loading image for every row's avatar.
		placeholderImage = BitmapFactory.decodeResource(getResources(), R.drawable.pic_phonebook_no_image);

		// The id is ignored by onCreateLoader, which always builds a GroupMembersLoader; the
		// cursor reaches the adapter through onLoadFinished.
		LoaderManager.getInstance(this).initLoader(0, null, this);
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.ims_group_members_dialog_fragment, container, false);
		TextView title = (TextView)view.findViewById(R.id.textViewGroupname);
		title.setText(groupName);
		// With a single member the dialog shows no group title.
		if(numbers.size() == 1){
			title.setVisibility(View.GONE);
		}
		ListView lv = (ListView)view.findViewById(R.id.listViewContacts);
		adapter = new MembersAdapter();
		lv.setAdapter(adapter);
		lv.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Image work waits while the list is dragged or flung and resumes once scrolling
				// goes idle.
				if(scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL || scrollState == OnScrollListener.SCROLL_STATE_FLING){
					imageLoader.setPauseWork(true);
				}
				else{
					imageLoader.setPauseWork(false);
				}
			}
		});
		
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity(), "propicthumbs");
		// onPause, onResume and onDestroy all use this loader, so they rely on onCreateView having
		// run first.
		imageLoader = new  ImageLoader(getActivity()  );
		imageLoader.setLoadingImage(placeholderImage);
		imageLoader.addImageCache(getParentFragmentManager(), cacheParams);
		imageLoader.start();
		
		return view;
	}
	
	/**
	 * Starts with no cursor and with no auto-requery flag; rows appear only after onLoadFinished
	 * supplies a cursor.
	 */
	private final class MembersAdapter extends CursorAdapter {
		public MembersAdapter() {
            super(GroupMembersFragment.this.getActivity(), null, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
        	ViewHolder vh = (ViewHolder)view.getTag();
        	
        	// The cursor from getContactsForNumbers must provide the columns number, name,
        	// presencestate and presencenote.
        	String number = cursor.getString(cursor.getColumnIndex("number"));
        	String name = cursor.getString(cursor.getColumnIndex("name"));
        	int state = cursor.getInt(cursor.getColumnIndex("presencestate"));
            String status = cursor.getString(cursor.getColumnIndex("presencenote"));
            
            // A name that is null, empty or equal to the number counts as unknown: the number is
            // shown and the add-contact button is offered. For example, name "5551234" with number
            // "5551234" shows that number with the button visible.
            if(name == null || name.equals("")|| name.equals(number)){
            	vh.nameText.setText(number);
            	vh.addContactButton.setVisibility(View.VISIBLE);
            }else{
            	vh.nameText.setText(name);
            	vh.addContactButton.setVisibility(View.GONE);
            }
            
            vh.statusText.setText(EmoticonUtils.addEmoticons(context, status));

            // 1 maps to online, 3 to away and 2 to busy; any other value, 0 included, shows
            // offline.
            if (state == 1) {
                vh.presenceIcon.setImageResource(android.R.drawable.presence_online);
            }
            else if (state == 3) {
                vh.presenceIcon.setImageResource(android.R.drawable.presence_away);
            }
            else if (state == 2) {
                vh.presenceIcon.setImageResource(android.R.drawable.presence_busy);
            }
            else {
                vh.presenceIcon.setImageResource(android.R.drawable.presence_offline);
            }
            // The forced reload applies once: the number is dropped after its first bind, so later
            // rebinds load the avatar normally.
            if(updatedImages.contains(number)){
            	imageLoader.loadImage(number, vh.avatar, true);
            	updatedImages.remove(number);
            }else{
            	imageLoader.loadImage(number, vh.avatar, false);
            }
            
            // The video button needs both device video support and the VIDEO flag from the STUN
            // info.
            if (VideoSupport.isSupported() && SIPProvider.getStunInfo().VIDEO) {
            	vh.videoCallButton.setVisibility(View.VISIBLE);
            } else {
            	vh.videoCallButton.setVisibility(View.GONE);
            }
            
            // A lone member cannot be removed. The canManageGroup check below can only hide the
            // button, so it shows only when there are at least two rows and the user can manage
            // the group.
            if(cursor.getCount() == 1){
            	vh.removeButton.setVisibility(View.GONE);
            }
            else{
            	vh.removeButton.setVisibility(View.VISIBLE);
            }
            
            // Listeners are set again on every bind because recycled rows must capture the number
            // of their current member.
            vh.callButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The same action is used by three buttons; the extra's key tells the receiver
					// which operation to perform.
					Intent intent=new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
					intent.putExtra("startcall", number);
					LocalBroadcastManager.getInstance(GroupMembersFragment.this.getActivity()).sendBroadcast(intent);
					GroupMembersFragment.this.dismiss();
				}
			});
            
            vh.videoCallButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent=new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
					intent.putExtra("startvideocall", number);
					LocalBroadcastManager.getInstance(GroupMembersFragment.this.getActivity()).sendBroadcast(intent);
					GroupMembersFragment.this.dismiss();
				}
			});

            vh.addContactButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Insert-or-edit lets the user either create a new contact or add the number
					// to an existing one, with the phone field filled in.
					final Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
					intent.setType(Contacts.CONTENT_ITEM_TYPE);
					intent.putExtra(Insert.PHONE, number);
					GroupMembersFragment.this.startActivity(intent);
					GroupMembersFragment.this.dismiss();
				}
			});
            
            if(!canManageGroup)
            	vh.removeButton.setVisibility(View.GONE);
            vh.removeButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent=new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
					// The extra is a two-element array of the group id followed by the member's
					// number.
					intent.putExtra("removegroupmember", new String[]{groupId, number});
					LocalBroadcastManager.getInstance(GroupMembersFragment.this.getActivity()).sendBroadcast(intent);
					GroupMembersFragment.this.dismiss();
				}
			});
        }

		@Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Child views are looked up once per inflated row and kept in a ViewHolder tag, so
            // bindView only reads the tag.
            View v = LayoutInflater.from(GroupMembersFragment.this.getActivity()).inflate(R.layout.ims_group_members_options_row, parent, false);
            
            ViewHolder vh = new ViewHolder();
            vh.nameText = (TextView)v.findViewById(R.id.textViewContactName);
            vh.presenceIcon = (ImageView)v.findViewById(R.id.state);
            vh.statusText = (TextView)v.findViewById(R.id.textViewContactStatus);
            vh.avatar = (ImageView)v.findViewById(R.id.imageViewContactImage);
            vh.callButton = (ImageButton)v.findViewById(R.id.imageButtonCall);
            vh.videoCallButton = (ImageButton)v.findViewById(R.id.imageButtonVideoCall);
            vh.addContactButton = (ImageButton)v.findViewById(R.id.imageButtonAddToContact);
            vh.removeButton = (ImageButton)v.findViewById(R.id.imageButtonRemove);
            
            v.setTag(vh);
            return v;
        }
    }
	
	private static final class ViewHolder {
        ImageView avatar;
        ImageView presenceIcon;
        TextView nameText;
        TextView statusText;
        ImageButton callButton;
        ImageButton videoCallButton;
        ImageButton addContactButton;
        ImageButton removeButton;
    }
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// Releases the image cache that was opened in onCreateView.
		imageLoader.closeCache();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Clearing the pause first keeps waiting image tasks from blocking. Running tasks are then
		// asked to stop early, and the cache is flushed.
		imageLoader.setPauseWork(false);
		imageLoader.setExitTasksEarly(true);
		imageLoader.flushCache();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebinding the visible rows restarts avatar loads that were cut short while paused, and
		// also picks up numbers added to updatedImages in the meantime.
		adapter.notifyDataSetChanged();
		imageLoader.setExitTasksEarly(false);
	}

	@Override
	public void onLoadFinished(Loader loader, Object cursor) {
		// changeCursor closes the previously held cursor, so each reload replaces the old one
		// without leaking it.
		adapter.changeCursor((Cursor)cursor);
	}

	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		return new GroupMembersLoader(this, getActivity());
	}

	@Override
	public void onLoaderReset(Loader loader) {
		// Detaches and closes the current cursor before the loader discards its data.
		adapter.changeCursor(null);
	}
}
