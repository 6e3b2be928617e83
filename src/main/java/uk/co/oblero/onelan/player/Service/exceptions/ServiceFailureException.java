/*
 * Checked exception that carries only a message string, with no cause.
 */
package uk.co.oblero.onelan.player.Service.exceptions;

public class ServiceFailureException extends Exception {

    public ServiceFailureException(String message) {
        super(message);
    }
}
