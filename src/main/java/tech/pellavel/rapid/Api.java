package tech.pellavel.rapid;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Chamadas autenticadas à API (Bearer), com corpo e resposta em JSON.
 *
 * O sucesso vem do campo "sucesso" da resposta, junto com um status 2xx. Status 0 é
 * indisponibilidade (sem sinal, timeout, DNS).
 */
final class Api {

    private Api() {}

    static final class Resposta {
        final int status;       // 0 = não chegou no servidor (sem sinal, timeout...)
        final JSONObject json;  // null quando a resposta não era JSON

        Resposta(int status, JSONObject json) {
            this.status = status;
            this.json = json;
        }

        boolean ok() {
            // A 2xx without JSON, or with "sucesso" false or missing, still counts as failure.
            return status >= 200 && status < 300 && json != null && json.optBoolean("sucesso", false);
        }

        String mensagem(String padrao) {
            return json == null ? padrao : json.optString("mensagem", padrao);
        }
    }

    /** GET autenticado. Faz TODO o I/O: chame de um thread de fundo. */
    static Resposta get(Context c, String caminho) {
        return chamar(c, "GET", caminho, null);
    }

    /** POST autenticado, corpo JSON. Faz TODO o I/O: chame de um thread de fundo. */
    static Resposta post(Context c, String caminho, JSONObject corpo) {
        return chamar(c, "POST", caminho, corpo);
    }

    private static Resposta chamar(Context c, String metodo, String caminho, JSONObject corpo) {
        String token = Config.token(c);
        // With no token, 401 is reported without touching the network.
        if (token.isEmpty()) return new Resposta(401, null);

        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(Config.servidor() + caminho).openConnection();
            con.setConnectTimeout(10_000);
            con.setReadTimeout(12_000);
            con.setRequestMethod(metodo);
            con.setRequestProperty("Authorization", "Bearer " + token);
            con.setRequestProperty("Accept", "application/json");

            if (corpo != null) {
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "application/json");
                con.getOutputStream().write(corpo.toString().getBytes(StandardCharsets.UTF_8));
            }

            int status = con.getResponseCode();
            // Statuses from 400 up are read from the error stream, because getInputStream throws
            // for them.
            InputStream in = status >= 400 ? con.getErrorStream() : con.getInputStream();
            String texto = ler(in);
            JSONObject json = null;
            try {
                // An empty or non-JSON body leaves json null but keeps the real status.
                json = texto.isEmpty() ? null : new JSONObject(texto);
            } catch (Exception ignorada) {}
            return new Resposta(status, json);
        } catch (Exception e) {
            Log.w(TAG, metodo + " " + caminho + " falhou: " + e.getClass().getSimpleName());
            return new Resposta(0, null);
        } finally {
            if (con != null) con.disconnect();
        }
    }

    private static String ler(InputStream in) throws IOException {
        if (in == null) return "";
        try (InputStream entrada = in; ByteArrayOutputStream saida = new ByteArrayOutputStream()) {
            byte[] buf = new byte[4096];
            int n;
            // read returns -1 at end of stream, which ends the loop.
            while ((n = entrada.read(buf)) > 0) {
                // Teto defensivo: não segura mais que 512 KB de resposta na memória.
                saida.write(buf, 0, n);
                // The limit is checked after writing, so up to one 4 KB buffer past 512 KB may be
                // kept.
                if (saida.size() > 512 * 1024) break;
            }
            return saida.toString(StandardCharsets.UTF_8.name());
        }
    }

    private static final String TAG = "RapidApi";
}
