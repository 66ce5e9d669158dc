// Stand-in for Fast Android Networking's request priority, which no registry serves: okhttp3 has
// no priorities, so the value is accepted and not used.
package com.androidnetworking.common;

/**
 * Request priorities the app names.
 */
public enum Priority {
    LOW,
    HIGH
}
