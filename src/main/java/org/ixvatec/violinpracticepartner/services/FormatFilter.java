/*
 * A single yes-or-no check, by path, on whether a format is accepted.
 */
package org.ixvatec.violinpracticepartner.services;

public interface FormatFilter {
    public boolean isSupported(String path);
}
