package com.calteto.helloworld.model;

/**
 * The base class for the different elements that may be shown in a list view
 *
 */
public class ListViewBaseItem {
}
