/*
 * Checked exception that carries only a message, with no cause.
 */
package com.adventnet.servicedesk;

public class ServiceDeskException extends Exception {

    public ServiceDeskException(String message) {
        super(message);
    }
}
