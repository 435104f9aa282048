package io.dalvero.biometricfacevalidator.auth;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Onde o aplicativo guarda a meta de nota da prova de vida (limiar de antispoofing), recebida da
 * API junto com a sessão.
 */
public final class LimiarDeVivacidade {

    private static final String ARQUIVO = "dalvero.prefs";
    private static final String CHAVE = "antiSpoofingThreshold";

    /** Usado quando não há contexto ou nenhum valor válido guardado. */
    public static final float PADRAO = 0.7f;

    private LimiarDeVivacidade() {
    }

    /**
     * Only a stored value in (0, 1] is used. A missing key reads as 0, which falls outside the
     * range, so PADRAO (0.7) is returned.
     */
    public static float atual(Context context) {
        if (context == null) return PADRAO;
        SharedPreferences prefs = context.getSharedPreferences(ARQUIVO, Context.MODE_PRIVATE);
        float guardado = prefs.getFloat(CHAVE, 0f);
        return guardado > 0f && guardado <= 1f ? guardado : PADRAO;
    }

    /** Ignora valores nulos ou fora do intervalo (0, 1]. */
    public static void guardar(Context context, Double valor) {
        if (context == null) return;
        if (valor == null || valor <= 0d || valor > 1d) return;
        context.getSharedPreferences(ARQUIVO, Context.MODE_PRIVATE)
                .edit()
                .putFloat(CHAVE, valor.floatValue())
                .apply();
    }
}
