/*
 * Runs one chat screen, for a single contact or for a group, and keeps the conversation list,
 * composer and media actions in step with a background dialer service. Outgoing requests (text,
 * files, group edits) leave as local broadcasts on the dialer intent action, and replies such as
 * presence, balance, group changes and avatar updates arrive through statusReceiver. Rows come
 * from a loader whose cursor MessageAdapter binds; binding the top row asks for the next page, and
 * onLoadFinished picks the scroll position. The chat identity lives in static fields that every
 * instance shares, so onPause copies it into instance fields and onRestart puts it back.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import androidx.cursoradapter.widget.CursorAdapter;
import bitmaps.BitmapUtils;
import bitmaps.ImageCache;
import bitmaps.ImageSize;
import bitmaps.ImageWorker;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import cache.MemoryCache;
import database.TopUpDatabase;
import files.UriPathResolver;
import imageloader.ImageLoader;
import imageoptions.LoadOptions;
import imagerequest.PathRequest;
import imagerequest.ResourceRequest;
import app.media.send.AppState;
import app.groupmembers.GroupMembersFragment;
import app.groupmembers.ImsMessageOptionsPopup;
import app.groupmembers.ProfileImageManager;

import com.elvalio.itelmobiledialer.afilechooser.FileChooserActivity;
import com.elvalio.itelmobiledialer.customview.RecyclingImageView;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ActivityResultParser;
import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.itelmobiledialer.util.DialerUtil;
import com.elvalio.itelmobiledialer.util.Emoticon;
import com.elvalio.itelmobiledialer.util.EmoticonUtils;
import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TimeZone;

/**
 * Acts as callback target for the message loader, the options popup's dismissal, and the three
 * fragments that can fill the pad under the composer: media options, emoticons and the sound
 * recorder. Each callback either sends a broadcast to the dialer or starts a picker activity whose
 * result comes back through onActivityResult.
 */
