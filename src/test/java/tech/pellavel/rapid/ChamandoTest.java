/*
 * Drives CorridaChamandoActivity under Robolectric against the shared test server. Each test
 * builds the launch intent from a Corrida with colocarNo and opens the screen with abrir. It then
 * finds views by their text through IniciarRapid's textos and botao. The tests check the 30-second
 * countdown, the accept and refuse requests carrying the saved token, the server's failure
 * messages, the rule that a screen decides once, the FECHAR broadcast keyed by corrida_id, and the
 * two actions Notificacoes.corridaNova puts on the notification. The main looper only moves when a
 * test idles it, so every timer fires at a point the test chooses.
 */
package tech.pellavel.rapid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Looper;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.widget.Button;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** A tela do chamando e os botões da notificação da corrida. */
@RunWith(RobolectricTestRunner.class)
public class ChamandoTest {

    /**
     * Ride 5, used by most tests. Its last two numbers are the store coordinates. The countdown
     * test puts the courier 0.02 degrees of latitude away, which gives the pickup distance of 2,2
     * km (0.02 × about 111 km). The value 14.3 shows as R$ 14,30, and 2.4 appears as the delivery
     * distance.
     */
    private static final Corrida SOL = new Corrida(5, "Sol", "Rua A, 10", "Rua B, 20", 14.3, 2.4, -23.5, -46.6);
    /**
     * The accept and refuse paths for ride 5. The tests await and count requests on these exact
     * paths.
     */
    private static final String ACEITAR = "/api/rapid/corridas/5/aceitar";
    private static final String RECUSAR = "/api/rapid/corridas/5/recusar";

    /**
     * The test server that each test class gets through unico(). responder sets the reply for a
     * method and path, and pedidos keeps what arrived.
     */
    private final ServidorTeste servidor = ServidorTeste.unico();
    /**
     * The rapid.url the run started with. Some tests point rapid.url at a dead port, and fechar
     * puts this value back.
     */
    private final String url = System.getProperty("rapid.url");
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Used to look up a ride notification by the tag "corrida" and the ride id.
     */
    private final ShadowNotificationManager nm = shadowOf(app.getSystemService(NotificationManager.class));

    @Before
    public void entrar() {
        // Every request these tests await must carry this token as "Bearer tok".
        Config.salvarToken(app, "tok");
    }

    @After
    public void fechar() {
        System.setProperty("rapid.url", url);
        // ultimaPosicao is static, so without this reset a position set in one test would add a
        // pickup distance in the next. Stopping the alert keeps a vibration from carrying over in
        // the same way.
        RapidTrackingService.ultimaPosicao = null;
        Alerta.parar();
    }

    private Intent intent(Corrida c) {
        Intent i = new Intent(app, CorridaChamandoActivity.class);
        c.colocarNo(i);
        return i;
    }

    private static CorridaChamandoActivity abrir(Intent i) {
        // setup() takes the activity through create, start and resume. The screen has read its
        // intent and started its countdown before the test looks at it.
        return Robolectric.buildActivity(CorridaChamandoActivity.class, i).setup().get();
    }

    private static List<String> textos(Activity a) {
        return IniciarRapid.textos(a);
    }

    private static Button botao(Activity a, String texto) {
        // Searches the whole decor view for a Button whose text is exactly the given string, and
        // returns null when none matches.
        return IniciarRapid.botao(a.getWindow().getDecorView(), texto);
    }

    @Test
    public void telaMostraACorridaEFechaSozinhaEm30s() {
        // An intent with no ride in it makes the screen finish at once.
        assertTrue("sem corrida no intent, fecha", abrir(new Intent(app, CorridaChamandoActivity.class)).isFinishing());

        Location eu = new Location("gps");
        eu.setLatitude(-23.52);
        eu.setLongitude(-46.6);
        // Once a last position is known, the screen adds the pickup distance line. Here the
        // courier is 2,2 km from the store at -23.5, -46.6.
        RapidTrackingService.ultimaPosicao = eu;
        CorridaChamandoActivity a = abrir(intent(SOL));
        List<String> t = textos(a);
        assertTrue(t.toString(), t.containsAll(List.of("30 s", "Sol", "R$ 14,30", "Coleta: 2,2 km de você",
                "Retirar em: Rua A, 10", "Entregar em: Rua B, 20 (2,4 km)", "ACEITAR", "Recusar")));

        // Advances 10.05 s of looper time. The extra 50 ms past ten seconds makes sure the update
        // due at ten seconds has run, so the counter reads 20 s and the screen is still open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10_050));
        assertTrue(textos(a).contains("20 s"));
        assertFalse(a.isFinishing());
        // Another 20 s takes the total past 30 s, and the screen closes by itself. The assertion
        // below shows the timeout sends nothing to the server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertTrue(a.isFinishing());
        assertTrue(servidor.pedidos.isEmpty());
    }

