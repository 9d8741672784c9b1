/*
 * Backs the country picker's RecyclerView. Each entry string is split by Helpers.Parser into a
 * name and a dialling code and bound to its row through data binding, and a tap hands both back to
 * ActionGetCountriesActivity as an OK result. Filtering keeps two lists: original is only assigned
 * in the constructors, while values is swapped for the filtered list in publishResults and drives
 * both getItemCount and binding. The constructor that takes text starts a filter at once, and the
 * full list is shown until the results are published on the UI thread.
 */
package com.velvitia.wellappmessenger.actions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.velvitia.wellappmessenger.BR;
import com.velvitia.wellappmessenger.R;
import com.velvitia.wellappmessenger.classes.Countries;
import com.velvitia.wellappmessenger.classes.Helpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ActionGetCountriesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {
    private static final String TAG = ActionGetCountriesAdapter.class.getSimpleName();
    /**
     * Starts as the same list object as original and after a filter points at the filtered list,
     * so positions index into what is currently shown.
     */
    private List<String> values;
    /**
     * Source for every filter pass; an empty constraint restores it in full.
     */
    private List<String> original;
    private CountryFilter countryFilter;
    /**
     * Holds the holder bound most recently; each onBindViewHolder call overwrites it.
     */
    private RecyclerViewViewHolder viewHolder;

    public ActionGetCountriesAdapter(List<String> myDataset) {
        values = myDataset;
        original = myDataset;
    }

    public ActionGetCountriesAdapter(CharSequence characterText, List<String> myDataset) {
        values = myDataset;
        original = myDataset;
        getFilter().filter(characterText);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_getcountries_item, parent, false);
        return new RecyclerViewViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        viewHolder = (RecyclerViewViewHolder) holder;
        String item = values.get(position);
        // The name pattern is the same one CountryFilter matches against, so filtering compares
        // the name parsed here. The code gets a leading plus sign, so a digit result of 44 becomes
        // +44.
        Countries country = new Countries(Helpers.Parser.parseData(item, "(?:)[\\w &().`,-]+$"), "+" + Helpers.Parser.parseData(item, "[\\d]+"));
        viewHolder.getBinding().setVariable(BR.country, country);
        viewHolder.getBinding().executePendingBindings();
    }

    @Override
    public int getItemCount() {
        return values.size();
    }

    @Override
    public Filter getFilter() {
        // Created once and reused, so repeated filter calls go through one Filter instance.
        if (countryFilter == null) {
            countryFilter = new CountryFilter();
        }
        return countryFilter;
    }

    class RecyclerViewViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ViewDataBinding binding;

        public RecyclerViewViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            binding = DataBindingUtil.bind(itemView);
        }

        public ViewDataBinding getBinding() {
            return binding;
        }

        @Override
        public void onClick(View v) {
            Context context = v.getContext();
            // Only that activity receives the result; in any other host a tap does nothing. Both
            // values are read back from the row's TextViews, so they are the text as displayed.
            if (context instanceof ActionGetCountriesActivity) {
                Intent myIntent = new Intent();
                myIntent.putExtra(Actions.COUNTRY_NAME,
                        ((TextView) v.findViewById(R.id.action_getcountries_country_name))
                                .getText().toString());
                myIntent.putExtra(Actions.COUNTRY_CODE,
                        ((TextView) v.findViewById(R.id.action_getcountries_country_code))
                                .getText().toString());
                ((ActionGetCountriesActivity) context).setResult(Activity.RESULT_OK, myIntent);
                ((ActionGetCountriesActivity) context).finish();
            }
        }
    }

    private class CountryFilter extends Filter {

        /**
         * Filter runs this off the UI thread. It reads only original and builds a new list,
         * leaving the change to values to publishResults.
         */
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            List<String> filtered = new ArrayList<>();
            FilterResults filterResults = new FilterResults();
            // Null or empty text means no filter and returns original itself. Otherwise the test
            // is a case-insensitive prefix match on the parsed name in the default locale, so "ge"
            // keeps Germany and Georgia but not Nigeria.
            if (constraint != null && constraint.length() != 0) {
                for (String item : original) {
                    String country_name = Helpers.Parser.parseData(item, "(?:)[\\w &().`,-]+$");
                    if (country_name.toLowerCase(Locale.getDefault()).
                            startsWith(constraint.toString().toLowerCase(Locale.getDefault()))) {
                        filtered.add(item);
                    }
                }
                filterResults.values = filtered;
                filterResults.count = filtered.size();
            } else {
                filterResults.values = original;
                filterResults.count = original.size();
            }
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Only a non-empty list of strings replaces values, so a prefix that matches nothing
            // leaves the previously shown list in place.
            if (results.count > 0 && results.values instanceof List && ((List) results.values).get(0) instanceof String) {
                values = (List<String>) results.values;
                notifyDataSetChanged();
            }
        }
    }
}
