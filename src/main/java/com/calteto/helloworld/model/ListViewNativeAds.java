/*
 * Wraps a native ad slot as a list element; adView stays null until init inflates the row and
 * stores it.
 */
package com.calteto.helloworld.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.calteto.helloworld.R;

public class ListViewNativeAds extends ListViewBaseItem {

    public View adView;

    public View init(ViewGroup parent, Context context) {
        // Inflate the native ad layout
        LayoutInflater inflater = LayoutInflater.from(context);
        // Passing false returns the row without adding it to parent, leaving the list to place it.
        View adView = inflater.inflate(R.layout.list_item_native_ads, parent, false);

        FrameLayout adFrameLayout = adView.findViewById(R.id.native_ad_layout);

        this.adView = adView;

        return adView;
    }
}
