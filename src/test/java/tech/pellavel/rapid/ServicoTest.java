/*
 * Runs RapidTrackingService under Robolectric the way the page and Android would drive it.
 * online() calls the bridge's ficarOnline and takes the intent Robolectric recorded instead of
 * starting a service. It hands that intent to one ServiceController through iniciar, which also
 * delivers later intents to the same instance. verificar advances the main looper 60 s to reach
 * the periodic check, and evento calls the listeners the service registered on its Socket.IO
 * socket. The tests cover the foreground start, new and withdrawn rides, an expired session, a
 * refused foreground start, location uploads, tracking mode and BootReceiver.
 */
package tech.pellavel.rapid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.speech.tts.TextToSpeech;

import io.socket.client.Socket;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

/** O serviço online: ficar online, corridas novas, sessão, localização, rastreio e o boot. */
@RunWith(RobolectricTestRunner.class)
public class ServicoTest {

    /**
     * The open-ride list the periodic check requests. The tests show each ride in its dados array
     * gets a notification once.
     */
    private static final String DISPONIVEIS = "/api/rapid/corridas/disponiveis";

    private final ServidorTeste servidor = ServidorTeste.unico();
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager nm = shadowOf(app.getSystemService(NotificationManager.class));
    /**
     * Stays null until the first intent. iniciar creates it once so that later intents reach the
     * running instance.
     */
    private ServiceController<RapidTrackingService> servico;

    @After
    public void fechar() {
        // The service, the alert and the static visivel flag all outlive a test unless reset here.
        if (servico != null) servico.destroy();
        Alerta.parar();
        MainActivity.visivel = false;
    }

    /** Abre o app e fica online pela ponte, como a página faz; o serviço recebe a intent pedida. */
    private RapidTrackingService online(String token) {
        ponte().ficarOnline(token);
        // ficarOnline only calls startForegroundService. Robolectric records that intent without
        // running anything, so it is taken here and delivered by hand.
        return iniciar(shadowOf(app).getNextStartedService());
    }

