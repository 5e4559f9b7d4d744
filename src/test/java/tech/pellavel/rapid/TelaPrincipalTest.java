/*
 * Robolectric tests that open MainActivity against the local test server and check what the page
 * and the app depend on: WebView setup and the RapidNative bridge, link routing including popups
 * and APK downloads, the file chooser's camera and gallery flows, JavaScript injected after load
 * or on a new intent, pause and resume effects, and bridge calls for going offline, logging out,
 * alert preferences, the test ride and permissions. The tests call the WebView clients directly
 * with hand-built request and chooser parameter objects. Each test gets the shared server already
 * cleared, and every test ends by stopping any alert.
 */
package tech.pellavel.rapid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** A tela principal (WebView) e a ponte "RapidNative" da página. */
@RunWith(RobolectricTestRunner.class)
public class TelaPrincipalTest {

    /**
     * JUnit creates a new instance per test, so this clears the shared server before each test and
     * makes sure rapid.url exists before any activity is built.
     */
    private final ServidorTeste servidor = ServidorTeste.unico();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow used to check which notifications are posted or cancelled.
     */
    private final ShadowNotificationManager nm = shadowOf(app.getSystemService(NotificationManager.class));

    @After
    public void fechar() {
        // Runs after every test so an alert started by the test ride cannot keep playing into the
        // next test.
        Alerta.parar();
    }

    private static ActivityController<MainActivity> abrir(Intent intent) {
        // setup() drives the activity through create, start and resume, so it is visible and the
        // page has been requested.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    private static WebView web(Activity a) {
        return IniciarRapid.web(a);
    }

