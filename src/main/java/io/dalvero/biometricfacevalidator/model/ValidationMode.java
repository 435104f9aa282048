package io.dalvero.biometricfacevalidator.model;

/**
 * Enumeração para definir o modo de validação facial
 */
public enum ValidationMode {
    LIVENESS_ONLY,
    LIVENESS_WITH_DOCUMENT,
    FACE_MATCH,
    FACE_MATCH_EXACT
}