    private static Ponte ponte() {
        // Each call builds a new MainActivity and takes the RapidNative bridge its WebView
        // exposes.
        return IniciarRapid.ponte(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    private RapidTrackingService iniciar(Intent intent) {
        if (servico == null) servico = Robolectric.buildService(RapidTrackingService.class, intent).create();
        // startCommand(0, 1) runs onStartCommand with no flags and start id 1, as Android does for
        // each start request.
        return servico.withIntent(intent).startCommand(0, 1).get();
    }

    private static void verificar() {
        // Sixty seconds of looper time. The first test shows the open-ride list is not requested
        // before this span and is requested after it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
    }

    private static String corrida(int id, String loja) {
        // One ride of the list, with only id and store name varying. The value 14.3 and the
        // distance 2.4 stay fixed.
        return "{\"id\":" + id + ",\"loja_nome\":\"" + loja + "\",\"valor_corrida\":14.3,\"distancia_km\":2.4}";
    }

    /** Chama o ouvinte que o serviço registrou no socket, como o Socket.IO faz ao receber o evento. */
    private static void evento(RapidTrackingService s, String nome, JSONObject dados) throws Exception {
        // The socket field is private, so reflection reads it. The first listener registered for
        // the event name gets the JSON object.
        Field f = RapidTrackingService.class.getDeclaredField("socket");
        f.setAccessible(true);
        ((Socket) f.get(s)).listeners(nome).get(0).call(dados);
    }

    private String textoServico() {
        // Id 1 is the foreground notification, and its text tells waiting apart from tracking.
        // Null means it is not posted.
        return nm.getNotification(1) == null ? null
                : nm.getNotification(1).extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void ficarOnlineVaiParaPrimeiroPlanoConectaComOTokenEVerificaACada60s() {
        // A token with a space and an ampersand checks the encoding. The socket query must carry
        // tok%201%26x, while the Authorization header keeps the raw value.
        RapidTrackingService s = online("tok 1&x");
        assertEquals(1, shadowOf(s).getLastForegroundNotificationId());
        assertTrue(Config.estavaOnline(app));
        assertEquals("tok 1&x", Config.token(app));
        // O socket conecta com o token na query, codificado.
        ServidorTeste.esperarQue(() -> servidor.pedidos.stream().anyMatch(p -> p.caminho.equals("/socket.io/")
                && p.consulta.contains("rapid=motoboy") && p.consulta.contains("token=tok%201%26x")));

        // No list request happens before the first 60 s have passed.
        assertNull(servidor.pedido("GET", DISPONIVEIS));
        verificar();
        assertEquals("Bearer tok 1&x", servidor.esperar("GET", DISPONIVEIS).autorizacao);
    }

    @Test
    public void corridaNovaEAnunciadaUmaVezComNotificacaoAlertaETelaDoChamando() throws Exception {
        // Makes pt-BR available to the TextToSpeech shadow so the ride can be spoken.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("pt", "BR"));
        servidor.responder("GET", DISPONIVEIS, 200,
                "{\"sucesso\":true,\"dados\":[" + corrida(5, "Sol") + "," + corrida(6, "Lua") + "]}");
        List<MediaPlayer> sirene = new ArrayList<>();
        // Keeps each MediaPlayer that gets created, so the siren can be found later.
        ShadowMediaPlayer.setCreateListener((player, sombra) -> sirene.add(player));
        // Registers the siren resource with a 60 000 ms duration so the MediaPlayer shadow can
        // load and start it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app,
                Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.sirene)),
                new ShadowMediaPlayer.MediaInfo(60_000, 0));
        MainActivity.visivel = true;
        RapidTrackingService s = online("tok");

        // After this event the service fetches the list. Only ride 5 gets a notification now, and
        // ride 6 waits for a later check.
        evento(s, "rapid:nova_corrida", new JSONObject().put("corrida_id", 5));
        ServidorTeste.esperarQue(() -> nm.getNotification("corrida", 5) != null);
        Notification n = nm.getNotification("corrida", 5);
        assertEquals("Nova corrida: Sol", n.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(n.fullScreenIntent);
        assertEquals(2, n.actions.length);
        assertNull("só a primeira corrida ainda não anunciada", nm.getNotification("corrida", 6));
        // The call screen is started for ride 5, with MainActivity marked visible.
        Intent tela = shadowOf(app).getNextStartedActivity();
        assertEquals(CorridaChamandoActivity.class.getName(), tela.getComponent().getClassName());
        assertEquals(5, tela.getIntExtra("corrida_id", 0));

        // Vibra, fala e depois toca; tudo para em 30 s.
        Vibrator vibrador = app.getSystemService(VibratorManager.class).getDefaultVibrator();
        assertTrue(shadowOf(vibrador).isVibrating());
        TextToSpeech voz = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // TextToSpeech initializes asynchronously, so the test fires onInit by hand. Only then is
        // the ride's fala spoken, and no siren exists yet.
        shadowOf(voz).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(Corrida.deJson(new JSONObject(corrida(5, "Sol"))).fala(), shadowOf(voz).getLastSpokenText());
        assertTrue(sirene.isEmpty());
        // Finishing the utterance with id "corrida" creates and starts the siren once the main
        // looper runs.
        shadowOf(voz).getUtteranceProgressListener().onDone("corrida");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(sirene.get(0)).getState());
        assertTrue(Alerta.tocando());
        // Idling exactly DURACAO_MS ends the alert. tocando() and the vibrator must both be off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Alerta.DURACAO_MS));
        assertFalse(Alerta.tocando());
        assertFalse(shadowOf(vibrador).isVibrating());

        // A próxima verificação anuncia a 6; a seguinte não anuncia nada de novo.
        app.getSystemService(NotificationManager.class).cancelAll();
        // Every notification was cleared, so a check that announced ride 5 again would make it
        // reappear.
        verificar();
        ServidorTeste.esperarQue(() -> nm.getNotification("corrida", 6) != null);
        // Clearing the recorded requests makes esperar wait for the GET of the third check, not an
        // old one.
        servidor.pedidos.clear();
        verificar();
        servidor.esperar("GET", DISPONIVEIS);
        // The 300 ms plus an idle let the reply be handled. Ride 5 must stay absent, which shows a
        // ride is announced only once.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(nm.getNotification("corrida", 5));
    }

    @Test
    public void corridaRetiradaTiraANotificacaoEAvisaATelaAberta() throws Exception {
        RapidTrackingService s = online("tok");
        // The notification is posted directly. The service never saw ride 8 in a list.
        Notificacoes.corridaNova(app, new Corrida(8, "Sol", "", "", 10, -1, Double.NaN, Double.NaN), "");

        evento(s, "rapid:corrida_retirada", new JSONObject().put("corrida_id", 8));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(nm.getNotification("corrida", 8));
        // The first broadcast the app sent is FECHAR for ride 8, which tells an open call screen
        // to close.
        Intent fechar = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(CorridaChamandoActivity.FECHAR, fechar.getAction());
        assertEquals(8, fechar.getIntExtra("corrida_id", 0));
    }

