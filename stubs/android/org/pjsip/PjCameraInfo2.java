// Stand-in of the native SIP/media engine's camera glue, for running the app here.
package org.pjsip;

import android.hardware.camera2.CameraManager;

public class PjCameraInfo2 {
    private static CameraManager cameraManager;

    public static void SetCameraManager(CameraManager cm) {
        cameraManager = cm;
    }
}
