package com.zenvono.utils;

import android.content.Context;
import android.hardware.Camera;

import androidx.collection.SparseArrayCompat;

public class CameraUtils {

    /**
     * Camera id to facing, 1 front and 0 back, as the old camera API numbers them.
     */
    public static SparseArrayCompat<Integer> getCameraList(Context context) {
        SparseArrayCompat<Integer> cameras = new SparseArrayCompat<>();
        // One CameraInfo is refilled for every id.
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); ++id) {
            Camera.getCameraInfo(id, info);
            // The old API's own facing value is stored unchanged.
            cameras.put(id, info.facing);
        }
        return cameras;
    }
}
