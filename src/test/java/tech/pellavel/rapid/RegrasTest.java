/*
 * Checks the rules other code relies on, one group per test. These are which download addresses
 * Config.confiavel accepts and how Config.servidor normalizes rapid.url. They also cover how Api
 * builds requests and judges the test server's replies, how Corrida turns value and distance into
 * text and speech, and which intents Corrida.doIntent accepts. voltar restores rapid.url after the
 * tests that change it.
 */
package tech.pellavel.rapid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** As regras em que os trabalhos se apoiam: endereço confiável, respostas da API e os textos da corrida. */
@RunWith(RobolectricTestRunner.class)
public class RegrasTest {

    private final ServidorTeste servidor = ServidorTeste.unico();
    private final String url = System.getProperty("rapid.url");
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void voltar() {
        System.setProperty("rapid.url", url);
    }

    @Test
    public void confiavelSoHttpsNoHostDoServidorOuDoRapid() {
        // Scheme and host match regardless of case, but only https passes. A host that merely
        // starts with the expected one fails, and so do an empty host and a space in the path.
        assertTrue(Config.confiavel("HTTPS://Rapid.Example/x"));
        assertFalse(Config.confiavel("http://rapid.example/x"));
        assertFalse(Config.confiavel("https://rapid.example.golpe.com/x"));
        assertFalse(Config.confiavel("https:///sem-host"));
        assertFalse(Config.confiavel("https://rapid.example/ x"));

        // servidor() drops the trailing slash, and the host of the new rapid.url then becomes
        // trusted.
        System.setProperty("rapid.url", "https://meu.servidor/");
        assertEquals("https://meu.servidor", Config.servidor());
        assertTrue(Config.confiavel("https://meu.servidor/app.apk"));
    }

    @Test
    public void apiSoDaSucessoCom2xxESucessoNoJson() throws Exception {
        // Without a saved token, Api.get answers 401 by itself and no request reaches the server.
        assertEquals("sem token, 401 sem rede", 401, Api.get(app, "/api/x").status);
        assertTrue(servidor.pedidos.isEmpty());

        Config.salvarToken(app, "tok");
        servidor.responder("POST", "/api/ok", 200, "{\"sucesso\":true}");
        Api.Resposta ok = Api.post(app, "/api/ok", new JSONObject().put("lat", 1.5));
        assertTrue(ok.ok());
        ServidorTeste.Pedido p = servidor.pedido("POST", "/api/ok");
        assertEquals("Bearer tok", p.autorizacao);
        assertEquals(1.5, new JSONObject(p.corpo).getDouble("lat"), 0);

        servidor.responder("GET", "/api/sem-sucesso", 200, "{\"dados\":[]}");
        // A 200 whose JSON has no sucesso true is not ok().
        assertFalse(Api.get(app, "/api/sem-sucesso").ok());

        servidor.responder("GET", "/api/html", 200, "<html>");
        Api.Resposta html = Api.get(app, "/api/html");
        assertEquals(200, html.status);
        // A body that is not JSON leaves json null, so mensagem falls back to the default it is
        // given.
        assertNull(html.json);
        assertEquals("padrão", html.mensagem("padrão"));

        servidor.responder("GET", "/api/conflito", 409, "{\"sucesso\":false,\"mensagem\":\"Já foi.\"}");
        Api.Resposta conflito = Api.get(app, "/api/conflito");
        assertEquals(409, conflito.status);
        // With a JSON error body, mensagem returns the server's text instead of the default.
        assertEquals("Já foi.", conflito.mensagem("padrão"));

        System.setProperty("rapid.url", "http://127.0.0.1:1");
        Api.Resposta fora = Api.get(app, "/api/ok");
        // An unreachable server gives status 0, and that is not ok().
        assertEquals(0, fora.status);
        assertFalse(fora.ok());
    }

    private static Corrida corrida(double valor, double km) {
        // Id 3, empty addresses and NaN coordinates, so only value and distance vary.
        return new Corrida(3, "Sol", "", "", valor, km, Double.NaN, Double.NaN);
    }

    @Test
    public void textosEFalaDaCorrida() {
        // Worked values: 14.3 shows as R$ 14,30. The value 1.0 is spoken in the singular, and 8.5
        // splits into reais and centavos. A distance of 2.34 is spoken as 2,3 and 12.6 as a whole
        // 13, while -1 leaves the distance out. kmTexto gives 9,9 km for 9.94.
        assertEquals("R$ 14,30", corrida(14.3, -1).valorTexto());
        assertEquals("Nova corrida. Sol. 1 real.", corrida(1.0, -1).fala());
        assertEquals("Nova corrida. Sol. 8 reais e 50 centavos. Entrega a 2,3 quilômetros.", corrida(8.5, 2.34).fala());
        assertEquals("Nova corrida. Sol. 20 reais. Entrega a 13 quilômetros.", corrida(20, 12.6).fala());
        assertEquals("9,9 km", corrida(1, -1).kmTexto(9.94));
    }

    @Test
    public void doIntentSoAceitaIdRealOuODeTeste() {
        // Null, an intent with no id and id -2 all give null. Id -1 gives the test ride.
        assertNull(Corrida.doIntent(null));
        assertNull(Corrida.doIntent(new Intent()));
        assertNull(Corrida.doIntent(new Intent().putExtra("corrida_id", -2)));
        assertEquals(Corrida.ID_TESTE, Corrida.doIntent(new Intent().putExtra("corrida_id", -1)).id);

        Intent i = new Intent();
        // A round trip through colocarNo and doIntent keeps every field, NaN included.
        new Corrida(7, "Sol", "Rua A", "Rua B", 9.5, 3, -23.5, Double.NaN).colocarNo(i);
        Corrida c = Corrida.doIntent(i);
        assertEquals(7, c.id);
        assertEquals("Rua B", c.enderecoEntrega);
        assertEquals(9.5, c.valor, 0);
        assertTrue(Double.isNaN(c.lojaLng));
    }
}
