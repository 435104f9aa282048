package io.dalvero.biometricfacevalidator.auth;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Credencial de ponto, guardada só neste aparelho.
 *
 * <p>Fica nas preferências privadas do aplicativo e é trocada na API por um access token curto.
 */
public final class TerminalCredential {

    /**
     * Shares a file with LimiarDeVivacidade, so the keys in both classes must stay distinct.
     */
    private static final String ARQUIVO = "dalvero.prefs";
    private static final String CHAVE = "terminalToken";
    private static final String CHAVE_POLITICA = "terminalPolicy";

    private TerminalCredential() {
    }

    /**
     * Empty strings count as absent, so callers get either null or a non-empty token.
     */
    public static String guardada(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(ARQUIVO, Context.MODE_PRIVATE);
        String valor = prefs.getString(CHAVE, null);
        return valor == null || valor.isEmpty() ? null : valor;
    }

    public static void guardar(Context context, String token) {
        // A null or empty token never overwrites the stored one.
        if (token == null || token.isEmpty()) return;
        context.getSharedPreferences(ARQUIVO, Context.MODE_PRIVATE)
                .edit()
                .putString(CHAVE, token)
                .apply();
    }

    /**
     * Removes the token and the policy together. The antispoofing threshold in the same file is
     * kept.
     */
    public static void esquecer(Context context) {
        context.getSharedPreferences(ARQUIVO, Context.MODE_PRIVATE)
                .edit()
                .remove(CHAVE)
                .remove(CHAVE_POLITICA)
                .apply();
    }

    /**
     * Última política recebida na renovação do token, ou nulo se não houver uma válida.
     */
    public static AccessPolicy politicaGuardada(Context context) {
        // Malformed JSON returns null instead of throwing.
        String bruto = context.getSharedPreferences(ARQUIVO, Context.MODE_PRIVATE).getString(CHAVE_POLITICA, null);
        if (bruto == null || bruto.isEmpty()) return null;
        try {
            return new com.google.gson.Gson().fromJson(bruto, AccessPolicy.class);
        } catch (Exception e) {
            return null;
        }
    }

    private static void guardarPolitica(Context context, AccessPolicy politica) {
        // A null policy leaves the previous one stored.
        if (politica == null) return;
        context.getSharedPreferences(ARQUIVO, Context.MODE_PRIVATE)
                .edit()
                .putString(CHAVE_POLITICA, new com.google.gson.Gson().toJson(politica))
                .apply();
    }

    private static class RespostaDeCredencial {
        boolean isSuccess;
        String terminalToken;
        String message;
    }

    /** Resposta da troca do cartão por um access token. */
    private static class RespostaDeToken {
        boolean isSuccess;
        String accessToken;
        String message;
        AccessPolicy policy;
    }

    /**
     * O resultado de renovar o token, distinguindo token novo, recusa e falta de rede.
     */
    public static final class ResultadoDoToken {
        /** Token novo, ou nulo quando houve recusa ou falta de rede. */
        public final String token;
        /** true quando o cartão foi recusado pelo servidor ou não há cartão guardado. */
        public final boolean recusada;

        private ResultadoDoToken(String token, boolean recusada) {
            this.token = token;
            this.recusada = recusada;
        }

        public static ResultadoDoToken ok(String token) {
            return new ResultadoDoToken(token, false);
        }

        public static ResultadoDoToken recusada() {
            return new ResultadoDoToken(null, true);
        }

        public static ResultadoDoToken semRede() {
            return new ResultadoDoToken(null, false);
        }

        /**
         * ok() and recusada are never both true. semRede is the only state where both are false.
         */
        public boolean ok() {
            return token != null;
        }
    }

    /**
     * Renova o token devolvendo o motivo, não só o sucesso.
     */
    public static ResultadoDoToken renovarToken(Context context, String apiUrl, String sdkVersion) {
        String credencial = guardada(context);
        if (credencial == null) return ResultadoDoToken.recusada();
        try {
            java.util.HashMap<String, String> campos = new java.util.HashMap<>();
            campos.put("terminalToken", credencial);
            campos.put("sdkVersion", sdkVersion);
            campos.put("so", "1");
            campos.put("soVersion", android.os.Build.VERSION.RELEASE);
            campos.put("packageName", context.getPackageName());
            // Identificador único deste pedido.
            campos.put("requestId", java.util.UUID.randomUUID().toString());
            okhttp3.Request pedido = new okhttp3.Request.Builder()
                    .url(apiUrl + "/api/v1/security/terminal/token")
                    .post(okhttp3.RequestBody.create(
                            new com.google.gson.Gson().toJson(campos),
                            okhttp3.MediaType.parse("application/json; charset=utf-8")))
                    .build();
            // Each call uses a new client with OkHttp's default timeouts.
            try (okhttp3.Response resposta = new okhttp3.OkHttpClient().newCall(pedido).execute()) {
                // 401: o servidor recusou o cartão, que é apagado junto com a política.
                if (resposta.code() == 401) {
                    esquecer(context);
                    return ResultadoDoToken.recusada();
                }
                if (!resposta.isSuccessful() || resposta.body() == null) return ResultadoDoToken.semRede();
                RespostaDeToken dados = new com.google.gson.Gson()
                        .fromJson(resposta.body().string(), RespostaDeToken.class);
                if (dados == null) return ResultadoDoToken.semRede();
                // Guarda a política mais nova recebida.
                guardarPolitica(context, dados.policy);
                return dados.isSuccess && dados.accessToken != null
                        ? ResultadoDoToken.ok(dados.accessToken)
                        : ResultadoDoToken.recusada();
            }
        } catch (Exception ignorado) {
            // Erro de transporte, não recusa do servidor.
            return ResultadoDoToken.semRede();
        }
    }

    /** Credencia o terminal com um access token e guarda o cartão recebido. */
    public static boolean credenciar(Context context, String apiUrl, String accessToken, String rotulo) {
        try {
            String corpo = new com.google.gson.Gson().toJson(new java.util.HashMap<String, String>() {{
                put("rotulo", rotulo == null ? "" : rotulo);
            }});
            okhttp3.Request pedido = new okhttp3.Request.Builder()
                    .url(apiUrl + "/api/v1/security/terminal/enroll")
                    .header("Authorization", "Bearer " + accessToken)
                    .post(okhttp3.RequestBody.create(corpo,
                            okhttp3.MediaType.parse("application/json; charset=utf-8")))
                    .build();
            try (okhttp3.Response resposta = new okhttp3.OkHttpClient().newCall(pedido).execute()) {
                if (!resposta.isSuccessful() || resposta.body() == null) return false;
                RespostaDeCredencial dados = new com.google.gson.Gson()
                        .fromJson(resposta.body().string(), RespostaDeCredencial.class);
                if (dados == null || !dados.isSuccess || dados.terminalToken == null) return false;
                guardar(context, dados.terminalToken);
                return true;
            }
        } catch (Exception ignorado) {
            return false;
        }
    }
}
