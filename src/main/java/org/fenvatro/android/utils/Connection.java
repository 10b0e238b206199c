package org.fenvatro.android.utils;

/**
 * Placeholder for a network connection; the login screen only creates one, and all requests go
 * through FenvatroRequest.
 */
public class Connection {
}
