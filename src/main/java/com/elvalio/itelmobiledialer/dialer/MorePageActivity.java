/*
 * Builds the grid of extra features shown on the "more" page and runs the feature a cell stands
 * for. onCreate reads the service flags from SIPProvider.getStunInfo(), builds a list of MenuItem
 * entries, each with a numeric action code, picks a column count and a square cell size from the
 * screen, and then hands the list to MenuAdapter. The adapter stores each cell's action code in
 * its ViewHolder, and an icon tap passes that code to handleAction. handleAction opens an
 * activity, sends a local broadcast or shows a toast, most often only when SIPProvider.registered
 * is true. The activity casts getParent() to RootActivity, so it must run inside that host.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.mobilemoney.MobileMoneyClient;
import com.elvalio.itelmobiledialer.mobilemoney.MoneyTransferActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.itelmobiledialer.sms.SMSHistoryFragmentActivity;
import com.elvalio.itelmobiledialer.topup.TopUpLogReportActivity;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

public class MorePageActivity extends Activity {
	
	/**
	 * Set once in onCreate; handleAction reads it again to recheck the SMS and TOPUP flags and to
	 * get the money-transfer address.
	 */
	private StunInfo serviceInfo;
	/**
	 * Side of each square cell in pixels. onCreate must set it before attaching the adapter,
	 * because getView sizes every cell and icon from it.
	 */
	private int itemWidth;
	
	@Override
	public final void onCreate( Bundle savedInstanceState )
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.morepage_layout);
		serviceInfo = SIPProvider.getStunInfo();
		
		// Entries appear in the order they are added. Invite and About are always present, so the
		// list holds between two and eleven items.
		final ArrayList<MenuItem> menuItems = new ArrayList<MenuItem>();
		
		if( serviceInfo.SMS ) {
			menuItems.add(new MenuItem(R.string.menu_sms, R.drawable.menu_item_sms_button_selector, 1));
		}
		
		menuItems.add(new MenuItem(R.string.menu_invite, R.drawable.menu_item_invite_button_selector, 2));
		
		if( serviceInfo.TOPUP ) {
			menuItems.add(new MenuItem(R.string.menu_topup, R.drawable.menu_item_mtu_button_selector, 3));
		}
		
		// The money-transfer entry needs a non-null, non-empty address; action 12 reads the same
		// field later.
		if( serviceInfo.moneyTransferIP != null && serviceInfo.moneyTransferIP.length() > 0 ) {
			menuItems.add(new MenuItem(R.string.menu_money_transfer, R.drawable.menu_item_money_transfer, 12));
		}
		
		if( serviceInfo.VAS ) {
			menuItems.add(new MenuItem(R.string.menu_vas, R.drawable.vas, 4));
		}
		
		// Each extension entry is shown only when its value is non-null and holds more than one
		// element; a single element hides the entry just as null does.
		if(serviceInfo.IVR_EXTENSION != null)
		{
			if(serviceInfo.IVR_EXTENSION.length > 1)
			{
				menuItems.add(new MenuItem(R.string.menu_ivr, R.drawable.menu_item_ivr_button_selector, 6));
			}
		}
		
		if(serviceInfo.SUPPORT_EXTENSION != null)
		{
			if(serviceInfo.SUPPORT_EXTENSION.length > 1)
			{
				menuItems.add(new MenuItem(R.string.menu_support, R.drawable.support, 8));
			}
		}
		
		if(serviceInfo.VOICE_MAIL_EXTENSION != null)
		{
			if(serviceInfo.VOICE_MAIL_EXTENSION.length > 1)
			{
						menuItems.add(new MenuItem(R.string.menu_voice_mail, R.drawable.voicemail, 11));
			}
		}
		
		if( serviceInfo.RATE ) {
			menuItems.add(new MenuItem(R.string.menu_rates, R.drawable.menu_item_rates_button_selector, 7));
		}
		
		if( serviceInfo.IM ) {
			menuItems.add(new MenuItem(R.string.menu_settings, R.drawable.settings, 900));
		}
		
		menuItems.add(new MenuItem(R.string.menu_about, R.drawable.menu_item_about_button_selector, 10));
		
		final Display display = getWindowManager().getDefaultDisplay();
		final Point displaySize = new Point();
		display.getSize( displaySize );
		final int screenWidth = displaySize.x;
		final int screenHeight = displaySize.y;
		
	        
		// Leaves 55dp above the grid. width becomes the shorter side of the usable area and height
		// the longer one, so width == screenWidth marks a portrait-shaped area.
		int heightOnTop = (int)(55*getResources().getDisplayMetrics().density);
		float width = (screenWidth>(screenHeight-heightOnTop)) ? (screenHeight-heightOnTop) : screenWidth;
		float height = (screenWidth<(screenHeight-heightOnTop)) ? (screenHeight-heightOnTop) : screenWidth;
		// Each column is trimmed by 20dp. Example at density 3 on 1080x1920: heightOnTop = 165,
		// usable height 1755, width 1080, height 1755, trim 60.
		int width20Diff = (int)(20*getResources().getDisplayMetrics().density);
		
		final GridView listView = (GridView) findViewById( R.id.more_menu_list );
		// With at most eleven items these branches cover every possible count. For five items on
		// the example portrait screen: two columns, itemWidth = 540 - 60 = 480. On a 1920x1080
		// landscape screen: width 915, height 1920, three columns, itemWidth = 640 - 60 = 580.
		if( menuItems.size() > 4 ){
			
			if(((menuItems.size() > 4) && (menuItems.size() <= 6))){
				//2 colum
				if( width == screenWidth ){
					itemWidth = (int) (width / 2.0f - width20Diff);
					listView.setNumColumns(2);
				}else{
					itemWidth = (int) (height / 3.0f - width20Diff);
					listView.setNumColumns(3);
				}
				
				listView.setColumnWidth( itemWidth );
			}else if((menuItems.size() > 6) && (menuItems.size() <= 9)){
				
					// Seven to nine items always use three columns of the shorter side, in either
					// orientation.
					itemWidth = (int) (width / 3.0f - width20Diff);
					listView.setNumColumns(3);
				
				listView.setColumnWidth( itemWidth );
			}else if((menuItems.size() > 9) && (menuItems.size() <= 12)){
				// Ten to twelve items use four columns of the longer side in landscape and three
				// of the shorter side in portrait.
				if( width != screenWidth ){
					itemWidth = (int) (height / 4.0f - width20Diff);
					listView.setNumColumns(4);
				}else{
					itemWidth = (int) (width / 3.0f - width20Diff);
					listView.setNumColumns(3);
				}
				
				listView.setColumnWidth( itemWidth );
			}
			
		}else{
			itemWidth = (int) (width / 2.0f - width20Diff);
			listView.setNumColumns(2);
			listView.setColumnWidth( itemWidth );
		}
		// Zero spacing keeps the cells exactly itemWidth wide, matching the column width set
		// above.
		listView.setVerticalSpacing(0);
		listView.setHorizontalSpacing(0);
		
		listView.setAdapter( new MenuAdapter( menuItems ) );
	}
	
	/**
	 * The label string is looked up once, at construction, through the enclosing activity. action
	 * is the code that handleAction switches on.
	 */
	private final class MenuItem
	{
		private String label = null;
		private int icon = 0;
		private int action = 0;
		
		public MenuItem( final int label_id, final int icon_id, final int action ) {
			label =  getString(label_id);
			icon = icon_id;
			this.action = action;
		}
	}
	
	private final class MenuAdapter extends BaseAdapter
	{
		private ArrayList<MenuItem> items;
		
		public MenuAdapter( final ArrayList<MenuItem> menuItems ) {
			items = menuItems;
		}

		@Override
		public final int getCount() {
			return items.size();
		}

		@Override
		public final Object getItem( int index ) {
			return items.get( index );
		}

		@Override
		public final long getItemId( int position ) {
			return position;
		}

		/**
		 * Recycles convertView through its ViewHolder tag. A new view gets a square itemWidth x
		 * itemWidth layout and an icon two-thirds of that size, e.g. 480 - 160 = 320.
		 */
		@Override
		public final View getView( int position, View convertView, ViewGroup parent ) {
			ViewHolder holder;
			if( convertView == null ){
				convertView = getLayoutInflater().inflate( R.layout.morepage_item_layout, null );
				convertView.setLayoutParams( new AbsListView.LayoutParams( itemWidth, itemWidth ) );
				
				holder = new ViewHolder();
				holder.titleView = ( TextView ) convertView.findViewById( R.id.menu_icon_text );
				holder.iconView = ( ImageView ) convertView.findViewById( R.id.menu_icon );
				
				final int wh = itemWidth - itemWidth / 3;
				holder.iconView.setLayoutParams( new LinearLayout.LayoutParams( wh, wh ) );
				convertView.setTag( holder );
			}else{
				holder = ( ViewHolder ) convertView.getTag();
			}
			
			holder.iconView.setImageResource( items.get( position ).icon );
			holder.titleView.setText( items.get( position ).label );
			// The action is rewritten on every bind, so a recycled cell dispatches the code of the
			// item it now shows, not the code of its earlier item.
			holder.action = items.get(position).action;

			holder.iconView.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The tapped icon's direct parent must be the inflated root LinearLayout,
					// because that root carries the ViewHolder tag set above.
					LinearLayout parentView= (LinearLayout) view.getParent();
					final ViewHolder viewHolder = (ViewHolder) parentView.getTag();
					MorePageActivity.handleAction(MorePageActivity.this, viewHolder.action);
				}
			});
			
			return convertView;
		}
	}
	
	private static final class ViewHolder {
		TextView titleView;
		ImageView iconView;
		int action;
	}

	/**
	 * Static dispatcher keyed by the code stored in MenuItem. A code without a case does nothing.
	 * Codes that need the SIP registration show a toast instead of acting when
	 * SIPProvider.registered is false.
	 */
	static void handleAction( final MorePageActivity activity, final  int action )
	{
		Intent launchSomeActivity;

		switch( action ) {
		case (1):
			// The SMS flag is checked again here, even though the SMS cell is only added when the
			// flag is set.
			if( !activity.serviceInfo.SMS ) {
				Toast.makeText( activity, R.string.sms_not_available, Toast.LENGTH_SHORT ).show();
				return;
			}
			// When SIPProvider.registered is false a toast is shown and nothing is launched.
			if( !SIPProvider.registered ) {
				Toast.makeText( activity, R.string.dialer_not_registered, Toast.LENGTH_SHORT ).show();
			} else {
				launchSomeActivity = new Intent( activity, SMSHistoryFragmentActivity.class );
				activity.startActivity( launchSomeActivity );
			}
			return;
			
		case(2):
			launchSomeActivity = new Intent( activity, InviteFriendsActivity.class );
			activity.startActivity( launchSomeActivity );
			return;
			
		case(3):
			if( !SIPProvider.registered ) {
				Toast.makeText( activity, R.string.dialer_not_registered, Toast.LENGTH_LONG ).show();
			} else {
				if( !activity.serviceInfo.TOPUP ) {
					Toast.makeText( activity, R.string.topup_not_available, Toast.LENGTH_LONG ).show();
				} else {
					((RootActivity) activity.getParent()).openMoreTab();
					activity.startActivity(new Intent(activity,TopUpLogReportActivity.class));
				}
			}
			
			return;
		case(4):
			Toast.makeText( activity, "VAS_ACTION", Toast.LENGTH_LONG ).show();

			return;
		case(5):
			if( !SIPProvider.registered ) {
				Toast.makeText( activity, R.string.dialer_not_registered, Toast.LENGTH_SHORT ).show();
			} else {
				final SharedPreferences preferences = activity.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);

				final String serverLoginInfo = null;
				final String loginParams = serverLoginInfo+"Login.do?username=" + preferences.getString( "username", "" ) + "&password=" + preferences.getString( "password", "" );
				activity.startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( loginParams ) ) );
			}
			
			return;
		case(6):
			if( !SIPProvider.registered ) {
				Toast.makeText( activity, R.string.dialer_not_registered, Toast.LENGTH_SHORT ).show();
			} else {
				// IVR, support and voice mail (cases 6, 8 and 11) all send the same local
				// broadcast action. Only the extra's key differs between them, and its value is
				// always empty.
				final Intent callIVREvent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
				callIVREvent.putExtra("callivr", "");
				LocalBroadcastManager.getInstance( activity ).sendBroadcast(callIVREvent);
			}
			
			return;
		case(7):
			if( !SIPProvider.registered ) {
				Toast.makeText( activity, R.string.dialer_not_registered, Toast.LENGTH_LONG ).show();
			} else {
				launchSomeActivity = new Intent( activity, RateActivity.class );
				activity.startActivity( launchSomeActivity );
			}
			
			return;
			
		case(8):
			if( !SIPProvider.registered ) {
				Toast.makeText( activity, R.string.dialer_not_registered, Toast.LENGTH_SHORT ).show();
			} else {
				final Intent callSupportEvent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
				callSupportEvent.putExtra("callsupport", "");
				LocalBroadcastManager.getInstance( activity ).sendBroadcast(callSupportEvent);
			}
			
			return;
			
		case(10):
			launchSomeActivity = new Intent( activity, AboutActivity.class );
			activity.startActivity( launchSomeActivity );
			return;
		case(11):
			if( !SIPProvider.registered ) {
				Toast.makeText( activity, R.string.dialer_not_registered, Toast.LENGTH_SHORT ).show();
			} else {
				final Intent callVMEvent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
				callVMEvent.putExtra("callvoicemail", "");
				LocalBroadcastManager.getInstance( activity ).sendBroadcast(callVMEvent);
			}
			
			return;
		// Money transfer does not check registration. It copies the stored username and password,
		// plus the server address and port from serviceInfo, into MobileMoneyClient before the
		// transfer screen opens.
		case(12):
			final SharedPreferences preferences = activity.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
			final String username = preferences.getString("username", "");
			final String password = preferences.getString("password", "");
			final String mmIP = activity.serviceInfo.moneyTransferIP.toString();
			MobileMoneyClient.setConnectionParams(activity.serviceInfo.moneyTransferPort, username, password, mmIP);
			activity.startActivity(new Intent(activity, MoneyTransferActivity.class));
			return;
		case(900):
			activity.startActivity( new Intent( activity, Options.class ) );
			return;
		}
	}

	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		if( KeyEvent.KEYCODE_BACK == keyCode ) {
			((RootActivity) getParent()).showDialpadTab();
			return true;
		}
		return false;
	}
}
