/*
 * Holds a fixed, ordered list of nine genre display names built in the constructor; getGenres
 * returns that same mutable list, not a copy, so callers' edits change it.
 */
package com.calteto.helloworld;

import java.util.ArrayList;
import java.util.List;

public class Genres0 {

    public static final String TAG = "** Genres **";

    public List<String> genres;

    public Genres0() {
        genres = new ArrayList<String>();
        genres.add("Эфирные радиостанции");
        genres.add("Наша музыка");
        genres.add("Поп");
        genres.add("Рок");
        genres.add("Ретро, Диско");
        genres.add("Танцевальная");
        genres.add("Relax");
        genres.add("Классика");
        genres.add("Разговорное");
    }

    public List<String> getGenres() {
        return genres;
    }
}
