package tech.pellavel.rapid;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.JavascriptInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * A ponte "RapidNative" da página com o celular: ficar online, o rastreio da corrida, sair,
 * as preferências do alerta, a prontidão, a corrida de teste, a atualização e as permissões.
 * Os métodos chegam num thread do WebView, não no principal.
 */
final class Ponte {

    /** Request code dos pedidos de permissão feitos pela ponte. */
    static final int REQ_PERMISSOES = 40;

    private final MainActivity tela;

    Ponte(MainActivity tela) {
        this.tela = tela;
    }

    private Intent servico() {
        return new Intent(tela, RapidTrackingService.class);
    }

    /** Depois do login: liga o serviço com o token da sessão. */
    @JavascriptInterface
    public void ficarOnline(String token) {
        tela.startForegroundService(servico().putExtra("token", token));
    }

    /** Liga ou desliga o envio da localização da corrida em andamento. */
    @JavascriptInterface
    public void rastrearCorrida(boolean rastrear) {
        tela.startForegroundService(servico().putExtra("rastrear", rastrear));
    }

    @JavascriptInterface
    public void ficarOffline() {
        Config.marcarOnline(tela, false);
        tela.stopService(servico());
    }

    @JavascriptInterface
    public void sair() {
        Config.sair(tela);
        tela.stopService(servico());
    }

    /** "alarme", "toque" ou "notificacao"; o Config cuida de valor desconhecido. */
    @JavascriptInterface
    public void escolherSom(String som) {
        Config.prefs(tela).edit().putString("alert-sound", som).apply();
    }

    @JavascriptInterface
    public void falarCorrida(boolean falar) {
        Config.prefs(tela).edit().putBoolean("falar-corrida", falar).apply();
    }

    @JavascriptInterface
    public int volumeAlarme() {
        return Alerta.volumeAlarmePct(tela);
    }

    @JavascriptInterface
    public void volumeAlarmeNoMaximo() {
        Alerta.volumeAlarmeNoMaximo(tela);
    }

    @JavascriptInterface
    public boolean alertaTocando() {
        return Alerta.tocando();
    }

    /** A corrida fictícia: notificação, alerta e tela do chamando, sem chamar o servidor. */
    @JavascriptInterface
    public void corridaTeste() {
        tela.runOnUiThread(() -> {
            Corrida teste = Corrida.teste();
            Notificacoes.corridaNova(tela, teste, "Corrida de teste: nada vai para o servidor.");
            Alerta.tocar(tela, teste.fala());
            Intent chamando = new Intent(tela, CorridaChamandoActivity.class);
            teste.colocarNo(chamando);
            tela.startActivity(chamando);
        });
    }

    /** O link da versão nova do app; a MainActivity confere se é confiável. */
    @JavascriptInterface
    public void baixarAtualizacao(String url) {
        tela.runOnUiThread(() -> tela.baixarAtualizacao(url, null));
    }

    /** Pede a localização que falta (e as notificações, no Android 13+). */
    @JavascriptInterface
    public void pedirPermissoes() {
        List<String> faltam = new ArrayList<>();
        faltam.add(Manifest.permission.ACCESS_FINE_LOCATION);
        faltam.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) faltam.add(Manifest.permission.POST_NOTIFICATIONS);
        faltam.removeIf(p -> tela.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED);
        if (!faltam.isEmpty()) tela.requestPermissions(faltam.toArray(new String[0]), REQ_PERMISSOES);
    }

    /** Resposta dos pedidos: online, o serviço recomeça e liga a localização se puder. */
    void aoResponderPermissao(int requestCode) {
        if (requestCode == REQ_PERMISSOES && Config.estavaOnline(tela)) {
            tela.startForegroundService(servico());
        }
    }
}
