/*
 * The list adapter of ListPreferenceWithSummary's dialog: one row per entry, the entry's text
 * with its summary under it, and the row of the saved entry checked.
 */
package com.draravio.SoundWire;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

class SummaryListAdapter extends ArrayAdapter<CharSequence> {
    SummaryListAdapter(Context context, int selectedEntry, CharSequence[] entries, CharSequence[] summaries) {
        super(context, R.layout.summary_list_row, R.id.entry, entries);
        this.selectedEntry = selectedEntry;
        this.summaries = summaries;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        ((CheckedTextView) row.findViewById(R.id.entry)).setChecked(position == selectedEntry);
        ((TextView) row.findViewById(R.id.summary)).setText(summaries[position]);
        return row;
    }

    private final int selectedEntry;
    private final CharSequence[] summaries;
}
