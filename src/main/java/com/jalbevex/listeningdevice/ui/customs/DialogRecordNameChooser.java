/*
 * Asks the user for a recording name in a dialog with a default that no existing record title
 * uses. The constructor reads the current record list once to work out that default, and create
 * shows the dialog and reports the result through NameChooserCallback.
 */
package com.jalbevex.listeningdevice.ui.customs;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.jalbevex.listeningdevice.R;
import com.jalbevex.listeningdevice.models.audio.MicRecord;
import com.jalbevex.listeningdevice.models.ndk.MediaManager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DialogRecordNameChooser
{
	private final Activity mContext;
	private String mNameDefault;
	private boolean mFlagCancel;

	public DialogRecordNameChooser(Activity context, boolean flagCancel)
	{
		mContext = context;
		mFlagCancel = flagCancel;

		// getValue can be null when the repository's LiveData has no value yet; that case is
		// treated as no records, so the default ends in _1.
		List<MicRecord> micRecords = MediaManager.INSTANCE.getRecordsRepository().getAllRecords().getValue();
		Set<String> namesSet = new HashSet<>();
		if (micRecords != null)
			for (MicRecord record : micRecords)
				namesSet.add(record.getTitle());

		// pick the first "<hint>_N" not used by an existing record
		int num = 0;
		String titleTemp = mContext.getString(R.string.hint_record_name);
		// Example: titles "<hint>_1" and "<hint>_2" exist, so num goes 1, 2, 3 and the default
		// becomes "<hint>_3".
		do {
			mNameDefault = titleTemp + "_" + (++num);
		} while (namesSet.contains(mNameDefault));
	}

	public void create(NameChooserCallback callback)
	{
		View view = mContext.getLayoutInflater().inflate(R.layout.alert_dialog_record_name, null);
		final EditText editText = view.findViewById(R.id.edit_text);
		editText.setHint(mNameDefault);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
		alertDialogBuilder.setTitle(mContext.getString(R.string.alert_record_title));
		alertDialogBuilder.setView(view);
		alertDialogBuilder.setIcon(R.drawable.svg_common_ok);
		alertDialogBuilder.setPositiveButton(mContext.getString(R.string.ok), (dialog, which)
				-> {
			String name = editText.getText().toString();
			// Only empty input falls back to the default; text of spaces is passed on as typed.
			callback.onOk(name.length() == 0 ? mNameDefault : name);
		});
		// The label depends on mFlagCancel, but both labels lead to the same onCancel call.
		alertDialogBuilder.setNegativeButton(mFlagCancel ? mContext.getString(R.string.cancel) : mContext.getString(R.string.delete), (dialog, which)
				-> {
			callback.onCancel();
			dialog.cancel();
		});
		alertDialogBuilder.show();
	}

	public interface NameChooserCallback
	{
		void onOk(String name);

		void onCancel();
	}
}
