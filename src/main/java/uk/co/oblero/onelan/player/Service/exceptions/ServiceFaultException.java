/*
 * Checked exception that carries only a message string, with no cause.
 */
package uk.co.oblero.onelan.player.Service.exceptions;

public class ServiceFaultException extends Exception {

    public ServiceFaultException(String message) {
        super(message);
    }
}
