/*
 * Points the inherited file provider's CONTENT_URI at this build's own authority, set once at
 * class load.
 */
package mobile.prinovia.pro;

import android.annotation.SuppressLint;
import android.net.Uri;

@SuppressLint("Registered")
public class DostawcaPlikow extends mobile.prinovia.DostawcaPlikow {

    static {
        CONTENT_URI = Uri.parse("content://mobile.prinovia.pro.files/");
    }

}
