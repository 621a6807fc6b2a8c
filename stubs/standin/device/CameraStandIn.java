/*
 * Stand-in for the device camera (there is none under Robolectric): it holds the picture that is in
 * front of the lens. A test or the start puts one there; the app's scanner captures it.
 */
package standin.device;

import android.graphics.Bitmap;

public final class CameraStandIn {

    private static Bitmap picture;

    private CameraStandIn() {
    }

    /** Puts a picture in front of the camera (null: nothing). */
    public static void show(Bitmap bitmap) {
        picture = bitmap;
    }

    /** The frame the camera sees now, or null. */
    public static Bitmap capture() {
        return picture;
    }
}
