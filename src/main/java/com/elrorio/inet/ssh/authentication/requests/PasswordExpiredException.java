/*
 * Authentication exception that carries a non-null prompt string, checked in the constructor and
 * returned by getPromt.
 */
package com.elrorio.inet.ssh.authentication.requests;

import com.elrorio.inet.ssh.authentication.AuthenticationException;
import com.elrorio.util.Checks;

/**
 * Exception allowing to create exception with prompt.
 */
public class PasswordExpiredException
        extends AuthenticationException {
    private final String prompt;


    public PasswordExpiredException(String prompt) {
        Checks.notNull(prompt);
        this.prompt = prompt;
    }

    public String getPromt() {
        return prompt;
    }
}
