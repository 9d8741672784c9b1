/*
 * Builds the picker's views in code: country strings from a resource array feed an adapter, and a
 * single-line search field sits above a RecyclerView showing it. Each edit of the search text is
 * passed to the adapter's filter.
 */
package com.velvitia.wellappmessenger.actions;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.velvitia.wellappmessenger.R;

import java.util.Arrays;
import java.util.List;

/**
 * Country picker started by Actions.ACTION_GETCOUNTRIES. A tapped row is returned by the adapter
 * as Actions.COUNTRY_NAME and Actions.COUNTRY_CODE; the search field filters the list by name.
 */
public class ActionGetCountriesActivity extends AppCompatActivity {

    private ActionGetCountriesAdapter countriesAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arrays.asList gives a fixed-size list backed by the resource array, so adding or
        // removing items would throw.
        List<String> countries = Arrays.asList(getResources().getStringArray(R.array.countries_data));
        countriesAdapter = new ActionGetCountriesAdapter(countries);

        EditText search = new EditText(this);
        search.setHint("Search");
        search.setSingleLine(true);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every change, including clearing the field; Filter.filter does its
                // work off the main thread and publishes the result later.
                countriesAdapter.getFilter().filter(s);
            }
        });

        RecyclerView recyclerView = new RecyclerView(this);
        // LinearLayoutManager lays rows out vertically by default.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(countriesAdapter);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(search, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Height 0 with weight 1 gives the list all the space left under the search field.
        root.addView(recyclerView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
    }
}
