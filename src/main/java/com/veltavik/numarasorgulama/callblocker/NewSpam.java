/*
 * Sets up a screen with a toolbar titled from spam_amp_engelleme in black text, and a ViewPager of
 * two tabs linked to a TabLayout. Both tabs hold separate SpamDetectorFragment instances, added
 * under the spamdedektoru and numara_engelle titles. After setupWithViewPager the tab strip
 * follows the pager.
 */
package com.veltavik.numarasorgulama.callblocker;

import android.graphics.Color;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.veltavik.numarasorgulama.R;
import com.veltavik.numarasorgulama.TabPagerAdapter;
import com.veltavik.numarasorgulama.app.App;

public class NewSpam extends AppCompatActivity {

	private TabLayout tabLayout;
	private ViewPager viewPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_spam);
		
		Toolbar toolbar = findViewById(R.id.akun_toolbar);
		this.setSupportActionBar(toolbar);
		this.getSupportActionBar().setTitle(R.string.spam_amp_engelleme);
		toolbar.setTitleTextColor(Color.BLACK);

		/**
		*設定Viewpager of Tab
		*/

		TabPagerAdapter tabPagerAdapter = new TabPagerAdapter(this.getSupportFragmentManager());


		// Each tab gets its own instance of the same fragment class; only the title passed to
		// addFragment differs.
		SpamDetectorFragment tab1 = new SpamDetectorFragment();
		tabPagerAdapter.addFragment(tab1, App.getContext().getString(R.string.spamdedektoru));
		SpamDetectorFragment tab2 = new SpamDetectorFragment();
		tabPagerAdapter.addFragment(tab2, App.getContext().getString(R.string.numara_engelle));


		this.tabLayout = findViewById(R.id.tab_layout_id);
		this.viewPager = findViewById(R.id.viewpager_id);
		this.viewPager.setAdapter(tabPagerAdapter);
		this.tabLayout.setupWithViewPager(this.viewPager);
	}


}