    /**
     * Fixed main-frame GET with a user gesture and no redirect, so only the URL varies between
     * checks.
     */
    private static WebResourceRequest pedido(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void abrirOAppCarregaAPaginaComAPonteEPedeACamera() {
        MainActivity a = abrir(new Intent(Intent.ACTION_MAIN)).get();
        ShadowWebView web = shadowOf(web(a));
        // The page is expected at the server address read from rapid.url, plus "/".
        assertEquals(Config.servidor() + "/", web.getLastLoadedUrl());
        assertTrue(Config.servidor().startsWith("http://127.0.0.1:"));
        assertTrue(web.getJavascriptInterface("RapidNative") instanceof Ponte);
        assertEquals(Manifest.permission.CAMERA, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(Notificacoes.CANAL_CORRIDAS));
    }

    @Test
    public void linksConfiaveisFicamOutrosSaemEApkConfiavelBaixa() {
        MainActivity a = abrir(new Intent()).get();
        WebViewClient cliente = shadowOf(web(a)).getWebViewClient();
        WebView v = web(a);
        // Expects the trusted host to match regardless of letter case over https and stay in the
        // WebView (false), while the same host over plain http is handed to an outside app.
        assertFalse(cliente.shouldOverrideUrlLoading(v, pedido("https://RAPID.example/corridas")));
        assertTrue(cliente.shouldOverrideUrlLoading(v, pedido("http://rapid.example/corridas")));
        assertEquals("http://rapid.example/corridas", shadowOf(a).getNextStartedActivity().getDataString());

        // Popup: a janela nova segue a mesma regra.
        WebView.WebViewTransport transporte = v.new WebViewTransport();
        Message msg = Message.obtain(new Handler(Looper.getMainLooper()));
        msg.obj = transporte;
        // The arguments mean: not a dialog, opened by a user gesture.
        shadowOf(v).getWebChromeClient().onCreateWindow(v, false, true, msg);
        WebView janela = transporte.getWebView();
        WebViewClient popup = shadowOf(janela).getWebViewClient();
        // From the popup, an untrusted host also leaves through ACTION_VIEW.
        assertTrue(popup.shouldOverrideUrlLoading(janela, pedido("https://outro.example/")));
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());
        // O link confiável da janela nova abre na tela principal, e a janela escondida é destruída.
        assertTrue(popup.shouldOverrideUrlLoading(janela, pedido("https://rapid.example/loja")));
        assertEquals("https://rapid.example/loja", shadowOf(v).getLastLoadedUrl());
        // Destroying the hidden popup is posted to the main looper, so the check only passes after
        // idling it.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(janela).wasDestroyCalled());

        // Só o caminho terminado em .apk baixa (a query não conta); o resto do site fica no WebView.
        assertFalse(cliente.shouldOverrideUrlLoading(v, pedido("https://rapid.example/baixar?f=app.apk")));
        // Upper-case ".APK" in the path counts, and the query does not stop the download.
        assertTrue(cliente.shouldOverrideUrlLoading(v, pedido("https://rapid.example/Rapid.APK?v=2")));
        DownloadManager dm = app.getSystemService(DownloadManager.class);
        assertEquals(1, shadowOf(dm).getRequestCount());
        // The download gets the full URL, query included.
        assertEquals("https://rapid.example/Rapid.APK?v=2", shadowOf(shadowOf(dm).getRequest(0)).getUri().toString());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Download iniciado."));

        // The bridge rejects an update link on an untrusted host: a toast, and the request count
        // stays at 1.
        IniciarRapid.ponte(a).baixarAtualizacao("https://outro.example/Rapid.apk");
        assertEquals("Link de atualização inválido.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, shadowOf(dm).getRequestCount());
    }

    @Test
    public void fotoDaCameraPeloFileProviderOuGaleriaENullAoCancelar() throws Exception {
        // With camera permission granted and an activity filtering ACTION_IMAGE_CAPTURE with the
        // default category, the capture intent can resolve in Robolectric's package manager.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ComponentName appCamera = new ComponentName("com.camera", "com.camera.Foto");
        IntentFilter filtro = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filtro.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(appCamera);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(appCamera, filtro);
        MainActivity a = abrir(new Intent()).get();
        WebChromeClient cromo = shadowOf(web(a)).getWebChromeClient();
        // One-element array lets the lambda store what the callback receives; a later null there
        // shows cancellation passes null.
        Uri[][] recebido = new Uri[1][];
        ValueCallback<Uri[]> resposta = valor -> recebido[0] = valor;

        // Capture enabled leads to the camera intent; capture disabled (below) leads to
        // ACTION_GET_CONTENT.
        assertTrue(cromo.onShowFileChooser(web(a), resposta, parametros(true)));
        Intent camera = shadowOf(a).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri foto = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        // Stripping the generated "foto_…" file name leaves only the authority and the "fotos"
        // root to compare.
        assertEquals("content://tech.pellavel.rapid.fileprovider/fotos/", foto.toString().replaceAll("foto_.*", ""));
        // A câmera escreve pela URI e o arquivo fica em cache/fotos.
        try (OutputStream saida = app.getContentResolver().openOutputStream(foto)) {
            saida.write(new byte[]{1, 2, 3});
        }
        // The URI's last segment is the file name inside cache/fotos, which ties the content URI
        // to the real file.
        byte[] gravado = Files.readAllBytes(app.getCacheDir().toPath().resolve("fotos").resolve(foto.getLastPathSegment()));
        assertArrayEquals(new byte[]{1, 2, 3}, gravado);
        // RESULT_OK with no data intent: the page is expected to receive the EXTRA_OUTPUT URI
        // itself.
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{foto}, recebido[0]);

        assertTrue(cromo.onShowFileChooser(web(a), resposta, parametros(false)));
        Intent galeria = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, galeria.getAction());
        shadowOf(a).receiveResult(galeria, Activity.RESULT_CANCELED, null);
        assertNull(recebido[0]);
    }

    private static WebChromeClient.FileChooserParams parametros(boolean captura) {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            @Override public boolean isCaptureEnabled() { return captura; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
    }

    @Test
    public void abrirNaCorridaEsperaAPaginaCarregar() {
        // Started for accepted ride 7: no JavaScript may run before the page finishes loading.
        ActivityController<MainActivity> c = abrir(new Intent().putExtra("corrida_aceita", 7));
        WebView v = web(c.get());
        assertNull(shadowOf(v).getLastEvaluatedJavascript());
        shadowOf(v).getWebViewClient().onPageFinished(v, Config.servidor() + "/");
        // After onPageFinished the pending ride is opened through the page's script.
        assertTrue(shadowOf(v).getLastEvaluatedJavascript().contains("Rapid.corridasAtivas.get(7)"));

        // Once the page has loaded, a new intent injects at once, passing the ride id 9 as the
        // string '9'.
        c.newIntent(new Intent().putExtra("corrida_id", 9));
        assertTrue(shadowOf(v).getLastEvaluatedJavascript().contains("'rapid_corrida_notificacao','9'"));
    }

    @Test
    public void voltarAoAppTiraOAvisoEAtualizaAProntidao() {
        ActivityController<MainActivity> c = abrir(new Intent());
        WebView v = web(c.get());
        shadowOf(v).getWebViewClient().onPageFinished(v, Config.servidor() + "/");
        // Notification 2 is posted before the pause and resume cycle so the test can check that
        // resuming cancels it.
        Notificacoes.aviso(app, 2, "Você está fora do Rapid", "Toque aqui", null);
        c.pause().resume();
        assertNull(nm.getNotification(2));
        assertTrue(MainActivity.visivel);
        // Resuming with the page loaded asks the page to refresh readiness only if
        // Prontidao.atualizar exists.
        assertEquals("window.Prontidao&&Prontidao.atualizar&&Prontidao.atualizar()",
                shadowOf(v).getLastEvaluatedJavascript());
        c.pause();
        assertFalse(MainActivity.visivel);
    }

    @Test
    public void ficarOfflineESairPelaPonte() {
        MainActivity a = abrir(new Intent()).get();
        Config.salvarToken(a, "tok");
        Config.marcarOnline(a, true);
        Config.marcarEmCorrida(a, true);
        // Going offline clears the online flag and stops the tracking service but keeps the login
        // token.
        IniciarRapid.ponte(a).ficarOffline();
        assertFalse(Config.estavaOnline(a));
        assertEquals("tok", Config.token(a));
        assertEquals(RapidTrackingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        IniciarRapid.ponte(a).sair();
        // Logging out empties the token (""), clears the in-ride flag and stops the service again.
        assertEquals("", Config.token(a));
        assertFalse(Config.emCorrida(a));
        assertNotNull(shadowOf(app).getNextStoppedService());
    }

    @Test
    public void preferenciasDoAlertaPelaPonte() {
        MainActivity a = abrir(new Intent()).get();
        Ponte p = IniciarRapid.ponte(a);
        p.escolherSom("toque");
        assertEquals("toque", Config.somEscolhido(a));
        p.escolherSom("lixo");
        // An unknown sound name falls back to "alarme".
        assertEquals("alarme", Config.somEscolhido(a));
        p.falarCorrida(false);
        assertFalse(Config.falarCorrida(a));

        AudioManager am = app.getSystemService(AudioManager.class);
        am.setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
        // Volume is reported as a rounded percentage of the stream maximum; with a maximum of 7,
        // level 5 gives round(500/7) = round(71.4) = 71.
        assertEquals(Math.round(500f / am.getStreamMaxVolume(AudioManager.STREAM_ALARM)), p.volumeAlarme());
        p.volumeAlarmeNoMaximo();
        // Setting the alarm stream to its maximum reads back as 100.
        assertEquals(100, p.volumeAlarme());
        assertFalse(p.alertaTocando());
    }

    @Test
    public void corridaDeTesteAlertaChamaEAceitaSemServidor() {
        MainActivity a = abrir(new Intent()).get();
        // The test ride posts a notification tagged "corrida" with the test id, starts the alert
        // and launches the calling screen with corrida_id.
        IniciarRapid.ponte(a).corridaTeste();
        assertNotNull(nm.getNotification("corrida", Corrida.ID_TESTE));
        assertTrue(IniciarRapid.ponte(a).alertaTocando());
        Intent chamando = shadowOf(a).getNextStartedActivity();
        assertEquals(Corrida.ID_TESTE, chamando.getIntExtra("corrida_id", 0));

        // The calling screen is built from the same intent the bridge started.
        CorridaChamandoActivity tela = Robolectric.buildActivity(CorridaChamandoActivity.class, chamando).setup().get();
        Button aceitar = IniciarRapid.botao(tela.getWindow().getDecorView(), "ACEITAR");
        aceitar.performClick();
        assertEquals("Tudo certo! É assim que a corrida chega.", aceitar.getText().toString());
        assertFalse(IniciarRapid.ponte(a).alertaTocando());
        assertNull(nm.getNotification("corrida", Corrida.ID_TESTE));
        // The whole test ride, including accepting, makes no /api/ request to the server.
        assertTrue(servidor.pedidos.stream().noneMatch(p -> p.caminho.startsWith("/api/")));
    }

    @Test
    public void permissoesPelaPonteEAResposta() {
        MainActivity a = abrir(new Intent()).get();
        IniciarRapid.ponte(a).pedirPermissoes();
        org.robolectric.shadows.ShadowActivity.PermissionsRequest pedido = shadowOf(a).getLastRequestedPermission();
        assertEquals(Ponte.REQ_PERMISSOES, pedido.requestCode);
        // Expected request: fine and coarse location plus notification permission, under the
        // bridge's request code.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS},
                pedido.requestedPermissions);

        int[] sim = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        a.onRequestPermissionsResult(Ponte.REQ_PERMISSOES, pedido.requestedPermissions, sim);
        // All granted while offline: the tracking service is not started.
        assertNull("offline, o serviço não recomeça", shadowOf(app).getNextStartedService());
        Config.marcarOnline(a, true);
        // Even while online, a result with another request code leaves the service alone.
        a.onRequestPermissionsResult(12, new String[]{Manifest.permission.CAMERA}, new int[]{0});
        assertNull("outro pedido não mexe no serviço", shadowOf(app).getNextStartedService());
        a.onRequestPermissionsResult(Ponte.REQ_PERMISSOES, pedido.requestedPermissions, sim);
        // Same grants with the bridge's code while online: the tracking service starts.
        assertEquals(RapidTrackingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
