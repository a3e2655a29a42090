package ch.alredex.android.data.exceptions;

/**
 * Thrown in general case to caller.
 *
 */
public class GeneralException extends Exception {

}
