package com.google.rconclient.rcon;

/** Replacement for rconclient's IncorrectRequestIdException (library not served): a reply carried another request's id. */
public class IncorrectRequestIdException extends Exception {
    public IncorrectRequestIdException(int requestId) { super("Incorrect request id: " + requestId); }
}
