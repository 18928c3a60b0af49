package com.calteto.helloworld;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The station database: genres by id, stations by id and the station ids of each genre. It is
 * serialized into the signed stations file by StationsFileManager. Like Station, it has no
 * explicit `serialVersionUID`, so field changes break older serialized copies.
 */
class SaveData implements Serializable {
    public Map<Integer, Genres1> genres = new HashMap<Integer, Genres1>();
    public Map<Integer, Station> stations = new HashMap<Integer, Station>();
    public StationsAtGenres stationsAtGenres = new StationsAtGenres();
}
