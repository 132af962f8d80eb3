/*
 * Runs the history query off the main thread for IMSHistoryFragment and writes its results
 * straight into that fragment's searchQuery, cursor and itemCount fields, which the fragment's
 * adapter and scroll logic then read.
 */
package app.groupmembers;

import android.database.SQLException;

import androidx.fragment.app.FragmentActivity;

import database.TopUpDatabase;
import app.video.ui.AsyncCursorLoader;

final class HistoryCursorLoader extends AsyncCursorLoader {
   final IMSHistoryFragment fragment;

   HistoryCursorLoader(IMSHistoryFragment fragment, FragmentActivity activity) {
      super(activity);
      this.fragment = fragment;
   }

   @Override
   public final Object loadInBackground() {
      try {
         if(fragment.searchText != null) {
            fragment.searchQuery = fragment.searchText.getText().toString();
         }

         // A null or empty query loads every message; any other text goes to searchMessages.
         if(fragment.searchQuery != null && !fragment.searchQuery.equals("")) {
            this.fragment.cursor = TopUpDatabase.getInstance(this.fragment.getActivity()).searchMessages(this.fragment.searchQuery);
         } else {
            this.fragment.cursor = TopUpDatabase.getInstance(this.fragment.getActivity()).getAllMessages();
         }
      } catch (SQLException e) {
         e.printStackTrace();
      }

      // If the query throws, fragment.cursor keeps its previous value; only a non-null cursor
      // updates itemCount and is passed to registerObserver with TopUpDatabase.CONTENT_URI.
      if(this.fragment.cursor != null) {
         this.fragment.itemCount = this.fragment.cursor.getCount();
         this.registerObserver(this.fragment.cursor, TopUpDatabase.CONTENT_URI);
      }

      return this.fragment.cursor;
   }
}
