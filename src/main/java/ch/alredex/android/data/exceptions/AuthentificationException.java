package ch.alredex.android.data.exceptions;

/**
 * Thrown to caller in case of an authentication failure.
 *
 */
public class AuthentificationException extends Exception {

}
