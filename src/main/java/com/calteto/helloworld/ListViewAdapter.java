/*
 * Adapter that builds one row per ListViewItem for a station list. Each call inflates list_item
 * and writes the item's name, country and id into its labels. It loads the logo bitmap from
 * StationsFileManager using the id as text. The finished row then goes to
 * StaticUtils.changeClickableStationItemState, which sets its clickable state.
 */
package com.calteto.helloworld;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calteto.helloworld.model.ListViewItem;

import java.util.List;

public class ListViewAdapter extends ArrayAdapter<ListViewItem> {

    public static final String TAG = "** ListViewAdapter **";

    private MainActivity _activity;
    /**
     * Only the first constructor assigns this. With the list-taking constructor it stays null.
     */
    private ListViewAdapter _self;

    public ListViewAdapter(Context context, MainActivity activity, int resourceId) {
        super(context, resourceId);
        this._activity = activity;
        this._self = this;
    }

    public ListViewAdapter(Context context, MainActivity activity, int resourceId, List<ListViewItem> items) {
        super(context, resourceId, items);
        this._activity = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // A fresh row is inflated on every call and convertView is never reused. Inflating with a
        // null root means the layout's own root layout parameters are not applied.
        View v = inflater.inflate(R.layout.list_item, null);
        ListViewItem p = getItem(position);
        // A null item returns the inflated row with the layout's default contents.
        if (p != null) {
            TextView txtListItem = v.findViewById(R.id.lblListItem);
            TextView txtListItemId = v.findViewById(R.id.lblListItemId);
            ImageView imageView = v.findViewById(R.id.lblListItemImage);
            TextView txtListItemCountry = v.findViewById(R.id.lblListItemCountry);

            txtListItem.setText(p.name);
            txtListItemCountry.setText(p.country);
            txtListItem.setGravity(Gravity.CENTER_VERTICAL);

            // The id string is both the visible label and the key for the stored logo.
            txtListItemId.setText(p.id.toString());
            imageView.setImageBitmap(StationsFileManager.loadLogo(p.id.toString()));

            StaticUtils.changeClickableStationItemState(p, v);
        }
        return v;
    }

}
