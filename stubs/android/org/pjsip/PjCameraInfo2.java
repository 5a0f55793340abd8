// Stand-in of the native SIP/media engine's camera glue, for running the app here.
package org.pjsip;

import android.hardware.camera2.CameraManager;

public class PjCameraInfo2 {
    public static void SetCameraManager(CameraManager cm) {
    }
}
