package com.example.mpinwentaryzacja;

import android.os.Bundle;
import android.preference.PreferenceActivity;

// The settings screen: keeps its preferences in the default SharedPreferences,
// which MainActivity reads.
public class UstawieniaSterownikaActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.ustawienia);
	}
}
