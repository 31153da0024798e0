package com.veltavik.numarasorgulama.callblocker;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.fragment.app.Fragment;

import com.veltavik.numarasorgulama.R;

/**
 * The caller-ID switch, kept as "yes"/"no" under the default SharedPreferences key "checked" that
 * PhoneStateListener reads, and the way to the blacklist.
 */
public class SpamDetectorFragment extends Fragment {

    private CompoundButton callerIdSwitch;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_spam_detector, container, false);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
        callerIdSwitch = view.findViewById(R.id.callerid_switch);
        callerIdSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                prefs.edit().putString("checked", checked ? "yes" : "no").apply();
            }
        });
        view.findViewById(R.id.blacklist_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), BlacklistActivity.class));
            }
        });
        return view;
    }

    /** Both tabs are made at once, so the switch shows the stored value each time its tab becomes current. */
    @Override
    public void onResume() {
        super.onResume();
        callerIdSwitch.setChecked("yes".equals(PreferenceManager.getDefaultSharedPreferences(requireContext()).getString("checked", "no")));
    }
}
