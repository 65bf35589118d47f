// Stand-in for Couchbase Lite 1.x's ManagerOptions: only the members this app calls (none but the
// type itself, through Manager.DEFAULT_OPTIONS).
package com.couchbase.lite;

/**
 * Settings of a Manager; the app only ever passes the defaults.
 */
public class ManagerOptions {
}
