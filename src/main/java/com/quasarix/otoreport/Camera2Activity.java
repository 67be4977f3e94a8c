package com.quasarix.otoreport;

/**
 * The camera screen used from API 23 on; it takes the photo as CameraActivity does.
 */
public class Camera2Activity extends CameraActivity {
}
