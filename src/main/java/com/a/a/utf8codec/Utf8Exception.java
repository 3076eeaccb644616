/*
 * Checked IOException subtype that the UTF-8 decoder throws for malformed or truncated input; its
 * constructors only pass their arguments on to IOException.
 */
package com.a.a.utf8codec;

import java.io.IOException;

public class Utf8Exception extends IOException {

    public String detail;

    public Utf8Exception() {
    }

    public Utf8Exception(String s) {
        super(s);
    }

    public Utf8Exception(String message, Throwable cause) {
        super(message, cause);
    }

    public Utf8Exception(Throwable cause) {
        super(cause);
    }

}
