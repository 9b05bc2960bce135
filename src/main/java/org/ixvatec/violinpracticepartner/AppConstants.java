/*
 * Declares one public app-wide constant, whose value is null.
 */
package org.ixvatec.violinpracticepartner;

public final class AppConstants {
    public static final String placeholder = null;
}