    @Test
    public void aceitarConfirmaNoServidorEAbreORapidNaCorrida() {
        // A 2xx status with sucesso true, which RegrasTest shows is what Api counts as success.
        servidor.responder("POST", ACEITAR, 200, "{\"sucesso\":true}");
        // The notification is posted first so the test can check that accepting removes it.
        Notificacoes.corridaNova(app, SOL, "");
        CorridaChamandoActivity a = abrir(intent(SOL));
        botao(a, "ACEITAR").performClick();

        assertEquals("Bearer tok", servidor.esperar("POST", ACEITAR).autorizacao);
        // The accept reply arrives while the test runs on, so it waits for the screen to finish
        // before reading what was started.
        ServidorTeste.esperarQue(a::isFinishing);
        Intent abrir = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), abrir.getComponent().getClassName());
        // The app reopens on the accepted ride through the corrida_aceita extra.
        // FLAG_ACTIVITY_SINGLE_TOP lets a MainActivity already on top get this as a new intent
        // instead of a second copy.
        assertEquals(5, abrir.getIntExtra("corrida_aceita", 0));
        assertTrue((abrir.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
        assertNull(nm.getNotification("corrida", 5));
    }

    @Test
    public void aceitarSemSucessoMostraAMensagemDoServidorOuSemInternet() {
        // A 409 with sucesso false. The server's mensagem replaces the accept button's label, and
        // the screen closes within 2.2 s without opening the app.
        servidor.responder("POST", ACEITAR, 409, "{\"sucesso\":false,\"mensagem\":\"Já foi aceita.\"}");
        CorridaChamandoActivity a = abrir(intent(SOL));
        Button aceitar = botao(a, "ACEITAR");
        aceitar.performClick();
        ServidorTeste.esperarQue(() -> "Já foi aceita.".contentEquals(aceitar.getText()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2200));
        assertTrue(a.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());

        // Nothing answers on port 1 of the local host. RegrasTest shows this gives status 0, and
        // the screen then shows the no-internet text on the button.
        System.setProperty("rapid.url", "http://127.0.0.1:1");
        CorridaChamandoActivity b = abrir(intent(SOL));
        Button aceitarSemRede = botao(b, "ACEITAR");
        aceitarSemRede.performClick();
        ServidorTeste.esperarQue(() -> "Sem internet. Abra o Rapid e tente de novo.".contentEquals(aceitarSemRede.getText()));
    }

    @Test
    public void recusarAvisaOServidorTiraANotificacaoEFecha() {
        Notificacoes.corridaNova(app, SOL, "");
        CorridaChamandoActivity a = abrir(intent(SOL));
        botao(a, "Recusar").performClick();
        // Refusing needs no server reply. The POST goes out with the token, the notification is
        // already gone and the screen is finishing.
        assertEquals("Bearer tok", servidor.esperar("POST", RECUSAR).autorizacao);
        assertNull(nm.getNotification("corrida", 5));
        assertTrue(a.isFinishing());
    }

    @Test
    public void decideUmaVezSo() throws InterruptedException {
        servidor.responder("POST", ACEITAR, 200, "{\"sucesso\":true}");
        CorridaChamandoActivity a = abrir(intent(SOL));
        Button aceitar = botao(a, "ACEITAR");
        // The second accept, the refuse click and the close broadcast for ride 5 all come after
        // the first decision. None of them may send a request or change what the screen shows.
        aceitar.performClick();
        aceitar.performClick();
        botao(a, "Recusar").performClick();
        app.sendBroadcast(new Intent(CorridaChamandoActivity.FECHAR).setPackage(app.getPackageName())
                .putExtra("corrida_id", 5));
        servidor.esperar("POST", ACEITAR);
        // The 300 ms give any extra request time to reach the server before the counts are taken.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, servidor.quantos(ACEITAR));
        assertEquals(0, servidor.quantos(RECUSAR));
        assertFalse(textos(a).contains("Outro motoboy pegou essa corrida."));
    }

    @Test
    public void corridaPegaPorOutroFechaATelaDessaCorridaComAviso() {
        CorridaChamandoActivity a = abrir(intent(SOL));
        Button aceitar = botao(a, "ACEITAR");
        // Id 6 is not the open ride 5, so the screen must ignore this broadcast.
        app.sendBroadcast(new Intent(CorridaChamandoActivity.FECHAR).setPackage(app.getPackageName())
                .putExtra("corrida_id", 6));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("outra corrida não fecha esta", textos(a).contains("Outro motoboy pegou essa corrida."));

        app.sendBroadcast(new Intent(CorridaChamandoActivity.FECHAR).setPackage(app.getPackageName())
                .putExtra("corrida_id", 5));
        shadowOf(Looper.getMainLooper()).idle();
        // The taken-by-another message replaces the accept label. The next 2.2 s of looper time
        // close the screen.
        assertEquals("Outro motoboy pegou essa corrida.", aceitar.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2200));
        assertTrue(a.isFinishing());
    }

    @Test
    public void botoesDaNotificacaoAceitamNaTelaERecusamDireto() throws Exception {
        servidor.responder("POST", ACEITAR, 200, "{\"sucesso\":true}");
        Notificacoes.corridaNova(app, SOL, "");
        Notification n = nm.getNotification("corrida", 5);
        assertEquals("Aceitar", n.actions[0].title.toString());
        // getSavedIntent reads the Intent wrapped in the action's PendingIntent. The Aceitar
        // action targets the call screen, not a receiver.
        Intent aceitar = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        assertEquals(CorridaChamandoActivity.class.getName(), aceitar.getComponent().getClassName());
        // Opening the screen with that saved intent alone, with no click, is enough to send the
        // accept request.
        abrir(aceitar);
        servidor.esperar("POST", ACEITAR);

        // O Robolectric não entrega ao receiver do manifesto sem intent-filter: registra como o Android faria.
        app.registerReceiver(new AcaoCorridaReceiver(), new IntentFilter(AcaoCorridaReceiver.RECUSAR),
                Context.RECEIVER_NOT_EXPORTED);

        // Recusar: para o alerta, tira a notificação, fecha a tela aberta e avisa o servidor.
        Corrida lua = new Corrida(6, "Lua", "", "", 9, -1, Double.NaN, Double.NaN);
        // Ride 6 has empty addresses, no delivery distance (-1) and NaN store coordinates.
        Notificacoes.corridaNova(app, lua, "");
        Button aceitarLua = botao(abrir(intent(lua)), "ACEITAR");
        // An empty speech text still starts the vibration, which the refuse action must then stop.
        Alerta.tocar(app, "");
        Vibrator vibrador = app.getSystemService(VibratorManager.class).getDefaultVibrator();
        assertTrue(shadowOf(vibrador).isVibrating());
        assertEquals("Recusar", nm.getNotification("corrida", 6).actions[1].title.toString());
        // Firing Recusar reaches AcaoCorridaReceiver. It stops the vibration and removes
        // notification 6. The open screen for ride 6 shows the taken-by-another text, and the
        // refuse is posted with the token.
        nm.getNotification("corrida", 6).actions[1].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(vibrador).isVibrating());
        assertNull(nm.getNotification("corrida", 6));
        assertEquals("Outro motoboy pegou essa corrida.", aceitarLua.getText().toString());
        assertEquals("Bearer tok", servidor.esperar("POST", "/api/rapid/corridas/6/recusar").autorizacao);

        // A corrida de teste nunca vai para o servidor.
        Notificacoes.corridaNova(app, Corrida.teste(), "");
        // The test ride uses Corrida.ID_TESTE, which is -1 in intents. Refusing it removes its
        // notification, and 300 ms later no recorded request path contains "/-1/".
        nm.getNotification("corrida", Corrida.ID_TESTE).actions[1].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(nm.getNotification("corrida", Corrida.ID_TESTE));
        Thread.sleep(300);
        assertTrue(servidor.pedidos.stream().noneMatch(p -> p.caminho.contains("/-1/")));
    }
}
