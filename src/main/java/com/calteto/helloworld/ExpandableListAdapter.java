/*
 * Adapts a list of groups for an ExpandableListView. The group list mixes ListViewHeader entries,
 * whose children are looked up in a map by header id, with ListViewNativeAds entries, which fill a
 * group slot and draw their own ad view. updateData supplies the child map; while it is absent,
 * getChildrenCount returns 0. When promo1StationId > 0, group 0 uses the promo station layout
 * instead of a plain header. addNativeAdsToGroup keeps at most one ad among the groups by removing
 * the first ad found and inserting a new one at index 2.
 */
package com.calteto.helloworld;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calteto.helloworld.model.ListViewBaseItem;
import com.calteto.helloworld.model.ListViewHeader;
import com.calteto.helloworld.model.ListViewItem;
import com.calteto.helloworld.model.ListViewNativeAds;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExpandableListAdapter extends BaseExpandableListAdapter {
    private Context _context;

    public ExpandableListAdapter _self;

    private MainActivity _activity;

    // child items keyed by header id
    private HashMap<Integer, List<ListViewBaseItem>> _listDataChild;

    public static final String TAG = "** ExtListAdapter **";

    /**
     * The caller's list is stored without copying, so changes made here, such as inserting or
     * removing ads, are visible to the caller and the reverse.
     */
    public List<ListViewBaseItem> _listDataHeader;

    public ExpandableListAdapter(Context context, MainActivity activity, List<ListViewBaseItem> items) {
        this._context = context;
        _self = this;
        _activity = activity;
        this._listDataHeader = items;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) { return childPosition; }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // null is returned for ad groups and for headers that have no entry in the child map.
        Object o = _listDataHeader.get(groupPosition);

        if (o instanceof ListViewHeader) {
            ListViewHeader h = (ListViewHeader) o;
            List<ListViewBaseItem> chs = this._listDataChild.get(h.id);
            if (chs != null) {
                return chs.get(childPosition);
            }
        }

        return null;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        View childView = null;

        ListViewBaseItem children = (ListViewBaseItem) getChild(groupPosition, childPosition);

        if (children instanceof ListViewNativeAds) {
            ListViewNativeAds ch = (ListViewNativeAds) children;
            // The ad view is built once by init and then reused on later calls.
            childView = ch.adView == null ? ch.init(parent, _context) : ch.adView;
        } else {
            ListViewItem ch = (ListViewItem) children;

                LayoutInflater infalInflater = (LayoutInflater) this._context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // A new list_item view is inflated on every call, and it replaces the convertView
                // passed in.
                convertView = infalInflater.inflate(R.layout.list_item, null);

            childView = convertView;

            TextView txtListItem = convertView.findViewById(R.id.lblListItem);
            TextView txtListItemId = convertView.findViewById(R.id.lblListItemId);
            ImageView imageView = convertView.findViewById(R.id.lblListItemImage);
            TextView txtListItemCountry = convertView.findViewById(R.id.lblListItemCountry);

            txtListItemCountry.setText(ch.country);

            StaticUtils.changeClickableStationItemState(ch, convertView);

            txtListItem.setText(ch.name);

            // Offline stations (isOffline > 0) show their logo and name at 30% opacity; otherwise
            // both are reset to full opacity, because the view state is set on each bind.
            if (ch.isOffline > 0) {
                imageView.setAlpha(0.3f);
                txtListItem.setAlpha(0.3f);
            } else {
                imageView.setAlpha(1f);
                txtListItem.setAlpha(1f);
            }

            txtListItem.setGravity(Gravity.CENTER_VERTICAL);
            txtListItemId.setText(ch.id.toString());
            // The logo is loaded by the station id string through StationsFileManager.
            imageView.setImageBitmap(StationsFileManager.loadLogo(ch.id.toString()));
        }

        return childView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Any exception, such as an out-of-range position or a missing child map, leaves the count
        // at 0.
        int childrenCount = 0;
        try {
            Object o = _listDataHeader.get(groupPosition);
            if (o instanceof ListViewHeader) {
                ListViewHeader h = (ListViewHeader) o;
                List<ListViewBaseItem> chs = this._listDataChild.get(h.id);

                if (chs != null) {

                    childrenCount = chs.size();
                }
            }
        } catch (Exception ignore) {
        }
        return childrenCount;
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Headers return their id, and every other item returns -1.
        Object o = _listDataHeader.get(groupPosition);
        if (o instanceof ListViewHeader) {
            ListViewHeader h = (ListViewHeader) o;
            return h.id;
        } else {
            return -1;
        }
    }

    /**
     * If h is null, reading its name throws, and the text becomes, for example, "3
     * ,IndexOutOfBoundsException" for group 3.
     */
    public Object getGroupName(int groupPosition, ListViewHeader h) {
        String out;
        try {
            out = h.name;
        } catch (Exception e) {
            out = groupPosition + " ,IndexOutOfBoundsException";
        }

        return out;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View v, ViewGroup parent) {
        ListViewBaseItem o = _listDataHeader.get(groupPosition);
        View convertView = null;

        if (o instanceof ListViewNativeAds) {
            ListViewNativeAds ch = (ListViewNativeAds) o;
            convertView = ch.adView == null ? ch.init(parent, _context) : ch.adView;
        } else {

            ListViewHeader h = (ListViewHeader) o;
            String headerTitle = (String) getGroupName(groupPosition, h);

            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The promo layout is used only for group 0 and only while promo1StationId > 0; the
            // header title is not shown in that layout.
            convertView = infalInflater.inflate((RadioApplication.promo1StationId > 0 && groupPosition == 0) ? R.layout.list_group_promo_station : R.layout.list_group, null);

            if (RadioApplication.promo1StationId > 0 && groupPosition == 0) {

                Station playingStation = PlayerUtils.playerState.currentPlayingStation;
                Station station = _activity.getStation(RadioApplication.promo1StationId);

                ImageView imageView;
                TextView textView;
                // If the promo station or its views cannot be resolved, the exception is swallowed
                // and the row keeps its layout defaults.
                try {
                    imageView = convertView.findViewById(R.id.lblListPromoItemImage);
                    imageView.setImageBitmap(StationsFileManager.loadLogo("" + station.id));
                    textView = convertView.findViewById(R.id.lblListPromoItem);
                    textView.setText(station.name);
                } catch (Exception e) {
                }

                // The promo row is highlighted with listItemColor only while the promo station is
                // the one playing.
                if (playingStation.id == RadioApplication.promo1StationId) {
                    TextView countryNameTextView = convertView.findViewById(R.id.lblListItemCountry);
                    TextView songTitleTextView = convertView.findViewById(R.id.lblListItemIsSongTitle);

                    convertView.setBackgroundColor(RadioApplication.listItemColor);
                    countryNameTextView.setBackgroundColor(RadioApplication.listItemColor);
                    songTitleTextView.setTextColor(_activity.getResources().getColor(R.color.grayWhite));
                } else {
                    TextView countryNameTextView = convertView.findViewById(R.id.lblListItemCountry);
                    TextView songTitleTextView = convertView.findViewById(R.id.lblListItemIsSongTitle);

                    convertView.setBackgroundColor(_activity.getResources().getColor(R.color.transparent));
                    countryNameTextView.setBackgroundColor(RadioApplication.listItemCountryColor);
                    songTitleTextView.setTextColor(_activity.getResources().getColor(R.color.songTitleBlue));
                }
            } else {
                TextView lblListHeader = convertView
                        .findViewById(R.id.lblListHeader);
                lblListHeader.setTypeface(null, Typeface.BOLD);
                lblListHeader.setText(headerTitle);

                // The arrow icon is chosen from isExpanded each time the view is bound.
                if (isExpanded) {
                    lblListHeader.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_baseline_expand_less_24, 0, 0, 0);
                } else {
                    lblListHeader.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_baseline_expand_more_24, 0, 0, 0);
                }
                // A 3 dp gap is converted to pixels for the current screen density.
                lblListHeader.setCompoundDrawablePadding(StaticUtils.convertDp2Px(3));
            }
        }

        return convertView;
    }

    @Override
    public int getGroupCount() {
        return this._listDataHeader.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Checks only the first maxCount groups, so maxCount must not exceed the group count.
     */
    public boolean isExistNativeAdsInGroup(int maxCount) {

        if (_listDataHeader != null) {
            for (int i=0; i<maxCount; i++) {
                ListViewBaseItem o = _listDataHeader.get(i);
                if (o instanceof ListViewNativeAds) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Removes only the first ad found; the break stops the loop at once, which also avoids the
     * index shift that remove causes.
     */
    private void removeNativeAdsFromGroup() {

        if (_listDataHeader != null) {
            for (int i = 0; i < _listDataHeader.size(); i++) {
                ListViewBaseItem o = _listDataHeader.get(i);
                if (o instanceof ListViewNativeAds) {
                    _listDataHeader.remove(i);
                    break;
                }
            }
        }
    }

    public void addNativeAdsToGroup() {

        if (_listDataHeader != null) {

            removeNativeAdsFromGroup();

            // The list must hold at least 2 items after removal; with 5 headers, the ad becomes
            // the third group.
            Integer idx = 2;

            ListViewNativeAds nativeAds = new ListViewNativeAds();
            _listDataHeader.add(idx, nativeAds);

            notifyDataSetChanged();
        }
    }

    /**
     * Removes one ad from all child lists and then returns. HashMap iteration order is
     * unspecified, so which list is searched first is not fixed.
     */
    public void removeNativeAdsFromGroupItems() {
        if (_listDataChild != null) {
            for (Map.Entry<Integer, List<ListViewBaseItem>> entry : _listDataChild.entrySet()) {
                List<ListViewBaseItem> out = entry.getValue();
                if (out != null) {
                    for (int i = 0; i < out.size(); i++) {
                        ListViewBaseItem o = out.get(i);
                        if (o instanceof ListViewNativeAds) {
                            out.remove(i);
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Only the map reference is replaced; notifyDataSetChanged is not called here.
     */
    public void updateData(HashMap<Integer, List<ListViewBaseItem>> stations) {
        _listDataChild = stations;
    }
}
