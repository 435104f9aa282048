/*
 * Decides on the device whether a bitmap shows a live face. avaliar reads the current threshold,
 * crops the image to even width and height, converts it to NV21 bytes and passes them to
 * EngineWrapper.detect. The engine is created and destroyed within each call, so no state is
 * shared between calls. Resultado pairs the Situacao with the score and the threshold, so a caller
 * can build a message without reading the threshold again.
 */
package io.dalvero.biometricfacevalidator.analise;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import io.dalvero.biometricfacevalidator.auth.LimiarDeVivacidade;
import io.dalvero.biometricfacevalidator.engine.EngineWrapper;
import io.dalvero.biometricfacevalidator.model.DetectionResult;

/**
 * Analisa uma imagem e devolve um veredito padronizado, comparando a
 * vivacidade detectada pelo motor local com o limiar atual.
 * Não faz chamada de rede.
 */
public final class AnaliseDeImagem {

    public enum Situacao {
        /** Rosto detectado e vivacidade local acima do limiar. */
        APROVADA,
        /** Nenhum rosto encontrado na imagem. */
        SEM_ROSTO,
        /** Rosto encontrado, mas com vivacidade local abaixo do limiar. */
        REPROVADA,
        /** Motor de análise indisponível no momento. */
        MOTOR_INDISPONIVEL
    }

    /**
     * Immutable outcome: score is 0 except for APROVADA and REPROVADA, and minimo is always the
     * threshold read at the start of avaliar.
     */
    public static class Resultado {
        public final Situacao situacao;
        public final float score;
        public final float minimo;

        Resultado(Situacao situacao, float score, float minimo) {
            this.situacao = situacao;
            this.score = score;
            this.minimo = minimo;
        }

        public boolean aprovada() {
            return situacao == Situacao.APROVADA;
        }

        /**
         * For REPROVADA both values are scaled to 0–100 and rounded, so score 0.734 with minimo
         * 0.8 reads 73 (mínimo 80).
         */
        public String mensagem() {
            switch (situacao) {
                case APROVADA:
                    return null;
                case SEM_ROSTO:
                    return "Nenhum rosto encontrado na imagem.";
                case REPROVADA:
                    return "Vivacidade insuficiente: "
                        + Math.round(score * 100f) + " (mínimo "
                        + Math.round(minimo * 100f) + ").";
                default:
                    return "Não foi possível analisar a imagem.";
            }
        }
    }

    private AnaliseDeImagem() {
    }

    public static Resultado avaliar(Context context, Bitmap imagem) {
        // The threshold is read before the null check so that every Resultado, including the early
        // ones, carries it.
        float minimo = LimiarDeVivacidade.atual(context);
        if (imagem == null) {
            return new Resultado(Situacao.SEM_ROSTO, 0f, minimo);
        }

        EngineWrapper engine = new EngineWrapper(context.getAssets());
        // The finally block destroys the engine on every exit, including the MOTOR_INDISPONIVEL
        // and SEM_ROSTO returns and any exception from detect.
        try {
            if (!engine.init()) {
                return new Resultado(Situacao.MOTOR_INDISPONIVEL, 0f, minimo);
            }
            Bitmap ajustada = paraDimensaoPar(imagem);
            byte[] nv21 = paraNv21(ajustada);
            DetectionResult resultado = engine.detect(nv21, ajustada.getWidth(),
                ajustada.getHeight(), 0);

            if (!resultado.getHasFace()) {
                return new Resultado(Situacao.SEM_ROSTO, 0f, minimo);
            }
            float score = resultado.getConfidence();
            // A score equal to the threshold approves, because the comparison is >=.
            return new Resultado(
                score >= minimo ? Situacao.APROVADA : Situacao.REPROVADA,
                score, minimo);
        } finally {
            engine.destroy();
        }
    }

    private static Bitmap paraDimensaoPar(Bitmap origem) {
        // Subtracting the remainder drops one trailing column or row, so 641x480 becomes 640x480.
        // Odd sizes must go: for width 3 and height 2, paraNv21 would write 6 Y bytes plus two VU
        // pairs into a 9-byte buffer and run past its end.
        int largura = origem.getWidth() - (origem.getWidth() % 2);
        int altura = origem.getHeight() - (origem.getHeight() % 2);
        if (largura == origem.getWidth() && altura == origem.getHeight()) {
            return origem;
        }
        return Bitmap.createBitmap(origem, 0, 0, largura, altura);
    }

    /** Conversão ARGB → YUV420SP (NV21), usando os coeficientes BT.601. */
    private static byte[] paraNv21(Bitmap bitmap) {
        int largura = bitmap.getWidth();
        int altura = bitmap.getHeight();
        int[] pixels = new int[largura * altura];
        bitmap.getPixels(pixels, 0, largura, 0, 0, largura, altura);

        // The buffer holds a Y plane of w*h bytes followed by one interleaved VU pair per 2x2
        // block. A 4x2 image takes 8 + 4 = 12 bytes, with chroma starting at index 8.
        byte[] nv21 = new byte[largura * altura * 3 / 2];
        int indiceY = 0;
        int indiceUV = largura * altura;

        for (int linha = 0; linha < altura; linha++) {
            for (int coluna = 0; coluna < largura; coluna++) {
                int pixel = pixels[linha * largura + coluna];
                int r = Color.red(pixel);
                int g = Color.green(pixel);
                int b = Color.blue(pixel);

                // Integer studio-range luma: white (255,255,255) gives (220*255+128)>>8 = 219,
                // plus 16 = 235, and black gives 16.
                int y = clamp(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                nv21[indiceY++] = (byte) y;

                // Chroma is taken from the top-left pixel of each 2x2 block and stored V before U,
                // which is the NV21 order.
                if (linha % 2 == 0 && coluna % 2 == 0) {
                    int u = clamp(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    int v = clamp(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    nv21[indiceUV++] = (byte) v;
                    nv21[indiceUV++] = (byte) u;
                }
            }
        }
        return nv21;
    }

    private static int clamp(int valor) {
        return valor < 0 ? 0 : Math.min(valor, 255);
    }
}
