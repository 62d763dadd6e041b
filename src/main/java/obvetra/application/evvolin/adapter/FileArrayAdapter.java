/*
 * Turns a list of file chooser entries into list rows. getView reuses the recycled row or inflates
 * the layout given to the constructor, then sets an icon by entry kind, the name and the info
 * text. The list handed to ArrayAdapter is also kept in mItems, which getItem and getView index
 * directly.
 */
package obvetra.application.evvolin.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.data.FileInfo;
import obvetra.application.evvolin.ui.FileChooserActivity;

/**
 * Rows of the file chooser: an icon by entry type, the name and the info line.
 */
public class FileArrayAdapter extends ArrayAdapter<FileInfo> {

    private final int mResource;
    private final List<FileInfo> mItems;

    public FileArrayAdapter(Context context, int resource, List<FileInfo> objects) {
        super(context, resource, objects);
        mResource = resource;
        mItems = objects;
    }

    @Override
    public FileInfo getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            // Inflating against the parent without attaching gives the row the parent's layout
            // parameters, while the list view adds the row itself.
            v = LayoutInflater.from(getContext()).inflate(mResource, parent, false);
        }

        final FileInfo info = mItems.get(position);
        if (info != null) {
            ImageView icon = (ImageView) v.findViewById(R.id.iv);
            TextView name = (TextView) v.findViewById(R.id.tvName);
            TextView desc = (TextView) v.findViewById(R.id.tvDescription);

            // The tip check runs first, so a tip entry gets the attention icon even if it also
            // reports a folder; folders and the parent entry share the folder icon, and anything
            // else gets the document icon.
            if (FileChooserActivity.TYPE_TIP_MSG.equals(info.getType())) {
                icon.setImageResource(R.drawable.ic_attention);
            } else if (info.isFolder() || info.isParent()) {
                icon.setImageResource(R.drawable.file_folder);
            } else {
                icon.setImageResource(R.drawable.file_doc);
            }
            name.setText(info.getName());
            desc.setText(info.getInfo());
        }
        return v;
    }
}
