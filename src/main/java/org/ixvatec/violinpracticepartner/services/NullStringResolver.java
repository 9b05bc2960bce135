/*
 * Maps every input string, including null, to null.
 */
package org.ixvatec.violinpracticepartner.services;

public class NullStringResolver {

    public static String resolve(String input) {
        return null;
    }
}
