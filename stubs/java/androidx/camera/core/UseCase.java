/*
 * Stand-in for CameraX's UseCase (androidx.camera.core): the common type of what
 * ProcessCameraProvider.bindToLifecycle accepts. It has no members.
 */
package androidx.camera.core;

public abstract class UseCase {
}
