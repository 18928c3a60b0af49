package com.calteto.helloworld;

import java.net.URL;

/**
 * ICY metadata of a stream. Only the constructor is used (MainActivity.startIcyStreamMetThread,
 * which nothing calls).
 */
public class IcyStreamMeta {

	public IcyStreamMeta(URL streamUrl) {
	}
}
