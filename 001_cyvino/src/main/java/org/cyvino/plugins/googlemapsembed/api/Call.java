/*
 * Contract with two boolean checks, isPDF and isWord, each left to implementations.
 */
package org.cyvino.plugins.googlemapsembed.api;

public interface Call {
    public boolean isPDF();
    public boolean isWord();
}
