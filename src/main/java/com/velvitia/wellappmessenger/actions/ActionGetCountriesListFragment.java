/*
 * List-fragment form of the country picker: tapping a row reads the name and code shown in it,
 * returns them to the host activity as an OK result and finishes it, and filter forwards a typed
 * prefix to the adapter's filter when countriesAdapter is set.
 */
package com.velvitia.wellappmessenger.actions;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import com.velvitia.wellappmessenger.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ActionGetCountriesListFragment extends ListFragment {
    ActionGetCountriesAdapter countriesAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the fragment instance across configuration changes.
        setRetainInstance(true);
        // Arrays.asList gives a fixed-size list backed by the resource array, which
        // Collections.reverse reorders in place.
        List<String> countries = Arrays.asList(getResources().getStringArray(R.array.countries_data));
        Collections.reverse(countries);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        Intent myIntent = new Intent();
        myIntent.putExtra(Actions.COUNTRY_NAME, ((TextView) v.findViewById(R.id.action_getcountries_country_name)).getText().toString());
        myIntent.putExtra(Actions.COUNTRY_CODE, ((TextView) v.findViewById(R.id.action_getcountries_country_code)).getText().toString());
        getActivity().setResult(Activity.RESULT_OK, myIntent);
        getActivity().finish();
    }

    /**
     * Does nothing while countriesAdapter is null; rows change once the adapter publishes its
     * results.
     */
    public void filter(String character) {
        if (countriesAdapter != null && countriesAdapter instanceof Filterable) {
            countriesAdapter.getFilter().filter(character);
        }
    }

}
