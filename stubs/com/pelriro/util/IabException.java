package com.pelriro.util;

/**
 * Billing stand-in: a failed billing query. The stand-in's queries never fail.
 */
public class IabException extends Exception {
}
