/*
 * Offers autocomplete suggestions from a fixed list of strings, matched as case-insensitive
 * substrings of the typed text. The filter builds a new list of matches, publishResults puts it in
 * filteredItems, and notifyDataSetChanged copies its size into count, which getCount reports.
 * Until a filter result is published, count is zero and no rows appear. Choosing a suggestion
 * trims the shared recent map at the key whose value matches it.
 */
package app.core;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import gmin.app.reservations.hr2g.free.R;

import java.util.ArrayList;

public class SuggestionAdapter extends ArrayAdapter<String> {

    /**
     * Only notifyDataSetChanged sets this, from filteredItems.size().
     */
    private int count;

    /**
     * The full source list; each filter pass matches against it.
     */
    private ArrayList<String> allItems;
    /**
     * Holds the current matches read by getItem; publishResults replaces it.
     */
    private ArrayList<String> filteredItems;

    CacheMap<Long, String> recentMap;
 
    public SuggestionAdapter(Context context, int textViewResourceId,
                         String[] countries, CacheMap<Long, String> _recentMap) {
        super(context, R.layout.cu_sugestion_list_item, countries);

        count = 0;
        this.recentMap = _recentMap;
        filteredItems = new ArrayList<String>();
        allItems = new ArrayList<String>();

        // Both lists start as copies of the array, so filtering never changes the array passed to
        // super.
        for (int i=0; i<countries.length; i++) {
            filteredItems.add(countries[i]);
            allItems.add(countries[i]);
        }
    }

    @Override
    public String getItem(int position) {
        // A position past the current matches yields an empty string instead of throwing.
        if (!filteredItems.isEmpty() && position < filteredItems.size()) {
            return (filteredItems.get(position));
        }
        return "";
    }

    @Override
    public int getCount () {

        return count;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {

            @Override
            public String convertResultToString(Object resultValue) {

                // Both sides are trimmed before comparing, and the loop stops at the first
                // matching key.
                for (Long key : recentMap.keySet()) {
                    if (recentMap.get(key).trim().equals(resultValue.toString().trim())) {
                        recentMap.trimTo(key);
                        break;
                    }
                }

                return (String) resultValue;
            }
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();

                // A null constraint leaves values null and count zero, so publishResults keeps the
                // previous filteredItems.
                if (constraint != null)
                {
                    ArrayList<String> __filteredItems = (ArrayList<String>)allItems.clone();
                    ArrayList<String> suggestions = new ArrayList<String>();

                    String matcher = constraint.toString().toLowerCase();

                    String matcherRE = !matcher.isEmpty() ? ".*" + matcher.toLowerCase() + ".*": ".*";
                    matcherRE = matcherRE.toLowerCase();

                    for (int i = 0; i < __filteredItems.size(); i++)
                    {
                        // Typing "an" matches both "Anna" and "Joanna".
                        if (allItems.get(i).toLowerCase().contains(constraint.toString().toLowerCase())) {
                            suggestions.add(__filteredItems.get(i));
                        }
                    }

                    filterResults.values = suggestions;
                    filterResults.count = suggestions.size();
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                if (results != null && results.values != null) {
                    filteredItems = (ArrayList<String>) results.values;
                }
                // If there are matches, notifyDataSetChanged sets count to the new size.
                if (results != null && results.count > 0)
                {
                    notifyDataSetChanged();
                }
                else
                {
                    // If nothing matched, count is reset to zero before observers are told the
                    // data is invalid.
                    if (filteredItems != null && filteredItems.size() == 0) {
                        //clear the adapter.
                        notifyDataSetChanged();
                    }
                    notifyDataSetInvalidated();
                }
            }
        };
    }
 
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
 
        String rowItem = getItem(position);
 
        // A recycled row is reused, and the layout is inflated only when none is given.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.cu_sugestion_list_item, parent, false);
        }
 
        TextView customerName = (TextView) convertView.findViewById(R.id.cu_name_tv);
 
        if (customerName != null) {
            customerName.setText(rowItem);
        }
 
        return convertView;
    }

    @Override
    public void notifyDataSetChanged() {
        // Keeps getCount in step with filteredItems before observers redraw.
        count = filteredItems.size();
        super.notifyDataSetChanged();
    }
}
