/*
 * Marks the build as PRO and sets its store link at class load.
 */
package mobile.prinovia.pro;

public class BadanieSluchu extends mobile.prinovia.BadanieSluchu {

    static {
        APLIKACJAPRO = true;
        LINKDOGOOGLEPLAY = "market://details?id=mobile.prinovia.pro";
    }


}
