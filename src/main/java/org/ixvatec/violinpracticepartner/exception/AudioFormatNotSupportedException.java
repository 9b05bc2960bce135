package org.ixvatec.violinpracticepartner.exception;

/**
 * Thrown when a piece's audio file has an extension the app does not play.
 */
public class AudioFormatNotSupportedException extends Exception {
}
