package com.calteto.helloworld;

import java.net.URL;

/**
 * ICY metadata of a stream. Only the constructor is used (MainActivity.startIcyStreamMetThread,
 * which nothing calls); it keeps the stream address.
 */
public class IcyStreamMeta {
	protected URL streamUrl;

	public IcyStreamMeta(URL streamUrl) {
		this.streamUrl = streamUrl;
	}
}
