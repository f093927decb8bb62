/*
 * Holds constants only: the sender and PDFBroadcastReceiver must use the same action and extra
 * key, or the messages never arrive.
 */
package com.pelriro;

/**
 * The local broadcast that tells the grid about downloaded magazines: ACTION, with the text in
 * the extra MESSAGE (for example "magazine_download" followed by the file name).
 */
public final class MyIntentService {
    public static final String ACTION = "com.pelriro.MyIntentService.DOWNLOADED";
    public static final String MESSAGE = "message";
}