    @Test
    public void sessaoExpiradaSaiAvisaEParaOServico() {
        // A 401 on the list means the session has ended.
        servidor.responder("GET", DISPONIVEIS, 401, "{\"sucesso\":false}");
        RapidTrackingService s = online("tok");
        verificar();
        // The notice follows an asynchronous request, so the test waits for id 2 to appear.
        ServidorTeste.esperarQue(() -> nm.getNotification(2) != null);
        assertEquals("Entre de novo no Rapid", nm.getNotification(2).extras.getString(Notification.EXTRA_TITLE));
        // The token is emptied, the online flag cleared and the service stops itself.
        assertEquals("", Config.token(app));
        assertFalse(Config.estavaOnline(app));
        assertTrue(shadowOf(s).isStoppedBySelf());
    }

    @Test
    public void semPrimeiroPlanoAvisaEPara() {
        // Built without an intent so the shadow can be set to throw before the first start
        // command.
        servico = Robolectric.buildService(RapidTrackingService.class).create();
        shadowOf(servico.get()).setThrowInStartForeground(new SecurityException("sem permissão"));
        servico.withIntent(new Intent().putExtra("token", "tok")).startCommand(0, 1);
        // A SecurityException from startForeground ends in notice 2 and stopSelf, and the online
        // flag is cleared.
        assertEquals("Rapid parou de receber corridas",
                nm.getNotification(2).extras.getString(Notification.EXTRA_TITLE));
        assertTrue(shadowOf(servico.get()).isStoppedBySelf());
        assertFalse(Config.estavaOnline(app));
    }

    private static Location fixo(String provedor, double lat) {
        Location l = new Location(provedor);
        l.setLatitude(lat);
        l.setLongitude(-46.6);
        return l;
    }

    @Test
    public void localizacaoParadaVaiParaARegiaoUmaVezPorMinutoEEmCorridaACadaFix() throws Exception {
        // Grants fine location so the service can receive fixes.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = app.getSystemService(LocationManager.class);
        online("tok");
        // The fix goes through the network provider when the shadow reports it enabled, and
        // through GPS otherwise.
        String provedor = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
        shadowOf(lm).simulateLocation(fixo(provedor, -23.1));
        // The first fix while waiting is posted to the region endpoint with its latitude.
        assertEquals(-23.1, new JSONObject(servidor.esperar("POST", "/api/rapid/me/regiao").corpo).getDouble("lat"), 0);
        // A second fix right after it must not be sent, because the region goes up at most once a
        // minute.
        shadowOf(lm).simulateLocation(fixo(provedor, -23.2));
        Thread.sleep(300);
        assertEquals(1, servidor.quantos("/api/rapid/me/regiao"));

        // The tracking intent reaches the same service. It asks GPS for updates every 5000 ms and
        // posts each fix to the location endpoint with lat and lng.
        iniciar(new Intent().putExtra("rastrear", true));
        assertEquals(5000, shadowOf(lm).getLegacyLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
        shadowOf(lm).simulateLocation(fixo(LocationManager.GPS_PROVIDER, -23.3));
        JSONObject corpo = new JSONObject(servidor.esperar("POST", "/api/rapid/localizacao").corpo);
        assertEquals(-23.3, corpo.getDouble("lat"), 0);
        assertEquals(-46.6, corpo.getDouble("lng"), 0);
    }

    @Test
    public void rastreioPelaPonteMudaONotificacaoEPulaAVerificacao() {
        online("tok");
        assertEquals("Esperando corridas novas.", textoServico());
        // The bridge call only records an intent. Delivering it switches the service to tracking
        // and rewrites notification 1.
        ponte().rastrearCorrida(true);
        iniciar(shadowOf(app).getNextStartedService());
        assertTrue(Config.emCorrida(app));
        assertEquals("Em corrida: enviando sua localização.", textoServico());

        // Em corrida, a verificação de 60 s não procura corridas.
        verificar();
        // While tracking, the 60 s check does not request the open-ride list.
        assertNull(servidor.pedido("GET", DISPONIVEIS));
    }

    @Test
    public void bootOuAtualizacaoOnlineComTokenAvisaQueEstaFora() {
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // With no token and not online, a boot posts no notice.
        new BootReceiver().onReceive(app, boot);
        assertNull("offline, sem aviso", nm.getNotification(2));

        Config.salvarToken(app, "tok");
        Config.marcarOnline(app, true);
        // An unrelated action posts no notice even when online with a token. An app update in the
        // same state posts notice 2.
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED));
        assertNull("outra ação, sem aviso", nm.getNotification(2));
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertEquals("Você está fora do Rapid", nm.getNotification(2).extras.getString(Notification.EXTRA_TITLE));
    }
}
