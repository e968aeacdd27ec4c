/*
 * Replacement for the AzAuth library (com.azuriom:azauth), which the package registry does not
 * serve. Only what the launcher calls is here.
 */
package com.azuriom.azauth.exception;

/**
 * The site refused the login; the message is the site's own.
 */
public class AuthException extends Exception {

    public AuthException(String message) {
        super(message);
    }
}
