package com.velvitia.wellappmessenger;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.andraskindler.quickscroll.Scrollable;
import com.velvitia.wellappmessenger.authsync.Contact;
import com.velvitia.wellappmessenger.classes.GlobalCache;
import com.velvitia.wellappmessenger.customviews.CustomViewContactItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Feeds contact rows to a list, with text search and fast-scroll letters. The full list sits in
 * original and the list now shown in values. ContactsFilter builds a new shown list from original
 * and swaps it in together with the search text, after which getView marks where the text appears
 * in each name. Scroll indicators come from the shown list, so they follow the current filter.
 */
public class ContactsAdapter extends BaseAdapter implements Filterable, Scrollable {

    /**
     * The list currently displayed; getCount, getItem and the scroll indicator all read it, and
     * publishResults replaces it.
     */
    private List<Contact> values;
    /**
     * The unfiltered list that every search starts from; the constructor points it at the same
     * List object as values.
     */
    private List<Contact> original;
    private LayoutInflater layoutInflater;
    /**
     * Last published constraint; getView uses it to highlight names, and an empty value turns
     * highlighting off.
     */
    private CharSequence searchText = "";
    private ContactsFilter contactsFilter;
    private Context context;


    @Override
    public String getIndicatorForPosition(int childposition, int groupposition) {
        // The fast-scroll letter is the first character of the shown contact's display name, so an
        // empty name throws StringIndexOutOfBoundsException here.
        return Character.toString(values.get(childposition).getDisplayName().charAt(0));
    }

    @Override
    public int getScrollPosition(int childposition, int groupposition) {
        return childposition;
    }

    public ContactsAdapter(Context context, List<Contact> values) {
        Log.i("ContactsAdapter", "new ContactsAdapter");
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.values = values;
        this.original = values;
        this.context = context;
        GlobalCache.Init();
    }

    public int getCount() {
        return values.size();
    }

    public Object getItem(int position) {
        return values.get(position);
    }

    public long getItemId(int position) {
        // Ids are positions in the current shown list, so they change whenever a filter is
        // published.
        return position;
    }


    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        Contact contact = (Contact) getItem(position);

        // Recycled rows reuse the ViewHolder stored in their tag, so the row layout is inflated
        // only once per row view.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.contacts_item, parent, false);
            holder = new ViewHolder((CustomViewContactItem) convertView.findViewById(R.id.list_contact_item));
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Log.i("ContactsAdapter", "contact=" + contact.getInternationalPhone() + " " + contact.getDisplayName());

        holder.contactItem.setContactInfo((Contact) getItem(position), position);

        // The search text and name are lower-cased before the search: with "AN" and "Joanna",
        // indexStrName is 2 and the row highlights from there. A contact matched only by phone
        // gets -1 and no highlight.
        if (!TextUtils.isEmpty(searchText)) {
            int indexStrName = contact.getDisplayName().toLowerCase(Locale.getDefault()).indexOf(searchText.toString().toLowerCase(Locale.getDefault()));
            Log.i("wellApp getView", "searchText=" + searchText + " indexStrName=" + indexStrName);
            if (indexStrName >= 0) {
                holder.contactItem.setLightsForFilterName(indexStrName, searchText);
            }
        }
        return convertView;
    }

    public Filter getFilter() {
        // Created lazily and reused, so repeated getFilter calls share one filter.
        if (contactsFilter == null) {
            contactsFilter = new ContactsFilter();
        }
        return contactsFilter;
    }

    private class ContactsFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            List<Contact> filteredItems = new ArrayList<Contact>();
            FilterResults filterResults = new FilterResults();

            // An empty or null constraint restores the whole original list.
            if (constraint == null || constraint.length() == 0) {
                filterResults.values = original;
                filterResults.count = original.size();
            } else {
                for (final Contact item : original) {
                    // The name match ignores case, but the phone match uses the constraint exactly
                    // as typed against the trimmed global phone: "an" matches "Anna", and "555"
                    // matches any phone containing 555.
                    if (item.getDisplayName().toLowerCase(Locale.getDefault()).contains(constraint.toString().toLowerCase(Locale.getDefault()))
                            || item.getGlobalPhone().trim().contains(constraint.toString())) {
                        filteredItems.add(item);
                    }
                }
                filterResults.values = filteredItems;
                filterResults.count = filteredItems.size();
            }

            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            Log.i("wellApp ContactsFilter", "publishResults results.count=" + results.count);

            // Runs on the UI thread. The shown list and highlight text are swapped for every list
            // result, so a search that matches nothing shows an empty list.
            if (results.values instanceof List) {

                searchText = constraint;
                values = (List<Contact>) results.values;
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Caches the contact item view of a row so getView skips findViewById on recycled rows.
     */
    public final static class ViewHolder {
        CustomViewContactItem contactItem;

        public ViewHolder(CustomViewContactItem contactItem) {
            this.contactItem = contactItem;
        }
    }
}
