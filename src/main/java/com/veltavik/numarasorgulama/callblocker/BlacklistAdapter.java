/*
 * Binds BlockedNumber items to the platform's two-line activated row, showing the name above and
 * the number below. The activated row style lets a ListView in multiple-choice mode highlight the
 * rows that are checked.
 */
package com.veltavik.numarasorgulama.callblocker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.veltavik.numarasorgulama.callblocker.db.BlockedNumber;

/** Rows of name and number; a row checked in the multi-select mode shows as activated. */
public class BlacklistAdapter extends ArrayAdapter<BlockedNumber> {

    public BlacklistAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_activated_2);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row skips only the inflation; both texts are set again on every call, so no
        // value is left over from the item the row showed before.
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_activated_2, parent, false);
        BlockedNumber item = getItem(position);
        ((TextView) row.findViewById(android.R.id.text1)).setText(item.name);
        ((TextView) row.findViewById(android.R.id.text2)).setText(item.number);
        return row;
    }
}
