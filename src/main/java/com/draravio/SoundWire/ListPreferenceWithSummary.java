/*
 * Shows a list preference whose dialog rows each carry a summary line as well as the entry text.
 * The constructor reads the summaries once from a custom styleable array. When the dialog is
 * built, the entries, the summaries and the index of the saved value go to SummaryListAdapter, and
 * this preference handles clicks on its rows.
 */
package com.draravio.SoundWire;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.preference.ListPreference;
import android.util.AttributeSet;

public
class ListPreferenceWithSummary extends ListPreference {	
	
	public ListPreferenceWithSummary(Context context) {
		this(context, null);
	}

	// ****************************** ListPreferenceWithSummary *****************************

	public
    ListPreferenceWithSummary (Context context, AttributeSet attrs)
	{
		super(context, attrs);

		TypedArray typedArray = context.obtainStyledAttributes(attrs, com.draravio.SoundWire.R.styleable.ListPreferenceWithSummary, 0, 0);

		// Index 0 is the first attribute of the ListPreferenceWithSummary styleable; if it is not
		// set, summaries is null and opening the dialog throws.
		summaries = typedArray.getTextArray(0);

		typedArray.recycle ();
	}

	// ****************************** onPrepareDialogBuilder ********************************

	@Override
	protected
    void onPrepareDialogBuilder (AlertDialog.Builder builder)
	{
		if (getEntries() == null || getEntryValues() == null || summaries == null)
			throw new IllegalStateException (
					"ListPreferenceWithSummary requires entries, summaries, and entryValues arrays.");

		// get saved value
		int selectedEntry = findIndexOfValue (getSharedPreferences ().getString(getKey(), "xxx"));

		builder.setAdapter (new SummaryListAdapter(getContext(),
				selectedEntry,
				getEntries(),
				summaries), this);

		SoundWire.showNativeAudioToast (getContext ());

		super.onPrepareDialogBuilder (builder);
	}

	// *********************************** Fields *******************************************

	private
    CharSequence[] summaries;
}