public class SendMessageActivity
        extends FragmentActivity
        implements LoaderManager.LoaderCallbacks, PopupWindow.OnDismissListener, MultimediaShareFragment.OnOptionClickedListener, EmoticonPadFragment.OnEmoClickListener, SoundRecorderFragment.OnRecordingSavedListener {
    /**
     * Set by a row long-press to this chat's contactNumber, not to the row's own sender number.
     * The popup actions read it together with composeText and selectedDate.
     */
    public static String selectedSender = "";
    /**
     * Timestamp, in the cursor's date column units, of the message that was long-pressed last.
     */
    public static Long selectedDate;
    /**
     * When true at popup dismissal, onDismiss clears it and opens the contacts picker with
     * SMS_COMPOSE, so the long-pressed text can go to another contact.
     */
    public static boolean pendingContactPick;
    /**
     * Being static, it is shared by every instance. It holds the camera output file made by
     * createImageFile or the video path read back from the capture result, and onActivityResult
     * sends or deletes that path.
     */
    private static String currentPhotoPath;
    /**
     * Raised by sendMessage just before a text goes out. The next onLoadFinished sees it, scrolls
     * to the end and then clears it, so only the first reload after a send jumps to the bottom.
     */
    public static boolean messageSending;
    /**
     * True between onResume and onPause of whichever instance ran last. onDestroy reads it so that
     * a chat being destroyed behind a resumed one does not clear the shared contactNumber.
     */
    public static boolean resumed;
    /**
     * Normalized number of the one-to-one peer; null when the screen was opened for a group built
     * from selected numbers. Every instance reads and writes this same field.
     */
    public static String contactNumber = "";
    /**
     * Null for a one-to-one chat and for a group that is still being created; the group_created
     * broadcast fills it in. Group broadcasts match their payload against it.
     */
    public static String groupId;
    /**
     * Chooses group behaviour throughout: hidden presence icon, participant line, no file or audio
     * buttons, and the group-message action in sendMessage.
     */
    public static boolean isGroupChat;
    /**
     * Text of the last long-pressed message. It becomes the "compose" extra when a picked contact
     * opens a new chat, which then prefills its input.
     */
    public static String composeText = "";
    /**
     * Request codes that onActivityResult switches on; the member add and remove results arrive
     * there as 1001 and 1002 as well.
     */
    private final int SMS_COMPOSE = 100;
    private final int CAMERA_REQUEST_CODE = 101; // Camera
    private final int VIDEO_REQUEST_CODE = 103; // Video request
    private final int CHOOSER_REQUEST_CODE = 102;
    private final int GALLERY_REQUEST_CODE = 104;
    /**
     * The same id goes to initLoader in onCreate and to restartLoader in bindView, so each page
     * request replaces the one loader rather than adding another.
     */
    private final int LOADER_ID = 0;
    /**
     * Shown at a position computed from the long-pressed bubble; this activity is its dismiss
     * listener.
     */
    public ImsMessageOptionsPopup messagePopup;
    /**
     * One player for the whole list, made lazily by openFile on the first audio tap and reused for
     * every audio row after that.
     */
    AudioPlayer audioPlayer;
    ImageWorker imageWorker;
    TopUpDatabase messageStore;
    /**
     * Normalized member numbers for a group. They come from the "selectednumbers" extra or from
     * messageStore after a group update broadcast. updateParticipants reads its length, so it has
     * to be set before that call.
     */
    String[] groupMembers = null;
    /**
     * Maps an audio file path to the AudioEntry that bindView made for it. openFile looks entries
     * up by absolute path, and a later bind of the same path replaces the earlier entry.
     */
    HashMap audioEntries = new HashMap<>();
    /**
     * At most one countdown runs at a time; playAudio cancels the previous timer before it starts
     * a new one, and a pause from openFile cancels it too.
     */
    CountDownTimer audioTimer = null;
    private String groupName;
    /** This chat's own values of the static fields, kept at pause and put back at restart. */
    private String ownContactNumber, ownGroupId;
    private boolean ownGroupChat;
    private Handler handler;
    private int avatarSize;
    ListView messageList = null;
    private ImageButton fileButton;
    ImageButton sendButton = null;
    ImageButton audioButton = null;
    /**
     * View id of the button that last filled the pad; toggleEmoPad closes the pad only when that
     * same button is pressed again while it is open.
     */
    private int emoPadSourceId;
    private FrameLayout emoPadContainer;
    private ImageView menuButton;
    View optionsLayout;
    private MessageAdapter messageAdapter;
    /**
     * Row index used by the scroll runnables; onLoadFinished sets it to rowCount when rowCount is
     * under 50, otherwise to 50.
     */
    int scrollTarget = 0;
    int rowCount = 0;
    /**
     * Number of pages requested so far, starting at 1; bindView raises it each time row 0 is bound
     * while more history may exist.
     */
    int pageCount = 1;
    /**
     * pageCount as it stood at the previous finished load; a difference tells onLoadFinished that
     * the load came from a page request.
     */
    private int lastPageCount = 1;
    /**
     * Once true, binding row 0 no longer restarts the loader, which stops endless paging when the
     * whole history fits.
     */
    private boolean allMessagesLoaded = false;
    private EditText messageInput = null;
    private LinearLayout showOptionsLayout = null;
    private int screenWidth;
    private int screenHeight;
    private Bitmap placeholderBitmap;
    private Bitmap filePlaceholder;
    private Bitmap videoPlaceholder;
    /**
     * Number-to-display-name cache; a number with no contact name maps to itself, so a lookup
     * after the first one never returns null.
     */
    private HashMap<String, String> contactNames;
    private int messageCount = 0;
    private ImageView stateIcon = null;
    private TextView nameView = null;
    private TextView numberView = null;
    private boolean canEditGroup = true;
    private boolean canAddMembers = true;
    /**
     * Screen rectangles of the last long-pressed incoming and outgoing bubbles, used to place
     * messagePopup.
     */
    private Rect messageRect;
    private Rect statusRect;
    /**
     * Numbers whose avatar changed, added by the image_updated broadcast. bindView reloads that
     * avatar once and then removes the number.
     */
    private HashSet<String> updatedImages;
    /**
     * Pixel offsets converted from dp in onCreate: -40dp above the bubble, -190dp from an incoming
     * bubble's right edge, and +5dp from an outgoing bubble's left edge.
     */
    private int popupVerticalOffset;
    private int popupHorizontalOffset;
    private int statusPopupOffset;
    /**
     * Screen width less 150dp. For example, 1080px at 480dpi gives a scale of 3, a margin of 450px
     * and a width of 630px.
     */
    private int bubbleWidth;
    /**
     * A quarter of the screen width, for example 270px on a 1080px screen; it sizes video tiles
     * and missing-image tiles.
     */
    private int thumbnailSize;
    /**
     * Stays false until bindView first requests another page; onLoadFinished chooses a scroll only
     * after that, so the first load keeps the list's default position.
     */
    private boolean listReady = false;
    /**
     * Listens on both the message action and the dialpad action. Each broadcast is handled by at
     * most one branch, tried in the order below, so an intent carrying several of these keys acts
     * on the first one only.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // -1 is the default when the key is absent; a status of -1 and a missing status
                // both fall through to the other keys, and values outside 1 to 4 change nothing.
                int i = extras.getInt("status_changed", -1);
                if (i != -1) {
                    switch (i) {
                        case 1:
                            stateIcon.setImageResource(android.R.drawable.presence_online);
                            break;
                        case 2:
                            stateIcon.setImageResource(android.R.drawable.presence_busy);
                            break;
                        case 3:
                            stateIcon.setImageResource(android.R.drawable.presence_away);
                            break;
                        case 4:
                            stateIcon.setImageResource(android.R.drawable.presence_offline);
                            break;
                        default:
                            break;
                    }
                } else if (extras.containsKey("com.elvalio.itelmobiledialer.message.update_balance")) {
                    showInfoText(extras.getString("com.elvalio.itelmobiledialer.message.update_balance"));
                } else if (extras.containsKey("com.elvalio.itelmobiledialer.message.update_registration_image")) {
                    showRegistrationState(extras.getBoolean("com.elvalio.itelmobiledialer.message.update_registration_image"));
                } else if (extras.containsKey("com.elvalio.itelmobiledialer.message.group_created")) {
                    // Only a group that is still waiting for its id takes the new id; the input
                    // that onCreate disabled for the wait is enabled again here.
                    if (isGroupChat && groupId == null) {
                        groupId = extras.getString("com.elvalio.itelmobiledialer.message.group_created");
                        messageInput.setEnabled(true);
                        messageInput.setHint("Enter your text");
                    }
                } else if (extras.containsKey("update_group_name")) {
                    // Group broadcasts carry the group id as their value and are ignored unless it
                    // equals this chat's groupId; with groupId null, equals returns false.
                    if (extras.getString("update_group_name").equals(groupId)) {
                        groupName = messageStore.getGroupName(groupId);
                        nameView.setText(groupName);
                    }
                } else if (extras.containsKey("update_group_members")) {
                    if (extras.getString("update_group_members").equals(groupId)) {
                        groupMembers = messageStore.getGroupMembers(groupId);
                        updateParticipants();
                    }
                } else if (extras.containsKey("update_group_info")) {
                    if (extras.getString("update_group_info").equals(groupId)) {
                        groupMembers = messageStore.getGroupMembers(groupId);
                        updateParticipants();
                        groupName = messageStore.getGroupName(groupId);
                        nameView.setText(groupName);
                    }
                } else if (extras.containsKey("group_left")) {
                    if (extras.getString("group_left").equals(groupId)) {
                        // The screen closes when this user has left or been removed from the open
                        // group, and the toast is shown after finish.
                        finish();
                        Toast.makeText(SendMessageActivity.this, R.string.you_have_been_kicked, Toast.LENGTH_LONG).show();
                    }
                } else if (extras.containsKey("group_joined")) {
                    if (extras.getString("group_joined").equals(groupId)) {
                        // Restores the menu and sending bar that onCreate hides when the member
                        // lacks add permission.
                        showSendingLayout(SendMessageActivity.this);
                    }
                } else if (extras.containsKey("image_updated")) {
                    String imagePath = extras.getString("image_updated");
                    // notifyDataSetChanged rebinds the visible rows, and bindView then sees the
                    // number in updatedImages and reloads that avatar.
                    updatedImages.add(imagePath);
                    messageAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ims_message);
        // The keyboard stays hidden when the chat opens, even though the input field exists.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        handler = new Handler();
        messageStore = TopUpDatabase.getInstance(this);
        groupId = getIntent().getStringExtra("groupid");
        groupName = getIntent().getStringExtra("groupname");
        if (groupName == null || groupName.length() == 0) {
            // Same fallback name that ChangeGroupNameDialog returns for an empty entry.
            groupName = "Group";
        }
        contactNumber = getIntent().getStringExtra("number");
        contactNumber = messageStore.normalizeNumber(contactNumber);
        // True only when this screen was started to make a new group; it triggers the delayed
        // creategroup broadcast near the end of onCreate.
        boolean isGroupCreation = getIntent().getBooleanExtra("create_group", false);
        // applyDimension turns dp into pixels; for example, at 480dpi 40dp becomes 120px, stored
        // here as -120 so the popup opens above the bubble.
        popupVerticalOffset = -((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics()));
        popupHorizontalOffset = -((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 190, getResources().getDisplayMetrics()));
        statusPopupOffset = ((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()));
        messagePopup = new ImsMessageOptionsPopup(this);
        messagePopup.setOnDismissListener(this);
        contactNames = new HashMap<>();
        // The number is read again without normalizing. Null means the caller passed selected
        // numbers for a group; otherwise the else branch below normalizes it.
        contactNumber = getIntent().getStringExtra("number");
        if (contactNumber == null) {
            String[] selectedNumbers = this.getIntent().getStringArrayExtra("selectednumbers");
            if (selectedNumbers != null) {
                // With neither a number nor selected numbers, isGroupChat is not assigned here and
                // keeps whatever value the static field last held.
                isGroupChat = true;
                this.groupMembers = new String[selectedNumbers.length];
                Log.d("MobileDialer", "Group members ");
                int count = 0;
                while (count < selectedNumbers.length) {
                    // Each member is normalized so it matches numbers stored by messageStore and
                    // keys used in contactNames.
                    this.groupMembers[count] = this.messageStore.normalizeNumber(selectedNumbers[count]);
                    Log.d("MobileDialer", "" + this.groupMembers[count]);
                    ++count;
                }
            }
        } else {
            isGroupChat = false;
            contactNumber = this.messageStore.normalizeNumber(contactNumber);
        }
        // Display size in pixels; the width feeds bubbleWidth and the height caps image height at
        // half the screen in bindView.
        Display display = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        this.screenWidth = point.x;
        Display display2 = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        Point point2 = new Point();
        display2.getSize(point2);
        this.screenHeight = point2.y;
        // densityDpi divided by 160 is the dp-to-pixel scale, so this margin is 150dp in pixels.
        float margin = this.getResources().getDisplayMetrics().densityDpi / 160.0f;
        margin *= 150.0f;
        this.bubbleWidth = this.screenWidth - (int) margin;
        this.showOptionsLayout = (LinearLayout) this.findViewById(R.id.show_options_layout);
        this.showOptionsLayout.setVisibility(View.GONE);
        (this.findViewById(R.id.emo_pad_container)).setVisibility(View.GONE);
        this.messageInput = (EditText) this.findViewById(R.id.message_out);
        this.messageInput.setOnEditorActionListener(new SendOnEditorActionListener(this));
        // The text watcher is added only for one-to-one chats with file transfer on, the same case
        // in which the end of onCreate hides the send button.
        if (SIPProvider.getStunInfo().FILE_TRANSFER && !isGroupChat) {
            messageInput.addTextChangedListener(new InputTextWatcher(this));
        }
        this.messageList = (ListView) this.findViewById(R.id.message_list);
        this.messageList.requestFocus();
        this.messageAdapter = new MessageAdapter();
        this.messageList.setAdapter(this.messageAdapter);
        // Starts the loader with this activity as its callbacks; onCreateLoader builds the cursor
        // loader and onLoadFinished hands its cursor to messageAdapter.
        LoaderManager.getInstance(this).initLoader(this.LOADER_ID, null, this);
        this.sendButton = (ImageButton) this.findViewById(R.id.button_send);
        this.sendButton.setOnClickListener(new SendClickListener(this));
        emoPadContainer = (FrameLayout) this.findViewById(R.id.emo_pad_container);
        fileButton = (ImageButton) this.findViewById(R.id.button_filetransfer);
        fileButton.setOnClickListener(new FileTransferClickListener(this));
        ImageButton emojiButton = (ImageButton) this.findViewById(R.id.button_emoticon);
        emojiButton.setOnClickListener(new EmoticonClickListener(this));
        this.audioButton = (ImageButton) this.findViewById(R.id.button_sound);
        this.audioButton.setOnClickListener(new SoundClickListener(this));
        this.stateIcon = (ImageView) this.findViewById(R.id.state);
        this.nameView = (TextView) this.findViewById(R.id.name);
        this.numberView = (TextView) this.findViewById(R.id.number);
        if (isGroupChat) {
            this.stateIcon.setVisibility(View.GONE);
        }
        // First guess at the presence icon from the online state; the presence lookup further down
        // may replace it.
        int presenceState = messageStore.getOnlineState(contactNumber);
        int registered = android.R.drawable.presence_online;
        if (presenceState == 1) {
            stateIcon.setImageResource(registered);
        } else {
            stateIcon.setImageResource(android.R.drawable.presence_offline);
        }
        if (!isGroupChat) {
            // A known contact shows name over number; an unknown one shows the number as the name
            // and "unknown" in the number line. In both cases contactNames gets an entry.
            String contactName = ContactUtils.getContactName(this, this.contactNumber);
            if (contactName != null && !contactName.equals("")) {
                this.nameView.setText(contactName);
                this.numberView.setText(this.contactNumber);
                this.contactNames.put(contactNumber, contactName);
            } else {
                this.nameView.setText(contactNumber);
                this.numberView.setText(R.string.unknown);
                this.contactNames.put(contactNumber, this.contactNumber);
            }
        } else {
            // Without a groupId the group is still being created, so input stays disabled with a
            // wait hint until group_created arrives.
            updateParticipants();
            if (groupId == null) {
                nameView.setText(groupName);
                messageInput.setEnabled(false);
                messageInput.setHint("Please wait...");
            } else {
                groupName = TopUpDatabase.getInstance(this).getGroupName(groupId);
                nameView.setText(groupName);
            }
        }
        // Presence 1, 2, 3 and 4 map to online, busy, away and offline icons; any other value
        // keeps the icon set from the online state.
        int presence = messageStore.getPresenceState(contactNumber);
        if (presence == 1) {
            stateIcon.setImageResource(registered);
        } else if (presence == 4) {
            stateIcon.setImageResource(android.R.drawable.presence_offline);
        } else if (presence == 2) {
            stateIcon.setImageResource(android.R.drawable.presence_busy);
        } else if (presence == 3) {
            stateIcon.setImageResource(android.R.drawable.presence_away);
        }
        ((LinearLayout) this.
                findViewById(R.id.contact_info_bar)).
                setOnClickListener(new ShowMembersDialogClickListener(this));
        this.menuButton = (ImageView) this.findViewById(R.id.imageViewMenu);
        this.menuButton.setOnClickListener(new MenuButtonClickListener(this));
        this.optionsLayout = this.findViewById(R.id.include_options_layout);
        TextView changeNameButton = (TextView) this.findViewById(R.id.textViewChangeGroupName);
        TextView leaveGroupButton = (TextView) this.findViewById(R.id.textViewLeaveChat);
        TextView removeGroupButton = (TextView) this.findViewById(R.id.textViewRemovePeople);
        TextView addPeopleButton = (TextView) this.findViewById(R.id.textViewAddPeople);
        // In a one-to-one chat only the add-people option stays; picking members there turns the
        // chat into a new group through request 1001.
        if (!isGroupChat) {
            // Hide group features
            leaveGroupButton.setVisibility(View.GONE);
            removeGroupButton.setVisibility(View.GONE);
            changeNameButton.setVisibility(View.GONE);
        }
        // Permissions count as granted only when stored as 1. Both stay true when there is no
        // groupId, so one-to-one chats and pending groups keep every control.
        if (groupId != null) {
            canEditGroup = TopUpDatabase.getInstance(this).getEditPermission(groupId) == 1;
            canAddMembers = TopUpDatabase.getInstance(this).getAddMembersPermission(groupId) == 1;
        }
        // Without add permission the menu and the whole sending bar disappear; a later
        // group_joined broadcast brings them back through showSendingLayout.
        if (!canAddMembers) {
            menuButton.setVisibility(View.GONE);
            findViewById(R.id.message_sending_layout).setVisibility(View.GONE);
        }
        if (!canEditGroup) {
            removeGroupButton.setVisibility(View.GONE);
        }
        this.optionsLayout = this.findViewById(R.id.include_options_layout);
        addPeopleButton.setOnClickListener(new AddMembersClickListener(this));
        removeGroupButton.setOnClickListener(new RemoveMembersClickListener(this));
        leaveGroupButton.setOnClickListener(new LeaveGroupClickListener(this));
        changeNameButton.setOnClickListener(new ChangeGroupNameClickListener(this));
        // Placeholders decoded once and reused for every row: images still loading or missing,
        // missing videos, and other file types.
        placeholderBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.placeholder_medium);
        videoPlaceholder = BitmapFactory.decodeResource(getResources(), R.drawable.video_placeholder);
        filePlaceholder = BitmapFactory.decodeResource(getResources(), R.drawable.ic_file_icon_big);
        BitmapFactory.decodeResource(getResources(), R.drawable.ic_audio_file_icon);
        Display size = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        Point resolution = new Point();
        size.getSize(resolution);
        // Another display read; its width gives thumbnailSize, which is also the size passed to
        // ImageWorker.
        this.thumbnailSize = (resolution.x / 4);
        messageList.setOnScrollListener(new ImageFetcherScrollListener(this));
        ImageCache.CacheParams cacheParams = new ImageCache.CacheParams(this, "thumbs");
        // Memory cache size in kilobytes: a tenth of the max heap. For example, a 256MB heap gives
        // 268435456 × 0.1 / 1024, about 26214KB.
        cacheParams.memCacheSize = Math.round(0.1f * Runtime.getRuntime().maxMemory() / 1024.0f);
        imageWorker = new ImageWorker(thumbnailSize, this);
        imageWorker.setLoadingImage(placeholderBitmap);
        imageWorker.addImageCache(getSupportFragmentManager(), cacheParams);
        imageWorker.init();
        // A "compose" extra, such as a message carried over from another chat, prefills the input.
        if (getIntent().hasExtra("compose")) {
            String compose = getIntent().getStringExtra("compose");
            messageInput.setText(compose);
        }
        // The receiver must be registered before the status request below goes out, so that
        // replies to it are caught.
        IntentFilter statusFilter = new IntentFilter("com.elvalio.itelmobiledialer.messageintent");
        // The service sends the balance and registration updates on the dialpad action.
        statusFilter.addAction("com.elvalio.dialer.dialpad_intent_filter");
        LocalBroadcastManager.getInstance(this).registerReceiver(this.statusReceiver, statusFilter);
        // Asks the service for a status refresh. This activity also hears it on the same action,
        // but no receiver branch matches "changestatus", so nothing happens locally.
        Intent intent = new Intent("com.elvalio.itelmobiledialer.messageintent");
        intent.putExtra("changestatus", true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        // Shows the last known balance and registration state at once, before any broadcast
        // arrives; both setters post to the handler.
        this.showInfoText(ITelMobileDialerGUI.balanceText);
        this.showRegistrationState(SIPProvider.registered);
        // Contact image size is 30dp
        float densityMultiplier = this.getResources().getDisplayMetrics().densityDpi / 160.0f;
        // 30dp rounded up to whole pixels; for example, at 420dpi the scale is 2.625, which gives
        // 78.75 and then 79px.
        this.avatarSize = (int) Math.ceil(30 * densityMultiplier);
        // The creategroup request is posted 100ms later with the members joined by semicolons and
        // the group name; the reply comes back as group_created and fills groupId.
        if (isGroupCreation) {
            handler.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
                    intent.putExtra("creategroup", new String[]{DialerUtil.joinWithSemicolon(groupMembers), groupName});
                    LocalBroadcastManager.getInstance(SendMessageActivity.this).sendBroadcast(intent);
                }
            }, 100);
        }
        // Filled by the image_updated branch of statusReceiver and drained by bindView.
        this.updatedImages = new HashSet<String>();
        // Group chats and builds without file transfer get only the send button; one-to-one chats
        // with file transfer get file and audio buttons, and the send button is hidden.
        if (!SIPProvider.getStunInfo().FILE_TRANSFER || isGroupChat) {
            this.fileButton.setVisibility(View.GONE);
            audioButton.setVisibility(View.GONE);
        } else {
            sendButton.setVisibility(View.GONE);
        }
    }

    @Override
    public final boolean onPrepareOptionsMenu(Menu menu) {
        int nextVisibility;
        if (optionsLayout.getVisibility() == View.GONE) {
            nextVisibility = View.VISIBLE;
        } else {
            nextVisibility = View.GONE;
        }
        optionsLayout.setVisibility(nextVisibility);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Broadcasts the new name for the static groupId and shows it at once, without waiting for an
     * update_group_name broadcast.
     */
    static void changeGroupName(SendMessageActivity activity, String name) {
        activity.sendDialerBroadcast("changegroupname", groupId, name);
        activity.groupName = name;
        activity.nameView.setText(name);
    }

    /**
     * Sends the trimmed input only when registered and not empty; otherwise it shows a toast and
     * keeps the text. A "[file]:" prefix sends a file path instead: "[file]:/sdcard/a.jpg" sends
     * "/sdcard/a.jpg". A group chat goes to groupId with the group action, and a one-to-one chat
     * goes to the normalized number.
     */
    static void sendMessage(SendMessageActivity activity) {
        String message = activity.messageInput.getText().toString().trim();
        if (SIPProvider.registered) {
            if (!message.equals("")) {
                if (message.startsWith("[file]:")) {
                    message = message.substring(7);
                    activity.sendFile(message);
                } else {
                    // Marks the send so the next onLoadFinished scrolls to the newest row.
                    messageSending = true;
                    String action = "outgoingmessage";
                    String to = groupId;
                    if (to == null) {
                        to = activity.messageStore.normalizeNumber(contactNumber);
                    } else {
                        action = "outgoinggroupmessage";
                    }
                    activity.sendDialerBroadcast(action, to, message);
                }
                // Cleared after a file or a text is handed off, but not when sending is refused
                // for lack of registration.
                activity.messageInput.setText("");
            }
        } else {
            Toast.makeText(activity, R.string.dialer_not_registered, Toast.LENGTH_SHORT).show();
        }
    }

    static void showSendingLayout(SendMessageActivity sendMessageActivity) {
        sendMessageActivity.menuButton.setVisibility(View.VISIBLE);
        sendMessageActivity.findViewById(R.id.message_sending_layout).setVisibility(View.VISIBLE);
    }

    /**
     * Pressing the same button while the pad is open closes it. Any other case records the button,
     * shows the pad and swaps in the fragment for that button. For example, emoticon then file
     * replaces the emoticon pad with the media options without closing it.
     */
    static void toggleEmoPad(SendMessageActivity sendMessageActivity, View sourceView) {
        if (sendMessageActivity.emoPadSourceId == sourceView.getId() && sendMessageActivity.emoPadContainer.getVisibility() == View.VISIBLE) {
            sendMessageActivity.emoPadContainer.setVisibility(View.GONE);
        } else {
            sendMessageActivity.emoPadSourceId = sourceView.getId();
            sendMessageActivity.emoPadContainer.setVisibility(View.VISIBLE);
            FragmentTransaction transaction;
            if (sourceView.getId() == R.id.button_emoticon) {
                transaction = sendMessageActivity.getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.emo_pad_container, new EmoticonPadFragment(), "emopadfragment");
                transaction.commit();
            } else if (sourceView.getId() == R.id.button_filetransfer) {
                transaction = sendMessageActivity.getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.emo_pad_container, new MultimediaShareFragment(), "filetransferfragment");
                transaction.commit();
            } else if (sourceView.getId() == R.id.button_sound) {
                transaction = sendMessageActivity.getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.emo_pad_container, new SoundRecorderFragment(), "soundrecorderfragment");
                transaction.commit();
            }
        }
    }

    /**
     * A dialog already shown under the "dialog" tag is removed in the same transaction, and the
     * new one goes on the back stack so Back dismisses it. Arguments carry the numbers, the group
     * name and the static groupId.
     */
    static void showGroupMembersDialog(SendMessageActivity activity, String[] numbers) {
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        Fragment previous = activity.getSupportFragmentManager().findFragmentByTag("dialog");
        if (previous != null) {
            transaction.remove(previous);
        }
        transaction.addToBackStack(null);
        GroupMembersFragment dialog = new GroupMembersFragment();
        Bundle arguments = new Bundle();
        arguments.putStringArray("numbersArray", numbers);
        arguments.putString("groupname", activity.groupName);
        arguments.putString("groupid", groupId);
        dialog.setArguments(arguments);
        dialog.show(transaction, "dialog");
    }

    /**
     * Shows the options panel when it is gone and hides it otherwise.
     */
    static void toggleOptions(SendMessageActivity sendMessageActivity) {
        int nextVisibility;
        if (sendMessageActivity.optionsLayout.getVisibility() == View.GONE) {
            nextVisibility = View.VISIBLE;
        } else {
            nextVisibility = View.GONE;
        }
        sendMessageActivity.optionsLayout.setVisibility(nextVisibility);
    }

    /**
     * Makes an empty JPEG file in the public Pictures folder for the camera to fill. The name
     * prefix is "JPEG_" plus a GMT yyyyMMdd_HHmmss stamp and "_", and createTempFile adds a unique
     * part and ".jpg". mkdir creates only the last folder. The path is also stored in
     * currentPhotoPath, which onActivityResult needs.
     */
    private static File createImageFile() throws IOException {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        String timeStamp = "JPEG_" + dateFormat.format(new Date()) + "_";
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsoluteFile().toString());
        if (!dir.exists()) {
            dir.mkdir();
        }
        File image = File.createTempFile(
                timeStamp,
                ".jpg",
                dir
        );

        currentPhotoPath = image.getAbsolutePath();
        return image;
    }

    @Override
    public final void onOptionClicked(int optionId) {
        switch (optionId) {
            case 0:
                Intent intent;
                Intent takePictureIntent = new Intent("android.media.action.IMAGE_CAPTURE");
                // The camera intent is sent only if some app can take it, and only after its
                // output file exists; an IOException is logged and nothing starts.
                if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                    File photoFile = null;
                    try {
                        photoFile = SendMessageActivity.createImageFile();
                    } catch (IOException e) {
                        Log.e("MobileDialer", "" + e);
                    }
                    if (photoFile != null) {
                        // "output" is the camera app's target extra, so the photo is written to
                        // the file just made instead of being returned in the result intent.
                        takePictureIntent.putExtra("output", Uri.fromFile(photoFile));
                        startActivityForResult(takePictureIntent, CAMERA_REQUEST_CODE);
                    }
                }
                return;
            case 1:
                intent = new Intent("android.media.action.VIDEO_CAPTURE");
                if (intent.resolveActivity(getPackageManager()) != null) {
                    // No file is made for a video, so a cancel finds no path of an earlier capture.
                    currentPhotoPath = null;
                    startActivityForResult(intent, VIDEO_REQUEST_CODE);
                }
                return;
            case 2:
                intent = new Intent("android.intent.action.PICK", MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                try {
                    // Failures to start the picker, such as no app handling the pick, are caught
                    // and printed instead of ending the activity.
                    startActivityForResult(intent, GALLERY_REQUEST_CODE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            case 3:
                startActivityForResult(new Intent(this, FileChooserActivity.class), CHOOSER_REQUEST_CODE);
        }
    }

    @Override
    public final Loader onCreateLoader(int loaderId, Bundle args) {
        return new MessageCursorLoader(this, this);
    }

    @Override
    public final void onLoadFinished(Loader loader, Object data) {
        Cursor cursor = (Cursor) data;
        if (cursor != null) {
            messageAdapter.changeCursor(cursor);
            // Caps the scroll target at 50 rows. For example, rowCount 30 gives target 30 with
            // allMessagesLoaded true, and 80 gives target 50 with allMessagesLoaded false. A true
            // value stops bindView from requesting another page when row 0 is shown.
            if (rowCount < 50) {
                scrollTarget = rowCount;
                allMessagesLoaded = true;
            } else {
                scrollTarget = 50;
                allMessagesLoaded = false;
            }
            Log.d("Position", scrollTarget + "");
            if (listReady) {
                if (messageSending) {
                    messageList.post(new ScrollToEndRunnable(this));
                    messageCount = cursor.getCount();
                } else if (pageCount == lastPageCount || rowCount == messageCount) {
                    if (pageCount != lastPageCount && rowCount == messageCount) {
                        allMessagesLoaded = true;
                        messageList.post(new ScrollToTopRunnable(this));
                    } else if (pageCount == lastPageCount && rowCount == lastPageCount) {
                        allMessagesLoaded = true;
                    }
                } else {
                    messageList.post(new ScrollToPositionRunnable(this));
                    messageCount = cursor.getCount();
                }
            }
            // Both are reset after every non-null load, so the next load compares its pageCount
            // with this one and a later reload without a new send does not jump to the end.
            messageSending = false;
            lastPageCount = pageCount;
        }
    }

    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case SMS_COMPOSE:
                if (resultCode == RESULT_OK) {
                    // The picked contact URI is turned into a phone number and stripped to digits,
                    // so "+12 345-67" becomes "1234567", before a new chat opens with composeText
                    // prefilled.
                    String number = ActivityResultParser.getInstance().getPhoneNumber(getApplicationContext(), data.getData());
                    if (number != null) {
                        Intent intent = new Intent(this, SendMessageActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                        intent.putExtra("number", number.replaceAll("\\D", ""));
                        intent.putExtra("compose", composeText);
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, R.string.no_number_found, Toast.LENGTH_LONG).show();
                    }
                } else if (resultCode == RESULT_CANCELED) {
                    Toast.makeText(this, R.string.no_contacts_selected, Toast.LENGTH_SHORT).show();
                }
                break;
            case CHOOSER_REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    // The chosen document URI is resolved to a file path, which is sent and also
                    // shown in a toast.
                    String path = UriPathResolver.getPath(this, data.getData());
                    sendFile(path);
                    Toast.makeText(this, path, Toast.LENGTH_SHORT).show();
                } else if (resultCode == RESULT_CANCELED) {
                    Toast.makeText(this, R.string.file_selection_cancelled, Toast.LENGTH_SHORT).show();
                }
                break;
        }

        switch (requestCode) {
            // Members picked for adding. From a one-to-one chat this screen closes and a new group
            // chat starts with the current contact added and create_group set; in a group the
            // numbers go to the dialer as a semicolon-joined add request.
            case 1001:
                if (resultCode == RESULT_OK) {
                    ArrayList<String> selectedMembers = data.getStringArrayListExtra("selectednumbers");
                    String name = data.getStringExtra("groupname");
                    if (!isGroupChat) {
                        finish();
                        selectedMembers.add(contactNumber);
                        Log.d("MobileDialer", "Selected numbers " + selectedMembers);
                        Intent intent = new Intent(this, SendMessageActivity.class);
                        intent.putExtra("selectednumbers", selectedMembers.toArray(new String[selectedMembers.size()]));
                        intent.putExtra("groupname", name);
                        intent.putExtra("create_group", true);
                        startActivity(intent);

                    } else {
                        sendDialerBroadcast("addgroupmember", groupId, DialerUtil.joinWithSemicolon(selectedMembers.toArray(new String[selectedMembers.size()])));
                    }
                }
                break;
            // Members picked for removal, sent as one semicolon-joined list for the current
            // groupId.
            case 1002:
                if (resultCode == RESULT_OK) {
                    ArrayList<String> selectedMembers = data.getStringArrayListExtra("selectednumbers");
                    String numberToRemove = DialerUtil.joinWithSemicolon(selectedMembers.toArray(new String[selectedMembers.size()]));
                    sendDialerBroadcast("removegroupmember", groupId, numberToRemove);
                }
                break;
            // A photo is sent from the file createImageFile made. A media scan broadcast first
            // adds it to the gallery, and a failure there is only logged. On cancel the empty file
            // is deleted.
            case CAMERA_REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    if (currentPhotoPath == null) {
                        Toast.makeText(this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                    } else {
                        Intent mediaScanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
                        try {
                            File f = new File(currentPhotoPath);
                            Uri contentUri = Uri.fromFile(f);
                            mediaScanIntent.setData(contentUri);
                            this.sendBroadcast(mediaScanIntent);
                        } catch (Exception e) {
                            Log.e("MobileDialer", "Eexption in adding Image or video to gallery");
                            e.printStackTrace();
                        }
                        Log.d("MobileDialer", "On activity result ok for image capture");
                        Log.d("MobileDialer", "Current photo path : " + currentPhotoPath);
                        sendFile(currentPhotoPath);
                    }
                } else if (resultCode == RESULT_CANCELED) {
                    Toast.makeText(getApplicationContext(), R.string.image_capture_cancelled, Toast.LENGTH_SHORT).show();
                    if (currentPhotoPath != null) {
                        try {
                            new File(currentPhotoPath).delete();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    Log.d("MobileDialer", "Image capture canceled");
                }
                break;
            case VIDEO_REQUEST_CODE:
                // The capture app returns a content URI; its DATA column, whose name all
                // MediaStore media tables share, gives the file path that sendFile needs.
                if (resultCode == RESULT_OK) {
                    Log.d("MobileDialer", "On activity result ok for Video capture");
                    Uri videoUri = data.getData();
                    Cursor cursor = null;
                    try {
                        String[] proj = {MediaStore.Images.Media.DATA};
                        cursor = getContentResolver().query(videoUri, proj, null, null,
                                null);
                        int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        cursor.moveToFirst();
                        currentPhotoPath = cursor.getString(columnIndex);
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }

                    Log.d("MobileDialer", "Current video path " + currentPhotoPath);
                    sendFile(currentPhotoPath);
                } else if (resultCode == RESULT_CANCELED) {
                    Toast.makeText(getApplicationContext(), R.string.video_capture_cancelled, Toast.LENGTH_SHORT).show();
                    if (currentPhotoPath != null) {
                        try {
                            new File(currentPhotoPath).delete();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    Log.d("MobileDialer", "Video capture canceled");
                }
                break;
            case GALLERY_REQUEST_CODE:
                // Only a non-empty local path is sent; null, empty and http or https paths, which
                // point at remote images, get a toast instead.
                if (resultCode == RESULT_OK) {
                    Uri selectedImage = data.getData();
                    Log.d("MobileDialer", "Uri " + selectedImage);
                    String path = UriPathResolver.getPath(this, selectedImage);
                    Log.d("MobileDialer", "File path " + path);
                    if (path != null && path.length() != 0
                            && !path.startsWith("http://") && !path.startsWith("https://")) {
                        sendFile(path);
                    } else {
                        Toast.makeText(this, R.string.selected_file_is_not_locally_stored, Toast.LENGTH_LONG).show();
                    }
                } else if (resultCode == RESULT_CANCELED) {
                    Toast.makeText(this, R.string.image_selection_cancelled, Toast.LENGTH_SHORT).show();
                }
                break;
        }
        // Checked for every request code: a result marked PickFromMultipleContactsForText opens a
        // new chat with the picked number reduced to digits and composeText prefilled.
        if (data != null) {
            if (data.hasExtra("Return Action") && data.getStringExtra("Return Action").equals("PickFromMultipleContactsForText")) {
                String current = data.getStringExtra("NumberPicked");
                Intent intent = new Intent(this, SendMessageActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                intent.putExtra("number", current.replaceAll("\\D", ""));
                intent.putExtra("compose", composeText);
                startActivity(intent);
            }
        }
    }

    /**
     * Sends the path to the normalized contactNumber, not to groupId; the dialer receives it as an
     * outgoingfile request. Without registration only a toast is shown.
     */
    private void sendFile(String filePath) {
        if (SIPProvider.registered) {
            String number = messageStore.normalizeNumber(contactNumber);
            sendDialerBroadcast("outgoingfile", number, filePath);
        } else {
            Toast.makeText(this, R.string.dialer_not_registered, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Screen-space bounds of the view, or null when the view is null. For example, a view at (100,
     * 300) sized 600×200 gives left 100, top 300, right 700, bottom 500.
     */
    public static Rect getViewRect(RelativeLayout view) {
        int[] location;
        if (view == null) {
            return null;
        }
        try {
            location = new int[2];
            view.getLocationOnScreen(location);
        } catch (NullPointerException e) {
            return null;
        }

        Rect rect = new Rect();

        rect.left = location[0];
        rect.top = location[1];
        rect.right = rect.left + view.getWidth();
        rect.bottom = rect.top + view.getHeight();
        return rect;
    }

    /**
     * Every outgoing request takes this shape: an extra named by the request type that holds a
     * two-element array of target and payload, on the dialer GUI action.
     */
    private void sendDialerBroadcast(String broadcastType, String target, String payload) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra(broadcastType, new String[]{target, payload});
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Fills contactNames for every member, using the number itself when no contact name exists,
     * and shows the member count, for example "3 participants". With no members left the input
     * field is hidden, and it shows again when members return.
     */
    private void updateParticipants() {
        int i = 0;
        String all = "";
        while (i < groupMembers.length) {
            String name = ContactUtils.getContactName(this, groupMembers[i]);
            String comma = i < groupMembers.length - 1 ? ", " : "";
            if (name != null && !name.equals("")) {
                all = all + name + comma;
                contactNames.put(groupMembers[i], name);
            } else {
                all = all + groupMembers[i] + comma;
                contactNames.put(groupMembers[i], groupMembers[i]);
            }
            i++;
        }
        numberView.setText(groupMembers.length + " participants");
        if (groupMembers.length < 1) {
            messageInput.setVisibility(View.GONE);
        } else {
            messageInput.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The text is set through the handler made on the UI thread in onCreate, so callers such as
     * statusReceiver can reach the view without touching it directly.
     */
    public final void showInfoText(String balanceText) {
        handler.post(new Runnable() {
            @Override
            public final void run() {
                ((TextView) findViewById(R.id.info)).
                        setText(balanceText);
            }
        });
    }

    /**
     * Picks the active or inactive drawable now and applies it on the UI thread through the
     * handler.
     */
    public final void showRegistrationState(boolean registrationState) {
        final int regState;
        if (registrationState) {
            regState = R.drawable.active;
        } else {
            regState = R.drawable.inactive;
        }
        handler.post(new Runnable() {
            @Override
            public final void run() {
                ((ImageView) findViewById(R.id.registration_status)).
                        setBackgroundResource(regState);
            }
        });
    }

    @Override
    public final void onEmoClick(int emoIndex) {
        Emoticon currentEmo;
        currentEmo = EmoticonUtils.emoticons.get(emoIndex);
        messageInput.setTextKeepState(messageInput.getText() + currentEmo.shortcut);
    }

    @Override
    public final void onLoaderReset(Loader loader) {
        messageAdapter.changeCursor(null);
    }

    @Override
    public final void onBackPressed() {
        if (findViewById(R.id.emo_pad_container).getVisibility() == View.VISIBLE) {
            findViewById(R.id.emo_pad_container).setVisibility(View.GONE);
        } else if (showOptionsLayout.getVisibility() == View.VISIBLE) {
            showOptionsLayout.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected final void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
        // The static contact number is cleared, so code that reads it after this point sees an
        // empty string, unless another chat has resumed and holds it.
        if (!resumed)
            contactNumber = "";
        super.onDestroy();
        imageWorker.close();
    }

    @Override
    public final void onDismiss() {
        if (SendMessageActivity.pendingContactPick) {
            SendMessageActivity.pendingContactPick = false;
            startActivityForResult(new Intent("android.intent.action.PICK", ContactsContract.Contacts.CONTENT_URI), SMS_COMPOSE);
        }
    }

    @Override
    protected final void onPause() {
        super.onPause();
        resumed = false;
        ownContactNumber = contactNumber;
        ownGroupId = groupId;
        ownGroupChat = isGroupChat;
        imageWorker.setActive(false);
        imageWorker.setPaused(true);
        imageWorker.flush();
    }

    @Override
    protected final void onRestart() {
        // Another chat opened over this one has set the static fields to its own values.
        contactNumber = ownContactNumber;
        groupId = ownGroupId;
        isGroupChat = ownGroupChat;
        super.onRestart();
    }

    @Override
    protected final void onResume() {
        SendMessageActivity.resumed = true;
        super.onResume();
        showOptionsLayout.setVisibility(View.GONE);
        imageWorker.setPaused(false);
    }

    @Override
    protected final void onUserLeaveHint() {
        super.onUserLeaveHint();
        AppState.userLeftApp = true;
    }

    @Override
    public final void onRecordingSaved(String audioFilePath) {
        if (audioFilePath != null) {
            Log.d("MobileDialer", "Audio file path " + audioFilePath);
            emoPadContainer.setVisibility(View.GONE);
            sendFile(audioFilePath);
        }
    }

    /**
     * Dialog for entering a new group name. Listeners are attached only in onCreateView, so they
     * must be set before the dialog is shown; the caller reads the text with getGroupName.
     */
    public static class ChangeGroupNameDialog extends DialogFragment {
        private Button cancelButton;
        private Button okButton;
        private EditText groupNameInput;
        private View.OnClickListener positiveListener;
        private View.OnClickListener negativeListener;

        @Override
        public final void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // No title bar; the layout supplies its own heading and buttons.
            setStyle(STYLE_NO_TITLE, 0);
        }

        @Override
        public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.ims_send_message_change_groupname_dialog_layout, container, false);
            this.cancelButton = (Button) view.findViewById(R.id.buttonCancel);
            this.okButton = (Button) view.findViewById(R.id.buttonOK);
            this.groupNameInput = (EditText) view.findViewById(R.id.editTextGroupName);
            if (this.positiveListener != null) {
                this.okButton.setOnClickListener(this.positiveListener);
            }
            if (this.negativeListener != null) {
                this.cancelButton.setOnClickListener(this.negativeListener);
            }
            return view;
        }

        /**
         * Returns null before the view exists, "Group" for an empty entry, and the typed text
         * otherwise, without trimming.
         */
        public final String getGroupName() {
            if (this.groupNameInput != null) {
                if (this.groupNameInput.getText().toString().length() > 0) {
                    return this.groupNameInput.getText().toString();
                }
                return "Group";
            }
            return null;
        }

        public final void setNegativeListener(View.OnClickListener onClickListener) {
            this.negativeListener = onClickListener;
        }

        public final void setPositiveListener(View.OnClickListener onClickListener) {
            this.positiveListener = onClickListener;
        }
    }

    /**
     * Caches one row's views, stored as the row's tag by newView. The heLayout set is used for
     * incoming rows (type 1), the meLayout set for own rows (type 0), and systemMessage for type
     * 2.
     */
    static final class MessageViewHolder {
        RelativeLayout heLayout;
        TextView messageHe;
        TextView timeHe;
        RelativeLayout meLayout;
        TextView messageMe;
        TextView timeMe;
        ImageView deliveryStatus;
        ImageView contactImageMe;
        ImageView contactImageHe;
        LinearLayout headerLayout;
        TextView headerText;
        TextView systemMessage;
        TextView contactNameHe;
        RelativeLayout multimediaMe;
        RelativeLayout multimediaHe;
        TextView durationMe;
        TextView durationHe;
        LinearLayout audioContentMe;
        LinearLayout audioContentHe;
        ImageView audioIconMe;
        TextView playPauseMe;
        ImageView audioIconHe;
        TextView playPauseHe;
        MessageViewHolder() {
        }
    }

    /**
     * The single MediaPlayer behind every audio row, with the screen kept on and the music stream
     * used. currentEntry is the row whose file was last loaded, which lets playAudio stop that row
     * before it switches to another.
     */
    final class AudioPlayer extends MediaPlayer {
        AudioEntry currentEntry;

        AudioPlayer() {
            this.currentEntry = null;
            this.setScreenOnWhilePlaying(true);
            this.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }

        /**
         * Stops any row that is playing and records its position, then loads the new entry's file,
         * resumes from that entry's saved position and starts a timer that updates its time label
         * once a second. Errors loading or preparing the file are caught and printed, leaving the
         * row shown as paused.
         */
        public final void playAudio(final AudioEntry entry) {
            try {
                if (this.isPlaying()) {
                    // isPlaying is true only after an earlier playAudio set currentEntry, so it is
                    // non-null here.
                    this.currentEntry.position = this.getCurrentPosition();
                    this.currentEntry.showDuration(this.currentEntry.position);
                    this.pause();
                    // reset returns the player to its idle state, which setDataSource requires;
                    // each path that stops playback also ends with reset.
                    this.reset();
                    this.currentEntry.playing = false;
                    this.currentEntry.showPaused();
                    audioTimer.cancel();
                }
                this.currentEntry = entry;

                final String filePath = entry.path;

                setDataSource(filePath);

                // On natural end the player is reset and the entry rewound to 0, then its label
                // shows the full duration again.
                this.setOnCompletionListener(new OnCompletionListener() {
                    @Override
                    public final void onCompletion(MediaPlayer mediaPlayer) {
                        AudioPlayer.this.reset();
                        entry.position = 0;
                        entry.showDuration(0);
                        entry.showPaused();
                        entry.showDuration(entry.duration);
                    }
                });

                // audioPlayer is the same object as this player, because openFile creates it and
                // then calls playAudio on it.
                audioPlayer.prepare();
                // intValueExact throws ArithmeticException when the saved position exceeds the int
                // range, and the catch below takes it.
                int millis = new BigDecimal(entry.position).intValueExact();
                audioPlayer.seekTo(millis);
                audioPlayer.start();

                // Start a timer from given position till the end of audio
                if (audioTimer != null)
                    audioTimer.cancel();
                long timerInterval = 1000;
                // The timer runs for the remaining audio; for example, a 65000ms file resumed at
                // 20000ms counts down 45000ms, updating the label about every second.
                long millisInFuture = entry.duration - millis;
                audioTimer = new CountDownTimer(millisInFuture, timerInterval) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        entry.position = AudioPlayer.this.getCurrentPosition();
                        entry.showDuration(entry.position);
                    }

                    @Override
                    public void onFinish() {
                    }
                }.start();
                // Marks the entry playing only after start succeeds; openFile reads that flag to
                // decide between pause and play.
                entry.showPlaying();
            } catch (IOException | ArithmeticException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Binds each message row from the loader's cursor, with automatic requery off; onLoadFinished
     * swaps cursors in. Besides text and timestamps it draws day headers, delivery icons,
     * attachments and avatars, and it triggers paging from row 0.
     */
    private final class MessageAdapter extends CursorAdapter {
        SimpleDateFormat dateFormat;
        /**
         * Avatar cache keyed by number, plus "ownimage" for this user. A stored null means none
         * was found, so containsKey stops repeated lookups and the placeholder is shown.
         */
        private HashMap<String, Bitmap> imageCache;
        /**
         * Image dimensions keyed by file path, so sizing a bubble does not read the file header on
         * every bind; it is created with 100 as its argument.
         */
        private MemoryCache<String, ImageSize> thumbnailCache;
        private Bitmap placeholder;

        MessageAdapter() {
            super(SendMessageActivity.this, null, false);
            this.dateFormat = new SimpleDateFormat("dd, MMM yyyy");
            this.imageCache = new HashMap();
            this.placeholder = BitmapFactory.decodeResource(SendMessageActivity.this.getResources(),
                    R.drawable.pic_phonebook_no_image);
            this.thumbnailCache = new MemoryCache<String, ImageSize>(100);
        }

        private SendMessageActivity getActivity() {
            return SendMessageActivity.this;
        }

        /**
         * Derives a MIME type from the file name's extension only; for example, "/sdcard/a.jpg"
         * yields "jpg" and then "image/jpeg". Returns null for unknown extensions or on the caught
         * exceptions.
         */
        private static String determineFileMimeType(File file) {
            try {
                String extension = MimeTypeMap.getFileExtensionFromUrl(file.toURI().toURL().toString());
                return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
                Log.e("MobileDialer", "Eexeption in determineFileMimeType");
            }
            return null;
        }

        /**
         * Audio toggles play or pause on the AudioEntry that bindView registered for this absolute
         * path, and an unregistered path does nothing. Other known types open in an outside viewer
         * through ACTION_VIEW. An unknown type only shows a toast.
         */
        static void openFile(MessageAdapter adapter, File file) {
            String mimeType = determineFileMimeType(file);
            Log.d("FileOpen", "File Name " + file.getName() + " Type " + mimeType);
            if (mimeType != null) {
                if (mimeType.contains("audio")) {
                    try {
                        final String filePath = file.getAbsolutePath();
                        Log.i("AudioPlayback", "filePath: " + filePath);
                        AudioEntry entry = (AudioEntry) adapter.getActivity().audioEntries.get(filePath);
                        if (entry != null) {
                            if (entry.playing == true) {
                                AudioPlayer player = adapter.getActivity().audioPlayer;
                                entry.position = player.getCurrentPosition();
                                entry.showDuration(entry.position);
                                player.pause();
                                player.reset();
                                entry.playing = false;
                                entry.showPaused();
                                // A playing entry implies playAudio started a timer, so audioTimer
                                // is set here.
                                adapter.getActivity().audioTimer.cancel();
                            } else {
                                if (adapter.getActivity().audioPlayer == null) {
                                    // First audio tap creates the shared player; later taps reuse
                                    // it.
                                    adapter.getActivity().audioPlayer = adapter.getActivity().new AudioPlayer();
                                }
                                adapter.getActivity().audioPlayer.playAudio(entry);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("AudioPlayback", "Exception in opening audio file");
                    }
                } else {
                    Intent intent = new Intent();
                    intent.setAction(android.content.Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(file), mimeType);
                    adapter.getActivity().startActivity(intent);
                }
            } else {
                // handle failure of detecting file mime type
                Log.d("FileOpen", "Showing alert dialog: can not determine file type");
                final Context context = adapter.getActivity().getApplicationContext();
                Toast.makeText(context, R.string.can_not_determine_file_type, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public final View newView(Context context, Cursor cursor, ViewGroup parent) {
            View v = SendMessageActivity.this.
                    getLayoutInflater().
                    inflate(R.layout.ims_message_row, null);
            MessageViewHolder holder = new MessageViewHolder();
            holder.heLayout = (RelativeLayout) v.findViewById(R.id.he);
            holder.meLayout = (RelativeLayout) v.findViewById(R.id.me);
            holder.headerLayout = (LinearLayout) v.findViewById(R.id.time_header);
            holder.headerText = (TextView) v.findViewById(R.id.time_header_text);
            holder.messageHe = (TextView) v.findViewById(R.id.message_he);
            holder.messageHe.setMovementMethod(LinkMovementMethod.getInstance());
            holder.timeHe = (TextView) v.findViewById(R.id.time_he);
            holder.messageMe = (TextView) v.findViewById(R.id.message_me);
            holder.messageMe.setMovementMethod(LinkMovementMethod.getInstance());
            holder.timeMe = (TextView) v.findViewById(R.id.time_me);
            holder.deliveryStatus = (ImageView) v.findViewById(R.id.delivery_status);
            holder.contactImageMe = (ImageView) v.findViewById(R.id.contact_image_me);
            holder.contactImageHe = (ImageView) v.findViewById(R.id.contact_image_he);
            holder.systemMessage = (TextView) v.findViewById(R.id.system_message_text_view);
            holder.contactNameHe = (TextView) v.findViewById(R.id.contact_name_he);
            holder.multimediaMe = (RelativeLayout) v.findViewById(R.id.message_multimedia_me);
            holder.multimediaHe = (RelativeLayout) v.findViewById(R.id.message_multimedia_he);
            holder.audioContentMe = (LinearLayout) v.findViewById(R.id.audio_file_content_layout_me);
            holder.audioContentHe = (LinearLayout) v.findViewById(R.id.audio_file_content_layout_he);
            holder.audioIconMe = (ImageView) v.findViewById(R.id.audio_play_pause_icon_me);
            holder.audioIconHe = (ImageView) v.findViewById(R.id.audio_play_pause_icon_he);
            holder.playPauseMe = (TextView) v.findViewById(R.id.play_pause_textview_me);
            holder.playPauseHe = (TextView) v.findViewById(R.id.play_pause_textview_he);
            holder.durationMe = (TextView) v.findViewById(R.id.duration_and_message_textview_me);
            holder.durationHe = (TextView) v.findViewById(R.id.duration_and_message_textview_he);
            v.setTag(holder);
            return v;
        }

        @Override
        public final void bindView(View view, Context context, Cursor cursor) {
            MessageViewHolder holder = (MessageViewHolder) view.getTag();
            final String message = cursor.getString(cursor.getColumnIndex("messagecontent"));
            cursor.getLong(cursor.getColumnIndex("_id"));
            final String number = cursor.getString(cursor.getColumnIndex("number"));
            final Long date = cursor.getLong(cursor.getColumnIndex("date"));
            short messageType = cursor.getShort(cursor.getColumnIndex("messagetype"));
            int deliveryStatus = cursor.getInt(cursor.getColumnIndex("deliverystatus"));
            String filePath = null;
            // Attachments are stored as message text with this prefix; the seven characters of
            // "[file]:" are cut to leave the path.
            if (message.startsWith("[file]:")) {
                filePath = message.substring(7);
            }
            // Show time header when time changes
            int currentPosition = cursor.getPosition();
            String currentDate = this.dateFormat.format(cursor.getLong(cursor.getColumnIndex("date")));
            String previousDate = "";
            if (cursor.moveToPosition(currentPosition - 1)) {
                previousDate = this.dateFormat.format(cursor.getLong(cursor.getColumnIndex("date")));
            }
            cursor.moveToPosition(currentPosition);
            boolean dateChanged = previousDate.equalsIgnoreCase("") || !currentDate.equalsIgnoreCase(previousDate);
            if (dateChanged) {
                String header = this.dateFormat.format(cursor.getLong(cursor.getColumnIndex("date")));
                // Today and yesterday compare formatted day strings with now and with now minus
                // 86400000ms, one day; other days show the formatted date itself.
                if (header.equals(this.dateFormat.format(new Date()))) {
                    header = SendMessageActivity.this.getString(R.string.today);
                } else if (header.equals(this.dateFormat.format(new Date(System.currentTimeMillis() - 86400000L)))) {
                    header = SendMessageActivity.this.getString(R.string.yesterday);
                }
                holder.headerLayout.setVisibility(View.VISIBLE);
                holder.headerText.setText(header);
            } else {
                holder.headerLayout.setVisibility(View.GONE);
            }

            // Type 1 is an incoming message, 0 is own, 2 is a system line; any other type leaves
            // the visibilities a recycled view already had.
            if (messageType == 1) {
                // Other user
                holder.meLayout.setVisibility(View.GONE);
                holder.heLayout.setVisibility(View.VISIBLE);
                holder.systemMessage.setVisibility(View.GONE);
                if (filePath == null) {
                    holder.messageHe.setText(EmoticonUtils.addEmoticons(context, message));
                    holder.messageHe.setVisibility(View.VISIBLE);
                } else {
                    holder.messageHe.setVisibility(View.GONE);
                }
                holder.timeHe.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(date)));
                // Fills contactNames the first time a sender appears, falling back to the number
                // itself, so each sender is looked up at most once.
                String contactName = contactNames.get(number);
                if (contactName == null) {
                    contactName = ContactUtils.getContactName(SendMessageActivity.this, number);
                    if (contactName == null || contactName.equals("")) {
                        contactNames.put(number, number);
                    } else {
                        contactNames.put(number, contactName);
                    }
                }
                holder.contactNameHe.setText(contactNames.get(number));
                final String messageText = message;

                final String attachmentPath = filePath;
                // Long-press positions the popup relative to the bubble's screen rectangle, with
                // the top clamped to 0 for bubbles partly above the screen, and stores the text,
                // chat number and date the popup actions use. Returning false leaves the event
                // unconsumed.
                holder.heLayout.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public final boolean onLongClick(View v) {
                        messageRect = getViewRect(holder.heLayout);
                        if (messageRect.top < 0) {
                            messageRect.top = 0;
                        }
                        messagePopup.showAtLocation(holder.messageHe, Gravity.NO_GRAVITY, messageRect.right + popupHorizontalOffset, messageRect.top + popupVerticalOffset);
                        composeText = messageText;
                        selectedSender = contactNumber;
                        selectedDate = date;
                        return false;
                    }
                });
                // Tapping an attachment opens it only when the stored path still exists on disk,
                // and shows a toast otherwise; text rows have a null path and ignore taps.
                holder.multimediaHe.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (attachmentPath != null) {
                            File file = new File(attachmentPath);
                            if (file.exists()) {
                                openFile(MessageAdapter.this, file);
                            } else {
                                Toast.makeText(getApplicationContext(), R.string.file_does_not_exist, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
                holder.audioContentHe.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (attachmentPath != null) {
                            File file = new File(attachmentPath);
                            if (file.exists()) {
                                openFile(MessageAdapter.this, file);
                            } else {
                                Toast.makeText(getApplicationContext(), R.string.file_does_not_exist, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
            } else if (messageType == 0) {
                // Own message
                holder.heLayout.setVisibility(View.GONE);
                holder.meLayout.setVisibility(View.VISIBLE);
                holder.systemMessage.setVisibility(View.GONE);
                if (filePath == null) {
                    holder.messageMe.setText(EmoticonUtils.addEmoticons(context, message));
                    holder.messageMe.setVisibility(View.VISIBLE);
                } else {
                    holder.messageMe.setVisibility(View.GONE);
                }
                holder.timeMe.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(date)));
                // Delivery status
                if (deliveryStatus == 404) {
                    holder.deliveryStatus.setImageResource(R.drawable.ims_sending_failed);
                } else if (deliveryStatus == 200) {
                    holder.deliveryStatus.setImageResource(R.drawable.ims_sending_success);
                } else if (deliveryStatus == 100) {
                    holder.deliveryStatus.setImageResource(R.drawable.ims_sending_pending);
                } else if (deliveryStatus == -1) {
                    holder.deliveryStatus.setImageResource(R.drawable.ims_sending_trying);
                }
                final String messageText = message;
                holder.meLayout.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public final boolean onLongClick(View v) {
                        // Own bubbles anchor the popup 5dp inside their left edge rather than at
                        // the right edge used for incoming bubbles.
                        statusRect = getViewRect(holder.meLayout);
                        if (statusRect.top < 0) {
                            statusRect.top = 0;
                        }
                        messagePopup.showAtLocation(holder.messageMe, Gravity.NO_GRAVITY, statusRect.left + statusPopupOffset, statusRect.top + popupVerticalOffset);
                        composeText = messageText;
                        selectedSender = contactNumber;
                        selectedDate = date;
                        return false;
                    }
                });
                // Multimedia (image, video, file, etc)
                final String attachmentPath = filePath;
                holder.multimediaMe.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (attachmentPath != null) {
                            File file = new File(attachmentPath);
                            if (file.exists()) {
                                openFile(MessageAdapter.this, file);
                            } else {
                                Toast.makeText(getApplicationContext(), R.string.file_does_not_exist, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
                holder.audioContentMe.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (attachmentPath != null) {
                            File file = new File(attachmentPath);
                            if (file.exists()) {
                                openFile(MessageAdapter.this, file);
                            } else {
                                Toast.makeText(getApplicationContext(), R.string.file_does_not_exist, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
            } else if (messageType == 2) {
                // System message
                holder.heLayout.setVisibility(View.GONE);
                holder.meLayout.setVisibility(View.GONE);
                holder.systemMessage.setVisibility(View.VISIBLE);
                holder.systemMessage.setText(message);
            }

            // Display multimedia content
            if (filePath != null) {
                RelativeLayout multimediaLayout;
                if (messageType == 0) {
                    multimediaLayout = holder.multimediaMe;
                } else {
                    multimediaLayout = holder.multimediaHe;
                }
                // Status 1000 shows only a loading image, in a square of half the bubble width
                // less 30dp of padding on each side. For example, a 630px bubble at 480dpi gives
                // 315 − 180 = 135px.
                if (deliveryStatus == 1000) {
                    multimediaLayout.setVisibility(View.VISIBLE);
                    final int padding = (int) (SendMessageActivity.this.getResources().getDisplayMetrics().densityDpi / 160f * 30f);
                    final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(SendMessageActivity.this.bubbleWidth / 2 - padding * 2, SendMessageActivity.this.bubbleWidth / 2 - padding * 2);
                    layoutParams.setMargins(padding, padding, padding, padding);
                    RecyclingImageView imageView = new RecyclingImageView(SendMessageActivity.this);
                    imageView.setLayoutParams(layoutParams);
                    multimediaLayout.removeAllViews();
                    multimediaLayout.addView(imageView);
                    ResourceRequest request = ImageLoader.getInstance().forActivity(SendMessageActivity.this).loadResource(R.drawable.loading_image).build();
                    request.apply(new LoadOptions<>());
                    request.into(imageView);
                } else {
                    File file = new File(filePath);
                    String mimeType = determineFileMimeType(file);
                    boolean isImage = false;
                    boolean isVideo = false;
                    boolean isAudio = false;
                    if (mimeType != null) {
                        // Checked in this order by substring of the MIME type, so a type
                        // containing both "image" and "video" counts as image.
                        if (mimeType.contains("image")) {
                            isImage = true;
                        } else if (mimeType.contains("video")) {
                            isVideo = true;
                        } else if (mimeType.contains("audio")) {
                            isAudio = true;
                        }
                    }
                    if (isImage) {
                        // Image
                        boolean imageExists = file.exists();
                        multimediaLayout.setVisibility(View.VISIBLE);
                        RecyclingImageView imageView = new RecyclingImageView(SendMessageActivity.this);
                        // Determine image size
                        RelativeLayout.LayoutParams layoutParams;
                        float sizeMultiplier = 1.0f;
                        // The image fills bubbleWidth unless its height would pass half the
                        // screen, in which case it is scaled by height. For example, 1260×840 in a
                        // 630px bubble gives 630×420. A 600×2400 image on a 1920px screen first
                        // gives 2520px, is capped to 960, and ends at 240×960. Any downscale loads
                        // it at 0.4 size.
                        if (imageExists) {
                            ImageSize dimensions = this.thumbnailCache.get(filePath);
                            if (dimensions == null) {
                                dimensions = BitmapUtils.readImageSize(filePath);
                                if (this.thumbnailCache.get(filePath) == null) {
                                    this.thumbnailCache.put(filePath, dimensions);
                                }
                            }
                            float widthMultiplier = (float) SendMessageActivity.this.bubbleWidth / dimensions.width;
                            float heightMultiplier = 1.0f;
                            int targetHeight = (int) Math.ceil(dimensions.height * widthMultiplier);
                            int targetWidth = SendMessageActivity.this.bubbleWidth;
                            if (targetHeight > SendMessageActivity.this.screenHeight / 2) {
                                targetHeight = SendMessageActivity.this.screenHeight / 2;
                                heightMultiplier = (float) targetHeight / dimensions.height;
                                targetWidth = (int) Math.ceil(dimensions.width * heightMultiplier);
                            }
                            if (widthMultiplier < 1.0f || heightMultiplier < 1.0f)
                                sizeMultiplier = 0.4f;
                            layoutParams = new RelativeLayout.LayoutParams(targetWidth, targetHeight);
                        } else {
                            // A missing image file shows the placeholder in a square thumbnail
                            // instead.
                            layoutParams = new RelativeLayout.LayoutParams(SendMessageActivity.this.thumbnailSize, SendMessageActivity.this.thumbnailSize);
                        }
                        imageView.setLayoutParams(layoutParams);
                        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                        multimediaLayout.removeAllViews();
                        multimediaLayout.addView(imageView);
                        if (imageExists) {
                            Log.d("MobileDialer", "Size multi " + sizeMultiplier);
                            PathRequest<String> request = ImageLoader.getInstance().forActivity(SendMessageActivity.this).loadPath(filePath);
                            request.apply(new LoadOptions<>());
                            request.prepare();
                            request.sizeMultiplier(sizeMultiplier);
                            request.optimize();
                            request.into(imageView);
                        } else {
                            imageView.setImageBitmap(SendMessageActivity.this.placeholderBitmap);
                        }
                    } else if (isVideo) {
                        // Videos show a square thumbnail with a play icon centred on top, loaded
                        // from the video path at 0.6 size; a missing file gets the video
                        // placeholder.
                        boolean imageExists = file.exists();
                        multimediaLayout.setVisibility(View.VISIBLE);
                        RecyclingImageView playIcon = new RecyclingImageView(SendMessageActivity.this);
                        RelativeLayout.LayoutParams playIconLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        playIconLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                        playIcon.setLayoutParams(playIconLayoutParams);
                        // Video view
                        RelativeLayout.LayoutParams videoLayoutParams = new RelativeLayout.LayoutParams(SendMessageActivity.this.thumbnailSize, SendMessageActivity.this.thumbnailSize);
                        ImageView videoView = new ImageView(SendMessageActivity.this);
                        videoView.setLayoutParams(videoLayoutParams);
                        videoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        multimediaLayout.removeAllViews();
                        multimediaLayout.addView(videoView);
                        multimediaLayout.addView(playIcon);
                        playIcon.setImageResource(R.drawable.av_play_over_video_holo_dark);
                        if (imageExists) {
                            PathRequest<String> request = ImageLoader.getInstance().forActivity(SendMessageActivity.this).loadPath(filePath);
                            request.apply(new LoadOptions<>());
                            request.prepare();
                            request.sizeMultiplier(0.6f);
                            request.into(videoView);
                        } else {
                            videoView.setImageBitmap(videoPlaceholder);
                        }
                    } else if (isAudio) {
                        // Each bind makes a fresh entry that reads the file's duration and
                        // attaches to the row's own or other-side audio views, replacing any
                        // earlier entry for the path. The media area is hidden because the audio
                        // bar shows instead.
                        AudioEntry entry = new AudioEntry(filePath);
                        if (messageType == 0) {
                            entry.playIcon = holder.audioIconMe;
                            entry.playIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_message_audio_play));
                            entry.playLabel = holder.playPauseMe;
                            entry.playLabel.setText(R.string.play_audio_im);

                            entry.bindDurationView(holder.durationMe);
                            holder.audioContentMe.setVisibility(View.VISIBLE);
                            holder.multimediaMe.setVisibility(View.GONE);
                        } else {
                            entry.playIcon = holder.audioIconHe;
                            entry.playIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_message_audio_play));
                            entry.playLabel = holder.playPauseHe;
                            entry.playLabel.setText(R.string.play_audio_im);

                            entry.bindDurationView(holder.durationHe);
                            holder.audioContentHe.setVisibility(View.VISIBLE);
                            holder.multimediaHe.setVisibility(View.GONE);
                        }
                        audioEntries.put(filePath, entry);
                    } else {
                        // Other file
                        multimediaLayout.setVisibility(View.VISIBLE);
                        // Other files show one generic file icon at its natural size.
                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        ImageView imageView = new ImageView(SendMessageActivity.this);
                        imageView.setLayoutParams(layoutParams);
                        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                        multimediaLayout.removeAllViews();
                        multimediaLayout.addView(imageView);
                        imageView.setImageBitmap(filePlaceholder);
                    }
                    // Audio bars are hidden for every non-audio attachment so a recycled audio row
                    // does not keep them.
                    if (!isAudio) {
                        holder.audioContentHe.setVisibility(View.GONE);
                        holder.audioContentMe.setVisibility(View.GONE);
                    }
                }
            } else {
                holder.multimediaMe.setVisibility(View.GONE);
                holder.multimediaHe.setVisibility(View.GONE);
                holder.audioContentHe.setVisibility(View.GONE);
                holder.audioContentMe.setVisibility(View.GONE);
            }

            // Binding row 0 while allMessagesLoaded is false raises pageCount and sets listReady
            // before calling the loader manager again with LOADER_ID. onLoadFinished then compares
            // pageCount with lastPageCount to decide how to scroll.
            if (cursor.getPosition() == 0 && !allMessagesLoaded) {
                ++pageCount;
                listReady = true;
                LoaderManager.getInstance(SendMessageActivity.this).restartLoader(SendMessageActivity.this.LOADER_ID, null, SendMessageActivity.this);
            }

            // Contact image
            if (messageType == 1) {
                if (updatedImages.contains(number)) {
                    loadContactImage(number, holder, context, true);
                    updatedImages.remove(number);
                } else {
                    loadContactImage(number, holder, context, false);
                }
            } else if (messageType == 0) {
                // The own avatar is looked up once and cached under "ownimage", a null meaning
                // none was found; later own rows reuse it without touching storage.
                if (this.imageCache.containsKey("ownimage")) {
                    Bitmap bitmap = this.imageCache.get("ownimage");
                    if (bitmap != null) {
                        holder.contactImageMe.setImageBitmap(bitmap);
                    } else {
                        holder.contactImageMe.setImageBitmap(this.placeholder);
                    }
                } else {
                    int width = SendMessageActivity.this.avatarSize;
                    int height = SendMessageActivity.this.avatarSize;
                    Bitmap bitmap;
                    Bitmap decoded;
                    // The app's stored profile image is tried first at avatar size; failing that,
                    // the device profile photo is decoded from its URI and scaled to the same
                    // size.
                    File imgFile = ProfileImageManager.getMediaFile(context, null);
                    if (imgFile.exists() && (decoded = ProfileImageManager.decodeSampledBitmap(imgFile.getAbsolutePath(), width, height)) != null) {
                        bitmap = ProfileImageManager.scaleBitmap(decoded, width, height);
                    } else {
                        Uri photoUri = ContactUtils.getProfilePhotoUri(context);
                        if (photoUri == null) {
                            bitmap = null;
                        } else {
                            Bitmap photo = null;
                            try {
                                InputStream inputStream = context.getContentResolver().openInputStream(photoUri);
                                photo = BitmapFactory.decodeStream(inputStream);
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            }
                            bitmap = ProfileImageManager.scaleBitmap(photo, width, height);
                            bitmap = ProfileImageManager.scaleBitmap(bitmap, width, height);
                        }
                    }
                    if (bitmap != null) {
                        Log.d("MobileDialer", "bitmap me width " + bitmap.getWidth() + " height " + bitmap.getHeight());
                        holder.contactImageMe.setImageBitmap(bitmap);
                        this.imageCache.put("ownimage", bitmap);
                    } else {
                        holder.contactImageMe.setImageBitmap(this.placeholder);
                        this.imageCache.put("ownimage", null);
                    }
                }
            }
        }

        /**
         * Loads a contact's avatar into the row when it has not been cached or when refresh is
         * set; a miss is cached as null. A cached null or a failed load shows the placeholder.
         */
        private void loadContactImage(String number, MessageViewHolder holder, Context context, boolean refresh) {
            if (!this.imageCache.containsKey(number) || refresh) {
                Bitmap bitmap = ProfileImageManager.loadProfileBitmap(avatarSize, avatarSize, context, number);
                if (bitmap != null) {
                    Log.d("MobileDialer", "bitmap he width " + bitmap.getWidth() + " height " + bitmap.getHeight());
                    this.imageCache.put(number, bitmap);
                    holder.contactImageHe.setImageBitmap(bitmap);
                    return;
                }
                this.imageCache.put(number, null);
            } else {
                Bitmap bitmap = this.imageCache.get(number);
                if (bitmap != null) {
                    holder.contactImageHe.setImageBitmap(bitmap);
                    return;
                }
            }
            holder.contactImageHe.setImageBitmap(this.placeholder);
        }
    }

    /**
     * Play state for one audio attachment row: total duration and current position in
     * milliseconds, whether it is playing, and the icon, label and time views it updates.
     */
    final class AudioEntry {
        long duration;
        ImageView playIcon;
        boolean playing;
        TextView playLabel;
        String path;
        long position;
        TextView durationView;

        /**
         * Reads the duration from the file's metadata; any failure, including a missing or
         * non-numeric value, leaves it 0, and then a resumed play's timer gets no positive time to
         * run.
         */
        public AudioEntry(String path) {
            this.position = 0;
            this.playing = false;
            this.path = path;
            long duration = 0;
            try {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(path);
                    String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    Log.d("AudioPlayback", "Duration before parsing - " + time);
                    retriever.release();
                    duration = Long.parseLong(time);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.duration = duration;
        }

        /**
         * Shows a position as m:ss, for example 75500ms gives minute 1 and 15 seconds, so "1:15";
         * zero or less shows "0:00". bindDurationView must already have set durationView.
         */
        public final void showDuration(long position) {
            String sduration, sseconds;
            if (position <= 0) {
                sduration = "0:00";
            } else {
                int millis = (int) (position % 60000);
                int seconds = millis / 1000;
                int minutes = (int) position / 60000;
                if (seconds < 10) {
                    sseconds = "0" + seconds;
                } else {
                    sseconds = seconds + "";
                }
                sduration = (minutes + ":" + sseconds);
                Log.d("AudioPlayback", "Duration after parsing - " + sduration);
            }
            durationView.setText("   (" + sduration + ")   ");
            // Show the time in player
        }


        /**
         * Keeps the time view for later updates and shows the file's full duration read again from
         * metadata, for example 9000ms as "0:09"; on any failure it shows "00:00".
         */
        public final void bindDurationView(TextView dv) {
            durationView = dv;
            String sduration, sseconds;
            try {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(path);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    throw e;
                }
                String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                Log.d("AudioPlayback", "Duration before parsing - " + time);
                long duration = Long.parseLong(time);
                int millis = (int) (duration % 60000);
                int seconds = millis / 1000;
                int minutes = (int) duration / 60000;
                if (seconds < 10) {
                    sseconds = "0" + seconds;
                } else {
                    sseconds = seconds + "";
                }
                sduration = (minutes + ":" + sseconds);
                Log.d("AudioPlayback", "Duration after parsing - " + sduration);
                retriever.release();
            } catch (Exception e) {
                sduration = "00:00";
            }
            // Show the total time in player
            durationView.setText("   (" + sduration + ")   ");
        }


        /**
         * Sets the playing flag and swaps to the pause icon and label; showPaused does the
         * reverse, and openFile relies on the flag to choose between pause and play.
         */
        public final void showPlaying() {
            this.playing = true;
            this.playIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_message_audio_pause));
            this.playLabel.setText(getResources().getString(R.string.pause_audio_im));
        }

        public final void showPaused() {
            this.playing = false;
            this.playIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_message_audio_play));
            this.playLabel.setText(getResources().getString(R.string.play_audio_im));
        }


    }
}
