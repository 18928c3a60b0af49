package com.calteto.helloworld.model;

/**
 * Struct representing a header in a list view.
 *
 */
public class ListViewHeader extends ListViewBaseItem{

    /**
     * Header row mixed into the list with station items; fields stay public and mutable.
     */
    public ListViewHeader(int id, String name) {this.id = id; this.name = name;}

    public int id;
    public String name;
}
