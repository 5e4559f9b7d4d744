package tech.pellavel.rapid;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.URI;

/**
 * Servidor e preferências do app. O token e os estados ficam em SharedPreferences privadas do app.
 */
final class Config {

    private Config() {}

    static String servidor() {
        // A propriedade de sistema rapid.url aponta o app para outro servidor (esta máquina, nos testes).
        String url = System.getProperty("rapid.url", BuildConfig.RAPID_URL);
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("rapid-settings", Context.MODE_PRIVATE);
    }

    static String token(Context c) {
        return prefs(c).getString("token", "");
    }

    static void salvarToken(Context c, String token) {
        // null is stored as "", which Api and BootReceiver treat as logged out.
        prefs(c).edit().putString("token", token == null ? "" : token).apply();
    }

    static boolean estavaOnline(Context c) {
        return prefs(c).getBoolean("online", false);
    }

    static void marcarOnline(Context c, boolean online) {
        prefs(c).edit().putBoolean("online", online).apply();
    }

    /**
     * O som escolhido, com guarda contra lixo em disco. "notificacao" toca o tom padrão de
     * notificação do Android e "toque" o toque do telefone; qualquer outro valor vira "alarme",
     * que toca a sirene do app.
     */
    static String somEscolhido(Context c) {
        String v = prefs(c).getString("alert-sound", "alarme");
        // Anything else stored on disk, including old or unknown values, falls back to "alarme".
        if ("toque".equals(v) || "notificacao".equals(v)) return v;
        return "alarme";
    }

    /** Se a corrida é lida em voz alta. */
    static boolean falarCorrida(Context c) {
        return prefs(c).getBoolean("falar-corrida", true);
    }

    /** A pessoa ainda está entregando um pedido. */
    static boolean emCorrida(Context c) {
        return prefs(c).getBoolean("em-corrida", false);
    }

    static void marcarEmCorrida(Context c, boolean sim) {
        prefs(c).edit().putBoolean("em-corrida", sim).apply();
    }

    /** Desconecta de vez: apaga o token e "online" e "em-corrida" não sobrevivem a ele. */
    static void sair(Context c) {
        // All three keys change in a single edit and are applied together.
        prefs(c).edit().remove("token").putBoolean("online", false).putBoolean("em-corrida", false).apply();
    }

    /**
     * Só aceita https e o host do servidor conhecido.
     */
    static boolean confiavel(String raw) {
        try {
            URI uri = URI.create(raw);
            String host = uri.getHost();
            // Scheme and host are compared case-insensitively. A URI without a host is rejected.
            if (!"https".equalsIgnoreCase(uri.getScheme()) || host == null) return false;
            return host.equalsIgnoreCase(URI.create(servidor()).getHost())
                || host.equalsIgnoreCase("rapid.example");
        } catch (Exception e) {
            return false;
        }
    }
}
