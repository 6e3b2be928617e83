// Stand-in for the RootShell library's exception thrown when su access is refused.
package com.stericson.RootShell.exceptions;

public class RootDeniedException extends Exception {

    public RootDeniedException(String message) {
        super(message);
    }
}
