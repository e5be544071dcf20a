package com.fenrotix.app.lazymoney.loader;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

/**
 * The countries with their calling codes. A tap returns RESULT_OK with the calling code ("44") and
 * the country id ("GB").
 */
public class CountryListActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);

        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        TreeMap<String, String> countriesByName = new TreeMap<>();
        for (String countryId : util.getSupportedRegions()) {
            countriesByName.put(String.format("%s (+%d)", new Locale("", countryId).getDisplayCountry(), util.getCountryCodeForRegion(countryId)), countryId);
        }
        final List<String> countryIds = new ArrayList<>(countriesByName.values());

        ListView list = findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>(countriesByName.keySet())));
        list.setOnItemClickListener((parent, view, position, id) -> {
            String countryId = countryIds.get(position);
            Intent result = new Intent();
            result.putExtra("COUNTRY_DATA_COUNTRY_CODE_EXTRA", String.valueOf(util.getCountryCodeForRegion(countryId)));
            result.putExtra("COUNTRY_DATA_COUNTRY_ID_EXTRA", countryId);
            setResult(RESULT_OK, result);
            finish();
        });
    }
}
