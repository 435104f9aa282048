/*
 * Stand-in for CameraX's ExperimentalGetImage marker (androidx.camera.core): the opt-in annotation
 * that ImageProxy.getImage() asks for. It has no members.
 */
package androidx.camera.core;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface ExperimentalGetImage {
}
