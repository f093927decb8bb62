/*
 * Every progress message reaches the listener as one plain string, and the listener must match
 * that string itself.
 */
package com.pelriro;

/**
 * Receives the app's progress messages: "catalog_download", "progreso" and
 * "magazine_download" followed by the magazine's file name.
 */
public interface CoversListener {
    void callback(String msg);
}
