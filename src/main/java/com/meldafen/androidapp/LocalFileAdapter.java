package com.meldafen.androidapp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

/**
 * An Adapter for local files, so that they can be displayed in the ListView.
 *
 */
public class LocalFileAdapter extends ArrayAdapter<File> {
	private Context mContext;
	private File[] mFiles;

	/**
	 * Expects the array from getDirectoryListing, where slot 0 is the parent folder or null.
	 */
	public LocalFileAdapter(Context context, File[] files) {
		super(context, R.layout.file_row, files);
		mContext = context;
		mFiles = files;
	}

	/**
	 * Generates a view for every file.
	 * A special view is generated for the ".." file.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) 
				mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View view = inflater.inflate(R.layout.file_row, null);
		//Elements in the first position are always ".."
		if(position == 0) {
			//If the folder is the root, we hide the ".." item
			if (mFiles[0] == null) {
				// A root folder has no parent. Its row is hidden but still occupies position 0, so
				// list positions keep matching array indexes.
				view.setVisibility(View.GONE);
			}
			else {
				TextView txt = (TextView) view.findViewById(R.id.file_list_name);
				txt.setText("..");
				ImageView img = (ImageView) view.findViewById(R.id.file_list_icon);
				img.setImageResource(R.drawable.parent);
			}
		}
		else if (mFiles[position] != null) {
			// Other positions map straight to array indexes. A null entry leaves the row's text
			// and icon unset.
			TextView txt = (TextView) view.findViewById(R.id.file_list_name);
			txt.setText(mFiles[position].getName());
			ImageView img = (ImageView) view.findViewById(R.id.file_list_icon);
			if (mFiles[position].isFile())
				img.setImageResource(R.drawable.file);
			else
				img.setImageResource(R.drawable.folder);
		}
		return view;
	}
}
