package ch.alredex.android.data.exceptions;

/**
 * Thrown in case the ApiGateway is in Maintenance Mode.
 *
 */
public class MaintenanceException extends Exception {

}
