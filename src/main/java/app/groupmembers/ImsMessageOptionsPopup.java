/*
 * Builds the option popup for one chat message, with copy, delete and forward buttons. The popup
 * has no message argument and reads every input from static fields of SendMessageActivity. Those
 * fields are the composed text, the group flag, the group id, the sender and the selected date, so
 * they must be set before a button is pressed. Each button acts on those fields and then dismisses
 * the popup.
 */
package app.groupmembers;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.ims.SendMessageActivity;
import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;
import database.TopUpDatabase;

public final class ImsMessageOptionsPopup extends PopupWindow
{
	public Button copyButton, deleteButton, forwardButton;
	public Context context;
	public View contentView;
	TopUpDatabase messageStore;

	/**
	 * Inflates the layout with no parent, sizes the popup to its content, and gets the shared
	 * message store once for the delete button.
	 */
	public ImsMessageOptionsPopup(Context context) {
		super(context);
		this.context = context;
		LayoutInflater inflater = LayoutInflater.from(context);
		contentView = inflater.inflate(R.layout.ims_popup_options_layout, null);
		setContentView(contentView);
		messageStore = TopUpDatabase.getInstance(this.context);
		copyButton = (Button) contentView.findViewById(R.id.im_popup_me_copy_textview);
		deleteButton = (Button) contentView.findViewById(R.id.im_popup_me_delete_textview);
		forwardButton = (Button) contentView.findViewById(R.id.im_popup_me_forward_textview);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setOutsideTouchable(true);
		setFocusable(true);
		// A non-null background is set so that the outside touches allowed above can dismiss the
		// popup.
		setBackgroundDrawable(new BitmapDrawable());

		this.copyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ClipboardManager clipboard = (ClipboardManager) ImsMessageOptionsPopup.this.context
						.getSystemService(Context.CLIPBOARD_SERVICE);
				// Copies SendMessageActivity.composeText, not text taken from the popup itself.
				ClipData clip = ClipData.newPlainText("label", SendMessageActivity.composeText);
				clipboard.setPrimaryClip(clip);
				dismiss();
			}
		});

		this.deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Group messages are deleted by group id and date, one-to-one messages by sender
				// and date.
				if (SendMessageActivity.isGroupChat) {
					messageStore.deleteGroupMessage(SendMessageActivity.groupId, SendMessageActivity.selectedDate);
				} else {
					messageStore.deleteMessage(SendMessageActivity.selectedSender, SendMessageActivity.selectedDate);
				}
                Toast.makeText(ImsMessageOptionsPopup.this.context, R.string.deleted, Toast.LENGTH_SHORT).show();
                dismiss();
			}
		});

		this.forwardButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Forwarding only raises the pendingContactPick flag and puts the text on the
				// clipboard, the same as the copy button.
				SendMessageActivity.pendingContactPick = true;
				ClipboardManager clipboard = (ClipboardManager) ImsMessageOptionsPopup.this.context
						.getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText("label", SendMessageActivity.composeText);
				clipboard.setPrimaryClip(clip);
				dismiss();
			}
		});
	}
}
