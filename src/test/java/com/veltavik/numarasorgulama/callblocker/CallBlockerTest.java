package com.veltavik.numarasorgulama.callblocker;

import static com.veltavik.numarasorgulama.TestSupport.insert;
import static com.veltavik.numarasorgulama.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.veltavik.numarasorgulama.R;
import com.veltavik.numarasorgulama.callblocker.db.BlockedNumber;
import com.veltavik.numarasorgulama.callblocker.db.NumbersDbHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/** The spam tabs, the caller-ID switch, the blacklist and the number editor. */
@RunWith(RobolectricTestRunner.class)
public class CallBlockerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** number|name|type of every row, in id order. */
    static String rows() {
        NumbersDbHelper helper = new NumbersDbHelper(RuntimeEnvironment.getApplication());
        StringBuilder rows = new StringBuilder();
        Cursor c = helper.getReadableDatabase().rawQuery("SELECT number, name, type FROM numbers ORDER BY id", null);
        while (c.moveToNext()) {
            rows.append(c.getString(0)).append('|').append(c.getString(1)).append('|').append(c.getInt(2)).append(';');
        }
        c.close();
        helper.close();
        return rows.toString();
    }

    private BlacklistActivity loadedList(Intent intent, int rows) throws InterruptedException {
        BlacklistActivity list = Robolectric.buildActivity(BlacklistActivity.class, intent).setup().get();
        waitUntil(() -> list.adapter.getCount() == rows);
        return list;
    }

    @Test
    public void spamScreenHasItsTitleAndTwoTabs() {
        NewSpam spam = Robolectric.buildActivity(NewSpam.class).setup().get();
        assertEquals(app.getString(R.string.spam_amp_engelleme), spam.getSupportActionBar().getTitle().toString());
        TabLayout tabs = spam.findViewById(R.id.tab_layout_id);
        assertEquals(2, tabs.getTabCount());
        assertEquals(app.getString(R.string.spamdedektoru), tabs.getTabAt(0).getText().toString());
        assertEquals(app.getString(R.string.numara_engelle), tabs.getTabAt(1).getText().toString());
    }

    @Test
    public void callerIdSwitchIsStoredAndTheButtonOpensTheList() {
        NewSpam spam = Robolectric.buildActivity(NewSpam.class).setup().get();
        ShadowLooper.idleMainLooper();
        View page = spam.getSupportFragmentManager().getFragments().get(0).getView();
        CompoundButton callerId = page.findViewById(R.id.callerid_switch);
        callerId.performClick();
        assertEquals("yes", PreferenceManager.getDefaultSharedPreferences(app).getString("checked", null));
        callerId.performClick();
        assertEquals("no", PreferenceManager.getDefaultSharedPreferences(app).getString("checked", null));
        callerId.performClick();
        // The other tab, made when the screen opened, shows the switch as stored.
        ((ViewPager) spam.findViewById(R.id.viewpager_id)).setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        View other = spam.getSupportFragmentManager().getFragments().get(1).getView();
        assertTrue(((CompoundButton) other.findViewById(R.id.callerid_switch)).isChecked());
        page.findViewById(R.id.blacklist_button).performClick();
        assertEquals(BlacklistActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** The list, noting the thread that each of its loaders is made on. */
    public static class LoaderThreads extends BlacklistActivity {
        final List<Thread> threads = new ArrayList<>();

        @Override
        public Loader<Set<BlockedNumber>> onCreateLoader(int id, Bundle args) {
            threads.add(Thread.currentThread());
            return super.onCreateLoader(id, args);
        }
    }

    @Test
    public void listShowsItsRowsAndDeletesTheCheckedOnes() throws Exception {
        insert("5551112233", "Anket", 0);
        insert("5552223344", "Kargo", 0);
        LoaderThreads list = Robolectric.buildActivity(LoaderThreads.class).setup().get();
        waitUntil(() -> list.adapter.getCount() == 2);
        assertEquals(View.GONE, list.noResultLayout.getVisibility());
        View row = list.adapter.getView(0, null, list.numbersList);
        assertEquals("Anket", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("5551112233", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());

        list.numbersList.setItemChecked(0, true);
        list.deleteSelectedNumbers();
        waitUntil(() -> list.adapter.getCount() == 1);
        assertEquals("5552223344|Kargo|0;", rows());
        // The list is reloaded from the main thread, as loaders are made at the start.
        assertEquals(Collections.nCopies(2, Looper.getMainLooper().getThread()), list.threads);
    }

    @Test
    public void emptyListShowsItsEmptyState() {
        BlacklistActivity list = Robolectric.buildActivity(BlacklistActivity.class).setup().get();
        assertEquals(View.VISIBLE, list.noResultLayout.getVisibility());
    }

    @Test
    public void menuTogglesAreStoredAndShown() {
        BlacklistActivity list = Robolectric.buildActivity(BlacklistActivity.class).setup().get();
        MenuBuilder menu = new MenuBuilder(list);
        list.onCreateOptionsMenu(menu);
        list.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.block_hidden_numbers).isChecked());
        assertTrue(menu.findItem(R.id.notifications).isChecked());

        menu.performIdentifierAction(R.id.block_hidden_numbers, 0);
        menu.performIdentifierAction(R.id.notifications, 0);
        BlockerSettings settings = new BlockerSettings(app);
        assertTrue(settings.isBlockHiddenNumbers());
        assertFalse(settings.isShowNotifications());
        list.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.block_hidden_numbers).isChecked());
        assertFalse(menu.findItem(R.id.notifications).isChecked());
    }

    @Test
    public void addedNumberIsSavedAndListed() throws Exception {
        EditNumberActivity editor = Robolectric.buildActivity(EditNumberActivity.class).setup().get();
        EditText number = editor.findViewById(R.id.edt_number);
        editor.findViewById(R.id.save).performClick();
        assertEquals(app.getString(R.string.numaragirin), number.getError().toString());
        assertEquals("", rows());

        number.setText("5554443322");
        ((EditText) editor.findViewById(R.id.edt_name)).setText("Sigorta");
        editor.findViewById(R.id.save).performClick();
        assertEquals("5554443322|Sigorta|0;", rows());
        assertTrue(editor.isFinishing());
        BlacklistActivity list = loadedList(shadowOf(app).getNextStartedActivity(), 1);
        assertEquals("Sigorta", list.adapter.getItem(0).name);

        // The same number added again updates its row.
        editor = Robolectric.buildActivity(EditNumberActivity.class).setup().get();
        ((EditText) editor.findViewById(R.id.edt_number)).setText("5554443322");
        ((EditText) editor.findViewById(R.id.edt_name)).setText("Sigorta Hattı");
        editor.findViewById(R.id.save).performClick();
        assertEquals("5554443322|Sigorta Hattı|0;", rows());
        list = loadedList(shadowOf(app).getNextStartedActivity(), 1);
        assertEquals("Sigorta Hattı", list.adapter.getItem(0).name);
    }

    @Test
    public void tappedRowIsEditedInPlace() throws Exception {
        insert("5551112233", "Anket", 1);
        BlacklistActivity list = loadedList(null, 1);
        list.numbersList.performItemClick(null, 0, 0);
        Intent edit = shadowOf(app).getNextStartedActivity();
        EditNumberActivity editor = Robolectric.buildActivity(EditNumberActivity.class, edit).setup().get();
        EditText name = editor.findViewById(R.id.edt_name);
        assertEquals("Anket", name.getText().toString());
        name.setText("Anket Şirketi");
        editor.findViewById(R.id.save).performClick();
        assertEquals("5551112233|Anket Şirketi|0;", rows());
    }
}
