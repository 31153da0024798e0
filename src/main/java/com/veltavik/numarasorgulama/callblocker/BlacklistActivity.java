/*
 * Shows the blocked numbers stored in the "numbers" table and lets the user remove them or open
 * one for editing. A loader under id 0 reads every row in the background and fills the adapter. A
 * content-change notice from BlockListManager, or a restart after deletes, makes it read again.
 * Multi-choice mode offers a delete action that gathers the checked numbers and removes them in
 * DeleteNumbersTask, which restarts the loader when done. Two checkable menu items mirror the
 * BlockerSettings flags for hidden numbers and notifications.
 */
package com.veltavik.numarasorgulama.callblocker;

import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.veltavik.numarasorgulama.R;
import com.veltavik.numarasorgulama.callblocker.db.BlockedNumber;
import com.veltavik.numarasorgulama.callblocker.db.NumbersDbHelper;

import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class BlacklistActivity extends AppCompatActivity
    implements LoaderManager.LoaderCallbacks<Set<BlockedNumber>>,
        AdapterView.OnItemClickListener {

  protected BlockerSettings callBlocker;
  CoordinatorLayout coordinatorLayout;
  ArrayAdapter<BlockedNumber> adapter;
  ListView numbersList;
  LinearLayout noResultLayout;
  /**
   * Walks the checked positions from last to first and skips entries whose value is false, which
   * are positions that were unchecked. The collected number strings, not row ids, drive the
   * deletion.
   */
  protected void deleteSelectedNumbers() {
    List<String> numbers = new LinkedList<>();
    SparseBooleanArray checkedItemPositions = numbersList.getCheckedItemPositions();
    for (int i = checkedItemPositions.size() - 1; i >= 0; i--) {
      if (checkedItemPositions.valueAt(i)) {
        int pos = checkedItemPositions.keyAt(i);
        BlockedNumber item = adapter.getItem(pos);
        numbers.add(item.number);
      }
    }
    // Runs off the main thread; the list refreshes only after the task's onPostExecute restarts
    // the loader.
    new DeleteNumbersTask(this, numbers).execute();
  }

  public void addNumber(View view) {
    Intent i = new Intent(this, EditNumberActivity.class);

    startActivity(i);
  }

  @Override
  public void onLoadFinished(Loader<Set<BlockedNumber>> loader, Set<BlockedNumber> numbers) {
    // Replaces the whole list with the new set, keeping the id ASC order the loader read.
    adapter.clear();
    adapter.addAll(numbers);
  }

  @Override
  public void onBackPressed() {
    finish();

  }

  /**
   * item.isChecked() is the state before the tap, so negating it gives the new value; the
   * checkmark itself is set from BlockerSettings in onPrepareOptionsMenu.
   */
  public void onBlockHiddenNumbers(MenuItem item) {
    boolean isChecked = !item.isChecked();
    callBlocker.setBlockHiddenNumbers(isChecked);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_blacklist);
    setTitle(R.string.numara_engelle);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setHomeButtonEnabled(true);
    callBlocker = new BlockerSettings(this);



    coordinatorLayout = findViewById(R.id.coordinatorLayout);
    noResultLayout = findViewById(R.id.noresult);
    NumbersDbHelper helper = new NumbersDbHelper(this);
    // Counts rows once at startup, on the main thread, to choose between the empty view and the
    // list; the finally block closes the helper even if the query throws.
    try {
      SQLiteDatabase db = helper.getReadableDatabase();
      Cursor cursor = db.query("numbers", null, null, null, null, null, "id ASC");
      if (cursor.getCount() < 1) {
        noResultLayout.setVisibility(View.VISIBLE);
      } else {
        noResultLayout.setVisibility(View.GONE);
      }
      cursor.close();
    } finally {
      helper.close();
    }

    numbersList = findViewById(R.id.numbers);
    // The adapter is assigned here because the loader callbacks and click handlers use it, so it
    // must exist before initLoader runs below.
    numbersList.setAdapter(adapter = new BlacklistAdapter(this));
    numbersList.setOnItemClickListener(this);
    numbersList.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
    numbersList.setMultiChoiceModeListener(
        new AbsListView.MultiChoiceModeListener() {
          @Override
          public void onItemCheckedStateChanged(
              ActionMode mode, int position, long id, boolean checked) {
          }

          @Override
          public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Deleting comes before mode.finish because ending the action mode clears the list's
            // checked positions, which deleteSelectedNumbers reads.
            if (item.getItemId() == R.id.delete) {
              deleteSelectedNumbers();
              mode.finish();
              return true;

            }
            return false;
          }

          @Override
          public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // The action-mode title is a literal string; onDestroyActionMode restores the resource
            // title.
            setTitle("Engellenenleri Düzenle");
            getMenuInflater().inflate(R.menu.blacklist_delete_numbers, menu);
            return true;
          }

          @Override
          public void onDestroyActionMode(ActionMode mode) {
            setTitle(R.string.numara_engelle);
          }

          @Override
          public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the action menu was not changed.
            return false;
          }
        });
    // Connects loader id 0 to this activity's callbacks; DeleteNumbersTask restarts the same id.
    getLoaderManager().initLoader(0, null, this);

  }

  @Override
  public Loader<Set<BlockedNumber>> onCreateLoader(int id, Bundle args) {
    return new BlacklistLoader(this);

  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.activity_blacklist, menu);
    return true;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // Sends the tapped number to EditNumberActivity under "number"; finishing here means the list
    // is not kept behind the editor.
    BlockedNumber item = adapter.getItem(position);
    Intent intent = new Intent(this, EditNumberActivity.class);
    intent.putExtra("number", item.number);
    startActivity(intent);
    finish();


  }

  @Override
  public void onLoaderReset(Loader<Set<BlockedNumber>> loader) {
    adapter.clear();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    if (id == android.R.id.home) {
      finish();
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Sets both checkmarks from the stored settings whenever the menu is prepared, so the items
    // follow BlockerSettings rather than their own toggled state.
    menu.findItem(R.id.block_hidden_numbers).setChecked(callBlocker.isBlockHiddenNumbers());
    menu.findItem(R.id.notifications).setChecked(callBlocker.isShowNotifications());
    return true;
  }

  public void onShowNotifications(MenuItem item) {
    boolean isChecked = !item.isChecked();
    callBlocker.setShowNotifications(isChecked);
  }

  protected static class BlacklistLoader extends AsyncTaskLoader<Set<BlockedNumber>>
      implements BlockListManager.ContentChangeListener {

    BlacklistLoader(Context context) {
      super(context);
    }

    /**
     * BlockListManager calls this while the loader is registered; forceLoad starts a new
     * background read, since onStartLoading does not call forceLoad itself.
     */
    @Override
    public void onContentChange() {
      forceLoad();
    }

    @Override
    public Set<BlockedNumber> loadInBackground() {
      NumbersDbHelper dbHelper = new NumbersDbHelper(getContext());
      try {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // LinkedHashSet keeps the rows in the id ASC order of the query.
        Set<BlockedNumber> blocked = new LinkedHashSet<>();

        Cursor cursor = db.query("numbers", null, null, null, null, null, "id ASC");

        while (cursor.moveToNext()) {
          ContentValues vals = new ContentValues();
          DatabaseUtils.cursorRowToContentValues(cursor, vals);
          blocked.add(BlockedNumber.fromValues(vals));
        }
        cursor.close();
        return blocked;
      } finally {
        dbHelper.close();
      }
    }

    /**
     * The listener is registered from the start of loading until it stops, so changes are heard
     * only while the loader is started.
     */
    @Override
    protected void onStartLoading() {
      BlockListManager.registerListener(this, true);
    }

    @Override
    protected void onStopLoading() {
      BlockListManager.unregisterListener(this);
    }
  }

  /**
   * Holds the activity so that onPostExecute can restart its loader.
   */
  private static class DeleteNumbersTask extends AsyncTask<Void, Void, Void> {
    private List<String> numbers;
    private BlacklistActivity activity;

    DeleteNumbersTask(BlacklistActivity activity, List<String> numbers) {
      this.numbers = numbers;
      this.activity = activity;
    }

    @Override
    protected Void doInBackground(Void... params) {
      NumbersDbHelper dbHelper = new NumbersDbHelper(activity);
      try {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        for (String number : numbers) {
          // Deletes every row whose number equals the string, through a bound argument; an empty
          // list deletes nothing, but onPostExecute still restarts the loader.
          db.delete("numbers", "number=?", new String[]{number});
        }
      } finally {
        dbHelper.close();
      }
      return null;
    }

    @Override
    protected void onPostExecute(Void result) {
      // Reloads the list under loader id 0 so the deleted rows disappear, on the main thread.
      activity.getLoaderManager().restartLoader(0, null, activity);
    }
  }
}
