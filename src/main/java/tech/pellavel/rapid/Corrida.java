/*
 * Holds one ride offer built from server JSON or from Intent extras, and formats it for the screen
 * and for speech. colocarNo writes every field under the same extra keys that doIntent reads back,
 * so the two must change together. A missing distance is -1 and missing coordinates are NaN on
 * both paths. teste builds a fake ride with ID_TESTE, which doIntent accepts alongside positive
 * ids.
 */
package tech.pellavel.rapid;

import android.content.Intent;

import java.util.Locale;

import org.json.JSONObject;

/** Os dados de uma nova corrida. */
final class Corrida {

    /** Id nunca usado por corrida real: é o da corrida fictícia de teste. */
    static final int ID_TESTE = -1;

    /**
     * Positive for real rides; 0 comes from a missing id (the optInt and getIntExtra defaults) and
     * is rejected by doIntent.
     */
    final int id;
    final String loja;
    final String enderecoLoja;
    final String enderecoEntrega;
    final double valor;
    final double distanciaKm; // -1 = sem distância
    /**
     * NaN when unknown, as in the test ride.
     */
    final double lojaLat;
    final double lojaLng;

    Corrida(int id, String loja, String enderecoLoja, String enderecoEntrega, double valor,
            double distanciaKm, double lojaLat, double lojaLng) {
        this.id = id;
        this.loja = loja;
        this.enderecoLoja = enderecoLoja;
        this.enderecoEntrega = enderecoEntrega;
        this.valor = valor;
        this.distanciaKm = distanciaKm;
        this.lojaLat = lojaLat;
        this.lojaLng = lojaLng;
    }

    /** Corrida fictícia de teste. */
    static Corrida teste() {
        return new Corrida(ID_TESTE, "Teste do Rapid", "Sua loja aqui", "Rua do cliente, 123",
            8.5, 2.3, Double.NaN, Double.NaN);
    }

    boolean ehTeste() {
        return id == ID_TESTE;
    }

    /**
     * The isNull checks make an explicit JSON null behave like a missing key: -1 for distance, NaN
     * for coordinates.
     */
    static Corrida deJson(JSONObject j) {
        return new Corrida(
            j.optInt("id"),
            j.optString("loja_nome", "Loja"),
            j.optString("loja_endereco", ""),
            j.optString("endereco_entrega", ""),
            j.optDouble("valor_corrida", 0),
            j.isNull("distancia_km") ? -1 : j.optDouble("distancia_km", -1),
            j.isNull("loja_lat") ? Double.NaN : j.optDouble("loja_lat", Double.NaN),
            j.isNull("loja_lng") ? Double.NaN : j.optDouble("loja_lng", Double.NaN)
        );
    }

    /** "R$ 14,30". */
    String valorTexto() {
        // Locale.US always gives "." before the swap to a comma: 14.3 → "14.30" → "R$ 14,30";
        // there is no thousands separator, so 1234.5 → "R$ 1234,50".
        return "R$ " + String.format(Locale.US, "%.2f", valor).replace(".", ",");
    }

    /** "2,3 km" (em tela); na fala o " km" vira " quilômetros". */
    String kmTexto(double km) {
        // Below 10 km it keeps one decimal, otherwise none: 2.34 → "2,3 km", 12.6 → "13 km".
        String n = km < 10
            ? String.format(Locale.US, "%.1f km", km)
            : String.format(Locale.US, "%.0f km", km);
        return n.replace(".", ",");
    }

    /** A fala completa: loja, valor e, se houver, a distância. */
    String fala() {
        int reais = (int) Math.floor(valor);
        // For 8.5: reais 8, and round(0.5·100) gives centavos 50, read as "8 reais e 50 centavos";
        // 1.0 reads "1 real".
        int centavos = (int) Math.round((valor - reais) * 100);

        StringBuilder s = new StringBuilder();
        s.append(reais).append(reais == 1 ? " real" : " reais");
        if (centavos > 0) s.append(" e ").append(centavos).append(" centavos");
        String dinheiro = s.toString();
        String km = "";
        // Only a distance of 0 or more is spoken; the test ride reads "Nova corrida. Teste do
        // Rapid. 8 reais e 50 centavos. Entrega a 2,3 quilômetros."
        if (distanciaKm >= 0) km = ". Entrega a " + kmTexto(distanciaKm).replace(" km", " quilômetros");
        return "Nova corrida. " + loja + ". " + dinheiro + km + ".";
    }

    void colocarNo(Intent intent) {
        intent.putExtra("corrida_id", id)
              .putExtra("loja", loja)
              .putExtra("endereco_loja", enderecoLoja)
              .putExtra("endereco_entrega", enderecoEntrega)
              .putExtra("valor", valor)
              .putExtra("distancia_km", distanciaKm)
              .putExtra("loja_lat", lojaLat)
              .putExtra("loja_lng", lojaLng);
    }

    /** Exige id REAL (ou o de teste); senão devolve null. */
    static Corrida doIntent(Intent intent) {
        if (intent == null) return null;
        int id = intent.getIntExtra("corrida_id", 0);
        // A missing extra reads as 0 and is refused, as is any other non-positive id except
        // ID_TESTE.
        if (id <= 0 && id != ID_TESTE) return null;
        // String extras come back null when the Intent did not carry them.
        return new Corrida(
            id,
            intent.getStringExtra("loja"),
            intent.getStringExtra("endereco_loja"),
            intent.getStringExtra("endereco_entrega"),
            intent.getDoubleExtra("valor", 0),
            intent.getDoubleExtra("distancia_km", -1),
            intent.getDoubleExtra("loja_lat", Double.NaN),
            intent.getDoubleExtra("loja_lng", Double.NaN)
        );
    }
}
