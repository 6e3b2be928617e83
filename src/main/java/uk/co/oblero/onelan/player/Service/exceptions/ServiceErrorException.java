/*
 * Checked exception that carries only a message string, with no cause.
 */
package uk.co.oblero.onelan.player.Service.exceptions;

public class ServiceErrorException extends Exception {

    public ServiceErrorException(String message) {
        super(message);
    }
}
