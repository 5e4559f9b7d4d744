/*
 * Hosts the Rapid web page in a full-screen WebView loaded from the configured server and links it
 * to Android: link routing, APK update downloads, photo picking, the camera permission and opening
 * rides named in intents. Ride ids from `corrida_aceita` or `corrida_id` extras are stored in
 * fields and turned into JavaScript only after `onPageFinished` sets `paginaCarregada`, so an
 * intent that arrives before the page loads waits until then. The file chooser keeps a single
 * pending `ValueCallback`, which `onActivityResult` answers. `visivel` is set in `onResume` and
 * cleared in `onPause`.
 */
package tech.pellavel.rapid;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import androidx.core.content.FileProvider;

import java.io.File;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class MainActivity extends Activity {
    /**
     * Built once at class load from `Config.servidor()` with a trailing slash, and loaded in
     * `onCreate`.
     */
    private static final String RAPID_URL = Config.servidor() + "/";
    /**
     * Request code for the camera or gallery activity; `onActivityResult` ignores results carrying
     * any other code.
     */
    private static final int REQ_ARQUIVO = 30;

    /** Ligado só enquanto a tela do Rapid está aberta e visível. */
    static volatile boolean visivel;

    private WebView webView;
    private Ponte ponte;
    /**
     * Holds at most one pending chooser request; opening a new chooser first answers the old one
     * with null.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * Set only when the camera intent is used, and used as the result when the returned intent has
     * no data URI.
     */
    private Uri fotoCameraUri;
    private int corridaAceitaId;
    /**
     * Both ids use 0 for "none" and are reset to 0 as soon as `abrirCorridaPendente` consumes
     * them, so each ride is opened once.
     */
    private int corridaPendenteId;
    /**
     * Set to true on the first page finish and never set back to false in this class.
     */
    private boolean paginaCarregada;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Notificacoes.criarCanais(this);
        if (BuildConfig.DEBUG) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        webView = createWebView();
        // Pads the WebView by the system bar insets so the page is not drawn under the status or
        // navigation bar.
        webView.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
        setContentView(webView);
        // The answer arrives in `onRequestPermissionsResult`, which hands it to the `Ponte`.
        pedirPermissaoCamera();
        // Runs before `loadUrl`, so at this point `abrirCorridaPendente` returns early and the ids
        // just wait for `onPageFinished`.
        processarIntent(getIntent());
        webView.loadUrl(RAPID_URL);

        // Android 13+: o botão voltar anda pelo histórico do WebView e só fecha o app
        // quando não há mais para onde voltar. Nas versões anteriores o onBackPressed
        // abaixo faz o mesmo.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, () -> {
                        if (webView.canGoBack()) {
                            webView.goBack();
                        } else {
                            finish();
                        }
                    });
        }
    }

    private WebView createWebView() {
        WebView view = new WebView(this);
        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setGeolocationEnabled(true);
        // File and content access are off and mixed content is blocked, so the page can reach only
        // network resources over the same scheme rules.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        // Needed for `onCreateWindow` below to be called when the page opens a new window or a
        // target=_blank link.
        settings.setSupportMultipleWindows(true);
        ponte = new Ponte(this);
        // Exposes the `Ponte` object to the page's JavaScript under the name `RapidNative`.
        view.addJavascriptInterface(ponte, "RapidNative");
        view.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            if (urlApkConfiavel(url)) {
                baixarAtualizacao(url, userAgent);
            } else {
                abrirNoNavegador(url);
            }
        });
        view.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest request) {
                // Returning true stops the WebView from loading the URL itself; false lets it
                // load.
                return tratarNavegacao(request.getUrl().toString());
            }

            @Override public void onPageFinished(WebView v, String url) {
                // Runs on every page finish, but because consumed ids are reset to 0, later calls
                // do nothing unless a new intent stored one.
                paginaCarregada = true;
                abrirCorridaPendente();
            }
        });
        view.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> callback, FileChooserParams params) {
                return abrirSeletorArquivo(callback, params.isCaptureEnabled());
            }

            @Override public boolean onCreateWindow(WebView v, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                WebView popup = new WebView(MainActivity.this);
                // The popup's client sends each link through the same tratarNavegacao check as the
                // main view. The popup is never shown, so a trusted link loads in the main view and
                // the popup is destroyed.
                popup.setWebViewClient(new WebViewClient() {
                    @Override public boolean shouldOverrideUrlLoading(WebView pv, WebResourceRequest request) {
                        String url = request.getUrl().toString();
                        // A false result means a trusted, non-APK address, which is loaded in the
                        // main view `v`; every other case has already been handled by
                        // `tratarNavegacao`.
                        if (!tratarNavegacao(url)) v.loadUrl(url);
                        // Destruction is posted so it happens after this callback has returned
                        // instead of inside the popup's own call.
                        v.post(pv::destroy);
                        return true;
                    }
                });
                ((WebView.WebViewTransport) resultMsg.obj).setWebView(popup);
                resultMsg.sendToTarget();
                return true;
            }
        });
        return view;
    }

    /**
     * Trata um link que o WebView encontrou – por toque, janela nova ou
     * redirecionamento. APK confiável baixa pelo gerenciador do Android; endereço
     * confiável segue no WebView; qualquer outro abre no navegador em vez de ficar
     * preso dentro do app.
     */
    private boolean tratarNavegacao(String url) {
        // For example, a trusted address whose path ends in `.apk` is downloaded, a trusted page
        // returns false and loads in place, and an untrusted one opens outside the app.
        if (urlApkConfiavel(url)) {
            baixarAtualizacao(url, null);
            return true;
        }
        if (trusted(url)) return false;
        abrirNoNavegador(url);
        return true;
    }

    private void abrirNoNavegador(String url) {
        try {
            // If no app can handle the URL, `startActivity` throws and the user sees a toast
            // instead.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception erro) {
            Toast.makeText(this, "Não foi possível abrir o link.", Toast.LENGTH_LONG).show();
        }
    }

    void baixarAtualizacao(String url, String userAgent) {
        // Checked again here so this method turns away untrusted links whatever its caller.
        if (!urlApkConfiavel(url)) {
            Toast.makeText(this, "Link de atualização inválido.", Toast.LENGTH_LONG).show();
            return;
        }
        try {
            // The `yyyyMMdd_HHmmss` stamp with `Locale.US` gives each download a file name that is
            // ASCII-only and distinct per second.
            String data = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
                    .format(new Date());
            String nomeArquivo = "Rapid-" + data + ".apk";
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setTitle("Atualização do Rapid");
            request.setDescription("Baixando a versão nova do Rapid");
            request.setMimeType("application/vnd.android.package-archive");
            // Allowed over metered connections but not while roaming.
            request.setAllowedOverMetered(true);
            request.setAllowedOverRoaming(false);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, nomeArquivo);
            if (userAgent != null && !userAgent.isEmpty()) {
                request.addRequestHeader("User-Agent", userAgent);
            }
            DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            if (manager == null) throw new IllegalStateException("DownloadManager indisponível");
            manager.enqueue(request);
            Toast.makeText(this, "Download iniciado. Ao terminar, toque na notificação para instalar.", Toast.LENGTH_LONG).show();
        } catch (Exception erro) {
            // Any failure while building or enqueuing the request falls back to opening the link
            // in the browser.
            abrirNoNavegador(url);
        }
    }

    /** Só baixa pelo gerenciador se for APK em endereço confiável; qualquer outro link abre
     *  no navegador. */
    private boolean urlApkConfiavel(String raw) {
        try {
            // `URI.create` throws on a malformed string, which ends in false. Only the path is
            // checked, so `/app.APK?v=2` passes while `/baixar?f=app.apk` does not.
            URI uri = URI.create(raw);
            String caminho = uri.getPath();
            return trusted(raw)
                    && caminho != null && caminho.toLowerCase(Locale.ROOT).endsWith(".apk");
        } catch (Exception erro) {
            return false;
        }
    }

    private boolean abrirSeletorArquivo(ValueCallback<Uri[]> callback, boolean captureSolicitado) {
        // Answers the earlier chooser request as cancelled before the new callback replaces it.
        if (filePathCallback != null) filePathCallback.onReceiveValue(null);
        filePathCallback = callback;
        fotoCameraUri = null;
        Intent alvo;

        // The camera is used only when the page asked for capture and the permission is already
        // granted; otherwise the gallery picker opens.
        if (captureSolicitado && checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File foto = criarArquivoFoto();

            // Falls back to the gallery when the photo file could not be prepared or no camera app
            // resolves the intent.
            if (foto != null && camera.resolveActivity(getPackageManager()) != null) {
                // `FileProvider` needs the authority to match a provider declared with
                // `getPackageName()` plus `.fileprovider`.
                fotoCameraUri = FileProvider.getUriForFile(
                        this, getPackageName() + ".fileprovider", foto);
                camera.putExtra(MediaStore.EXTRA_OUTPUT, fotoCameraUri);
                // Grants the camera app write access to the content URI so it can save the photo
                // there.
                camera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                alvo = camera;
            } else {
                alvo = criarIntentGaleria();
            }
        } else {
            alvo = criarIntentGaleria();
        }

        try {
            startActivityForResult(alvo, REQ_ARQUIVO);
            return true;
        } catch (Exception erro) {
            // Returning false tells the WebView that no chooser was shown, so the callback is
            // dropped here instead of waiting for a result.
            filePathCallback = null;
            return false;
        }
    }

    private Intent criarIntentGaleria() {
        Intent picker = new Intent(Intent.ACTION_GET_CONTENT);
        picker.addCategory(Intent.CATEGORY_OPENABLE);
        picker.setType("image/*");
        return picker;
    }

    private File criarArquivoFoto() {
        try {
            File dir = new File(getCacheDir(), "fotos");
            // The `mkdirs` result is not checked; the file itself is only named here and is
            // created by the camera app when it writes.
            if (!dir.exists()) dir.mkdirs();
            String nome = "foto_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".jpg";
            return new File(dir, nome);
        } catch (Exception erro) {
            return null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes, or arriving with no pending callback, are ignored.
        if (requestCode != REQ_ARQUIVO || filePathCallback == null) return;
        Uri[] resultado = null;
        if (resultCode == RESULT_OK) {
            // A gallery pick returns its URI in `data`; a camera capture with `EXTRA_OUTPUT`
            // usually returns no data, so the prepared `fotoCameraUri` is used. A cancelled result
            // stays null.
            if (data != null && data.getData() != null) resultado = new Uri[]{data.getData()};
            else if (fotoCameraUri != null) resultado = new Uri[]{fotoCameraUri};
        }
        // The callback is always answered once, even with null, and then cleared so a later
        // chooser starts fresh.
        filePathCallback.onReceiveValue(resultado);
        filePathCallback = null;
        fotoCameraUri = null;
    }

    private boolean trusted(String raw) {
        return Config.confiavel(raw);
    }

    private void processarIntent(Intent intent) {
        if (intent == null) return;
        // `corrida_aceita` takes precedence: when it is positive, `corrida_id` in the same intent
        // is ignored.
        int aceita = intent.getIntExtra("corrida_aceita", 0);
        if (aceita > 0) {
            corridaAceitaId = aceita;
            abrirCorridaPendente();
            return;
        }
        int corridaId = intent.getIntExtra("corrida_id", 0);
        if (corridaId <= 0) return;
        corridaPendenteId = corridaId;
        abrirCorridaPendente();
    }

    /**
     * Depois que a página carrega, exibe a corrida aceita ou leva à lista de corridas
     * disponíveis com a corrida da notificação marcada.
     */
    private void abrirCorridaPendente() {
        // Before the page has loaded this returns and leaves the ids stored for `onPageFinished`.
        if (!paginaCarregada || webView == null) return;

        // If two intents stored both ids, the accepted ride is shown first and the pending id
        // stays until the next call.
        if (corridaAceitaId > 0) {
            int id = corridaAceitaId;
            corridaAceitaId = 0;
            // Carrega a corrida ativa do histórico e exibe a corrida aceita.
            webView.evaluateJavascript(
                    "(async function(){if(!window.Rapid)return;"
                            + "await Rapid.carregarCorridaAtivaDoHistorico();"
                            + "var c=Rapid.corridasAtivas.get(" + id + ");"
                            + "if(c){Rapid.pararPollingCorridas();Rapid.exibirCorridaAtiva(c);}})();",
                    null);
            return;
        }

        if (corridaPendenteId <= 0) return;
        int corridaId = corridaPendenteId;
        corridaPendenteId = 0;

        // Stores the id under `rapid_corrida_notificacao` in `localStorage` before anything else,
        // so it is kept even when `window.Rapid` does not exist yet.
        String script = "(function(){"
                + "localStorage.setItem('rapid_corrida_notificacao','"
                + corridaId
                + "');"
                + "if(window.Rapid){"
                + "Rapid.mostrarTela('tela-home');"
                + "Rapid.carregarCorridasDisponiveis();"
                + "}"
                + "})();";

        webView.evaluateJavascript(script, null);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later `getIntent` calls see this one.
        setIntent(intent);
        processarIntent(intent);
    }

    private void pedirPermissaoCamera() {
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Request code 12 is what `Ponte.aoResponderPermissao` receives through
            // `onRequestPermissionsResult`.
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 12);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every permission result is forwarded by request code only; the grant results are not
        // passed on.
        if (ponte != null) ponte.aoResponderPermissao(requestCode);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Stays true from here until `onPause`, that is, only while this screen is in the
        // foreground.
        visivel = true;
        // Com a tela do Rapid na frente, tira a notificação de id 2.
        Notificacoes.gerente(this).cancel(2);
        // Ao voltar ao app, a Prontidão da página se atualiza.
        if (webView != null && paginaCarregada) {
            // Each name is checked first, so the call does nothing if `Prontidao` or its
            // `atualizar` is not defined on the page.
            webView.evaluateJavascript(
                    "window.Prontidao&&Prontidao.atualizar&&Prontidao.atualizar()", null);
        }
    }

    @Override
    protected void onPause() {
        visivel = false;
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Covers versions before Android 13 with the same history-first behaviour as the callback
        // registered in `onCreate`.
        if (webView.canGoBack()) webView.goBack();
        else super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Destroys the WebView so its resources are released with the activity.
        if (webView != null) webView.destroy();
        super.onDestroy();
    }
}
