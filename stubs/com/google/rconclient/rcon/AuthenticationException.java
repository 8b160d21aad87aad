package com.google.rconclient.rcon;

/** Replacement for rconclient's AuthenticationException (library not served): the server refused the password. */
public class AuthenticationException extends Exception {
    public AuthenticationException(String message) { super(message); }
}
