// Stand-in for Firebase Dynamic Links' link data, which no registry serves. The stand-in
// FirebaseDynamicLinks finds no link, so no instance is ever made.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

/**
 * The deep link carried by a dynamic link.
 */
public class PendingDynamicLinkData {

    public Uri getLink() {
        return null;
    }
}
