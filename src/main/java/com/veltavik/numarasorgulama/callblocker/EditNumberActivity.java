/*
 * One screen serves both adding and editing: when the "number" extra is present, it selects the
 * row to load now and to overwrite on save. Saving writes a row of type 0, tells the
 * BlockListManager listeners that the table changed, and returns to BlacklistActivity. The number
 * field is required; the name may be empty.
 */
package com.veltavik.numarasorgulama.callblocker;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.veltavik.numarasorgulama.R;
import com.veltavik.numarasorgulama.callblocker.db.NumbersDbHelper;

/**
 * Adds a number to the "numbers" table, or with the "number" extra edits that row. Saving brings
 * back the list.
 */
public class EditNumberActivity extends AppCompatActivity {

    private EditText numberInput;
    private EditText nameInput;
    private String editedNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_number);
        numberInput = findViewById(R.id.edt_number);
        nameInput = findViewById(R.id.edt_name);
        // Null means add mode. In edit mode this value stays the key of the edited row even after
        // the user changes the number field.
        editedNumber = getIntent().getStringExtra("number");
        setTitle(editedNumber == null ? R.string.numara_ekle : R.string.numarayi_duzenle);
        if (editedNumber != null) {
            NumbersDbHelper helper = new NumbersDbHelper(this);
            // The helper is closed in finally, so the database is released even if the query
            // throws.
            try {
                Cursor cursor = helper.getReadableDatabase().query("numbers", new String[]{"number", "name"},
                        "number=?", new String[]{editedNumber}, null, null, null);
                // If no row matches, for example because it was deleted in the meantime, the
                // fields stay empty and saving inserts a new row.
                if (cursor.moveToFirst()) {
                    numberInput.setText(cursor.getString(0));
                    nameInput.setText(cursor.getString(1));
                }
                cursor.close();
            } finally {
                helper.close();
            }
        }
        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    private void save() {
        String number = numberInput.getText().toString().trim();
        if (TextUtils.isEmpty(number)) {
            numberInput.setError(getString(R.string.numaragirin));
            return;
        }
        ContentValues values = new ContentValues();
        values.put("number", number);
        values.put("name", nameInput.getText().toString().trim());
        // Type 0 marks a number whose calls are ended, and saving resets an edited row to this
        // type as well.
        values.put("type", 0);
        NumbersDbHelper helper = new NumbersDbHelper(this);
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            // A number already listed keeps its one row, whether edited or added again.
            if (db.update("numbers", values, "number=?", new String[]{editedNumber == null ? number : editedNumber}) == 0) {
                // Zero updated rows means nothing matched. For example, adding 555 when 555 is not
                // listed inserts it, while editing the 111 row to 555 rewrites that row in place.
                db.insert("numbers", null, values);
            }
        } finally {
            helper.close();
        }
        // The listeners run after the write has finished and the helper is closed, so a listener
        // that reads the table sees the new row.
        BlockListManager.notifyChanged();
        // CLEAR_TOP recreates a list already open below, so its empty state is counted again.
        Intent list = new Intent(this, BlacklistActivity.class);
        list.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(list);
        // finish removes the form, so Back on the list does not reopen it.
        finish();
    }
}
