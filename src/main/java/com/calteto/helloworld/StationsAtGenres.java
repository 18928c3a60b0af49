/*
 * Serializable map from an integer genre key to a list of integers, starting empty.
 */
package com.calteto.helloworld;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class StationsAtGenres implements Serializable {
    public Map<Integer, List<Integer>> genres = new HashMap<Integer, List<Integer>>();

}
