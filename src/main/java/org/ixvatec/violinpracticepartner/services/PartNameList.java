/*
 * Each call returns a new mutable list with "melody" before "accomp"; TrackPathResolver builds
 * file names in this order.
 */
package org.ixvatec.violinpracticepartner.services;

import org.ixvatec.violinpracticepartner.catalog.Piece;

import java.util.ArrayList;
import java.util.List;

/**
 * Fixed list of part names: melody and accompaniment.
 */
public class PartNameList {

    public static List<String> getPartNames(Piece piece) {
        List<String> list = new ArrayList<String>();
        list.add("melody");
        list.add("accomp");
        return list;
    }
}
