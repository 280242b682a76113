/*
 * Builds a map from each Camera2 camera id to a facing value of 1 for front and 0 for anything
 * else, read from each camera's LENS_FACING characteristic.
 */
package com.zenvono.utils;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import androidx.collection.SparseArrayCompat;

public class Camera2Utils {

    /**
     * Camera id to facing, 1 front and 0 back; Camera2 numbers the facings the other way round.
     */
    public static SparseArrayCompat<Integer> getCameraList(Context context) {
        SparseArrayCompat<Integer> cameras = new SparseArrayCompat<>();
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            for (String id : manager.getCameraIdList()) {
                Integer facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                // Camera ids must be numeric, because a non-numeric id makes parseInt throw; a
                // null or external facing is stored as 0.
                cameras.put(Integer.parseInt(id),
                        facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT ? 1 : 0);
            }
        } catch (CameraAccessException e) {
            // Cameras read before the failure stay in the map.
            e.printStackTrace();
        }
        // Empty when the device lists no cameras or the first lookup fails.
        return cameras;
    }
}
