/*
 * Holds one radio station entry for a list view. The no-argument constructor leaves every field
 * null, while both filled constructors set all ten public fields and differ only in whether
 * applicationUrl is passed or set to null.
 */
package com.calteto.helloworld.model;

/**
 * Struct representing a radio station in a list view.
 *
 */
public class ListViewItem extends ListViewBaseItem{
    /**
     * Every field stays null here, so readers must null-check before unboxing any Integer field.
     */
    public ListViewItem(){}

    public ListViewItem(int id, Integer genre, String name, String url, int sampleRate, Integer channels, int isStreamTitle, String country, int isOffline) {
        this.id = id;
        this.genre = genre;
        this.name = name;
        this.url = url;
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.applicationUrl = null;
        this.isStreamTitle = isStreamTitle;
        this.country = country;
        this.isOffline = isOffline;
    }

    public ListViewItem(
            int id, Integer genre, String name, String url, int sampleRate, Integer channels, String applicationUrl,
            int isStreamTitle, String country, int isOffline) {
        this.id = id;
        this.genre = genre;
        this.name = name;
        this.url = url;
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.applicationUrl = applicationUrl;
        this.isStreamTitle = isStreamTitle;
        this.country = country;
        this.isOffline = isOffline;
    }

    /**
     * Of the Integer fields, id, sampleRate, isStreamTitle and isOffline take int parameters in
     * both filled constructors and are autoboxed, so only genre and channels can be null after
     * those constructors.
     */
    public Integer id;
    public Integer genre;
    public String name;
    public String url;
    public Integer sampleRate;
    public Integer channels;
    public String applicationUrl;

    public Integer isStreamTitle;
    public String country;
    public Integer isOffline;
}
