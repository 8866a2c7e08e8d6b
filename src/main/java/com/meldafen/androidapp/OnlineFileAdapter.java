/*
 * Binds an array of OnlineFile entries to list rows, each row showing the entry's name and an icon
 * chosen by its type. The same array is handed to ArrayAdapter, which uses it for the item count,
 * and kept in mFiles, which getView indexes directly, so the two must stay the same array.
 */
package com.meldafen.androidapp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class OnlineFileAdapter extends ArrayAdapter<OnlineFile>{
    private Context mContext;
    private OnlineFile[] mFiles;

    public OnlineFileAdapter(Context context, OnlineFile[] files){
        super(context, R.layout.file_row, files);
        mContext = context;
        mFiles = files;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each call inflates a new row rather than reusing convertView, so a row never keeps text
        // or an icon set for another position.
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.file_row, null);

        // A null entry returns the row exactly as inflated, with no name or icon set.
        if (mFiles[position] != null ) {
            TextView name = (TextView) v.findViewById(R.id.file_list_name);
            name.setText(mFiles[position].getName());
            ImageView icon = (ImageView) v.findViewById(R.id.file_list_icon);

            switch (mFiles[position].getType()) {
                case OnlineFile.FILE:
                    icon.setImageResource(R.drawable.file);
                    break;
                case OnlineFile.PARENT:
                    icon.setImageResource(R.drawable.parent);
                    break;
                case OnlineFile.FOLDER:
                    icon.setImageResource(R.drawable.folder);
                    break;
                // Any other type leaves the icon as the layout defines it, while the name has
                // still been set.
                default:
                    break;
            }
        }

        return v;
    }
}
