/*
 * Serializable settings for one stream: its URL, the Referer and User-Agent values, a title flag,
 * audio format numbers and a type string. mainStream is a boxed Boolean, so it can be null as well
 * as true or false.
 */
package com.calteto.helloworld;

import java.io.Serializable;

class StreamUrls implements Serializable {
    public String url;
    public String referer;
    public String userAgent;
    public boolean isStreamTitle;
    public int samplerate;
    public int channels;
    public int bitrate;
    public Boolean mainStream;

    public String streamType;
}
