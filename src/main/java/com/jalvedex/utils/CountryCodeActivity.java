package com.jalvedex.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.jalvedex.Papaya;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

/**
 * Lists the countries by name. The chosen one is returned as the "code" (ISO 3166) and "name"
 * extras, with the "action" extra it was started with.
 */
public class CountryCodeActivity extends Activity implements AdapterView.OnItemClickListener {
	private Locale[] countries;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(Papaya.getString("selectcountry"));
		String[] codes = Locale.getISOCountries();
		countries = new Locale[codes.length];
		for (int i = 0; i < codes.length; i++) {
			// An empty language makes each locale stand for the country alone, so
			// getDisplayCountry gives just the country name.
			countries[i] = new Locale("", codes[i]);
		}
		// Sorted by name in the device's language, so the order differs between languages.
		// Countries stays parallel to names, which lets a list position map straight back to its
		// locale.
		Arrays.sort(countries, new Comparator<Locale>() {
			public int compare(Locale a, Locale b) {
				return a.getDisplayCountry().compareToIgnoreCase(b.getDisplayCountry());
			}
		});
		String[] names = new String[countries.length];
		for (int i = 0; i < countries.length; i++) {
			names[i] = countries[i].getDisplayCountry();
		}
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		list.setOnItemClickListener(this);
		setContentView(list);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Locale country = countries[position];
		// The "action" extra is passed back unchanged, or null when the activity was started
		// without one.
		setResult(RESULT_OK, new Intent().putExtra("action", getIntent().getStringExtra("action"))
				.putExtra("code", country.getCountry()).putExtra("name", country.getDisplayCountry()));
		finish();
	}
}
