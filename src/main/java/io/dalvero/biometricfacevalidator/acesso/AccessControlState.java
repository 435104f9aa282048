package io.dalvero.biometricfacevalidator.acesso;

/**
 * Current situation of a {@link AccessControlSession}, delivered to the
 * {@link AccessControlSession.Callback} on every transition.
 */
public enum AccessControlState {

    /** Stopped. */
    PARADA,

    /** Watching the camera for a face. */
    VIGILIA,

    /** Analyzing faces. */
    PROCURANDO,

    /** The person was identified and allowed. */
    LIBERADA,

    /** Access was revoked during the release window. */
    BLOQUEADA
}
