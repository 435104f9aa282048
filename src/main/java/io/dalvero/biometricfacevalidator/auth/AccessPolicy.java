package io.dalvero.biometricfacevalidator.auth;

/**
 * Política de acesso do ponto, devolvida pela API junto com o token do terminal.
 */
public class AccessPolicy {
    /**
     * Filled by Gson; fields missing from the JSON stay false or 0.
     */
    public String name;
    public boolean revokeOnMismatch;
    public boolean watchForFace;

    public int idleSeconds;
    public int unknownCooldownSeconds;
    public int releaseWindowSeconds;
    /** Identificador do ponto de acesso. */
    public int accessPointId;

    public boolean restrictedAccess;
}
