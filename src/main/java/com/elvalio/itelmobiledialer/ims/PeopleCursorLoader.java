/*
 * Loads the people cursor for IMSPeopleSelectionActivity off the main thread, reading the
 * activity's restrictedMode, filterText and dbHelper fields directly. Restricted mode wins over
 * filtering. Otherwise a non-null filter searches and a null filter loads everyone.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import database.TopUpDatabase;
import app.video.ui.AsyncCursorLoader;

final class PeopleCursorLoader extends AsyncCursorLoader
{
	final IMSPeopleSelectionActivity activity;
	
	PeopleCursorLoader(final IMSPeopleSelectionActivity activity,final Context context)
	{
		super(context);
		this.activity = activity; 
	}
	@Override
	public Object loadInBackground()
	{
		Cursor cursor = null;
		try
		{
			// In restricted mode filterText is passed on as is, even when null.
			if (activity.restrictedMode)
			{
				cursor = activity.dbHelper.getRestrictedPeople(activity.filterText);
			}
			else
			{
				if (activity.filterText != null)
				{				
					cursor = activity.dbHelper.searchPeople(activity.filterText);
				}
				else
				{
					cursor = activity.dbHelper.getAllPeople();
				}
			}
		}
		catch (final SQLException e){
			// An SQLException is only logged, and the loader then returns a null cursor.
			e.printStackTrace();
		}
		if (cursor != null)
		{
			cursor.getCount(); // Execute the query
			// Registered with the base loader against TopUpDatabase.CONTENT_URI only after the
			// query has run.
			registerObserver(cursor, TopUpDatabase.CONTENT_URI);
		}
		return cursor;
	}
}
