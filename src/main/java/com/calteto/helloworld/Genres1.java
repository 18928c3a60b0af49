/*
 * Serializable record pairing a numeric genre id with its name.
 */
package com.calteto.helloworld;

import java.io.Serializable;

class Genres1 implements Serializable {

    public int id;

    public String name;
}
