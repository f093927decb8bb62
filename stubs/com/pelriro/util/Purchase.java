package com.pelriro.util;

/**
 * Billing stand-in: an owned product. The empty Inventory and failed purchases hand out none.
 */
public class Purchase {
}
