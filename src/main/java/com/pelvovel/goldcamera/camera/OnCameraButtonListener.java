/*
 * Single-method listener that receives a view object and the CameraButton identifying it.
 */
package com.pelvovel.goldcamera.camera;

public interface OnCameraButtonListener {
     void onClick(Object view, CameraButton buttonId);
}
