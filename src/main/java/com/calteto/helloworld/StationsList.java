/*
 * Holds a station's name, id, URL, genre and audio format as nullable Integer and String fields,
 * plus a list of ListViewItem starting empty. The getter returns that list itself, so changes made
 * by callers change this object.
 */
package com.calteto.helloworld;

import com.calteto.helloworld.model.ListViewItem;

import java.util.ArrayList;
import java.util.List;

public class StationsList {

    public String name;
    public Integer id;
    public String url;
    public Integer genre;
    public Integer sampleRate;
    public Integer channels;

    List<ListViewItem> stationsList = new ArrayList<>();

    public List<ListViewItem> getStationsList() {
        return stationsList;
    }

}
