/*
 * Holds a station id together with the layout and view built for it; the constructor sets all
 * three public fields.
 */
package com.calteto.helloworld;

import android.view.View;
import android.widget.RelativeLayout;

public class StationViewKit {

    public StationViewKit(RelativeLayout _layout, View _view, int _stationId) {
        layout = _layout;
        view = _view;
        stationId = _stationId;
    }
    public RelativeLayout layout;
    public View view;
    public int stationId;
}
