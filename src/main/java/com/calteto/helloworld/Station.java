/*
 * Serializable record of one station: naming, genre code, location, language, logo and content
 * checksums, integer status flags and an offline reason. Its streams are held in streamUrls, keyed
 * by an integer index and starting empty.
 */
package com.calteto.helloworld;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

class Station implements Serializable {
    public int id;
    public String name;
    public String nameAdjunct;
    public int genre;
    public String country;
    public String city;
    public String language;
    public String googlePlayId;
    public int logoCrc;
    public int crc;
    public int isStationDeleted;
    public int isStreamTitle;
    public String stationWebsiteURL;
    public int isOffline;
    public String offlineReason;


    // url index, stream
    Map<Integer, StreamUrls> streamUrls = new HashMap<>();

}
