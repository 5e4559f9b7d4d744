/*
 * Keeps the courier online as a foreground service: each start saves the token and ride flag from
 * the intent, goes foreground, opens a Socket.IO connection and registers for location updates.
 * Socket events and a one-minute timer both trigger a background fetch of available rides. The
 * first ride id not seen before is announced on the main thread. Location fixes go to the tracking
 * endpoint during a ride and, throttled, to the region endpoint otherwise.
 */
package tech.pellavel.rapid;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Serviço em primeiro plano que mantém o motoboy online, recebe chamadas de corrida e envia a localização. */
public final class RapidTrackingService extends Service implements LocationListener {
  private static final String TAG = "RapidServico";
  private static final long VERIFICAR_MS = 60_000L;
  private static final long REGIAO_MIN_MS = 60_000L;

  /**
   * Static and volatile so other classes can read the latest fix; written by onLocationChanged on
   * the main looper.
   */
  static volatile Location ultimaPosicao;

  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Ride ids already announced, kept in insertion order so the oldest can be evicted; shared by
   * fetch threads, hence the synchronized wrapper plus explicit locking.
   */
  private final Set<Integer> jaChamadas = Collections.synchronizedSet(new LinkedHashSet<>());
  private Socket socket;
  private volatile boolean emCorrida;
  /**
   * Shared by the timer and the location callback so both throttle region posts against the same
   * moment.
   */
  private long ultimaRegiaoEnviada;
  /**
   * Together with modoLocalizacaoCorrida, records whether updates are registered and in which
   * mode, so ajustarLocalizacao re-registers only when the ride flag changes.
   */
  private boolean localizacaoLigada;
  private boolean modoLocalizacaoCorrida;

  @Nullable @Override public IBinder onBind(Intent intent) { return null; }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && intent.hasExtra("token")) Config.salvarToken(this, intent.getStringExtra("token"));
    if (intent != null && intent.hasExtra("rastrear")) Config.marcarEmCorrida(this, intent.getBooleanExtra("rastrear", false));
    // Read back from Config, so the mode survives a restart whose intent is null or lacks the
    // extra.
    emCorrida = Config.emCorrida(this);
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        startForeground(1, Notificacoes.servico(this, emCorrida), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
      else startForeground(1, Notificacoes.servico(this, emCorrida));
    } catch (Exception e) {
      // If going foreground fails, the user is warned and the service stops without asking to be
      // restarted.
      Log.w(TAG, "Não iniciou em primeiro plano", e);
      Notificacoes.aviso(this, 2, "Rapid parou de receber corridas",
        "Toque para abrir o Rapid e ficar online de novo.", null);
      stopSelf();
      return START_NOT_STICKY;
    }
    // Without a token there is nothing to authenticate with, so the service stops.
    if (Config.token(this).isEmpty()) { stopSelf(); return START_NOT_STICKY; }
    Config.marcarOnline(this, true);
    conectar();
    ajustarLocalizacao();
    // Removing first keeps a single timer chain when start commands repeat.
    handler.removeCallbacks(verificar);
    handler.postDelayed(verificar, VERIFICAR_MS);
    return START_STICKY;
  }

  private final Runnable verificar = new Runnable() {
    @Override public void run() {
      if (socket == null || !socket.connected()) conectar();
      procurarCorridasNovas(0);
      Location pos = ultimaPosicao;
      // Resends the last known position when fixes stop arriving, but only after 120 s, twice the
      // callback's 60 s throttle: with the last post at t=0 and no new fix, the tick at t=120 s
      // posts again.
      if (!emCorrida && pos != null && System.currentTimeMillis() - ultimaRegiaoEnviada >= 120_000L) {
        ultimaRegiaoEnviada = System.currentTimeMillis();
        enviar("/api/rapid/me/regiao", pos);
      }
      handler.postDelayed(this, VERIFICAR_MS);
    }
  };

  private synchronized void conectar() {
    try {
      // Returns early when already connected; otherwise the old socket is torn down so listeners
      // are not registered twice.
      if (socket != null && socket.connected()) return;
      desconectar();
      IO.Options o = new IO.Options();
      // URL-encoding keeps characters such as & or = in the token from breaking the query.
      o.query = "rapid=motoboy&token=" + URLEncoder.encode(Config.token(this), StandardCharsets.UTF_8.name());
      // Retries without limit, with the delay growing from 1 s and capped at 8 s.
      o.reconnection = true; o.reconnectionAttempts = Integer.MAX_VALUE;
      o.reconnectionDelay = 1000; o.reconnectionDelayMax = 8000; o.timeout = 20000;
      socket = IO.socket(Config.servidor(), o);
      // Each connect or reconnect fetches rides that may have been missed while offline.
      socket.on(Socket.EVENT_CONNECT, args -> procurarCorridasNovas(0));
      socket.on("rapid:nova_corrida", args -> {
        JSONObject d = args.length > 0 && args[0] instanceof JSONObject ? (JSONObject) args[0] : null;
        // A non-zero id lets the fetch run even during a ride; a missing payload gives 0.
        procurarCorridasNovas(d == null ? 0 : d.optInt("corrida_id", 0));
      });
      socket.on("rapid:corrida_retirada", args -> {
        JSONObject d = args.length > 0 && args[0] instanceof JSONObject ? (JSONObject) args[0] : null;
        if (d != null) handler.post(() -> corridaRetirada(d.optInt("corrida_id", 0)));
      });
      socket.connect();
    } catch (Exception e) { Log.e(TAG, "Socket não iniciou", e); }
  }

  private synchronized void desconectar() {
    if (socket == null) return;
    try { socket.off(); socket.disconnect(); } catch (Exception ignored) {}
    socket = null;
  }

  /**
   * An id of 0 marks a routine check, skipped during a ride. Only the first unseen ride in the
   * list is called per fetch, and the list is not matched against idEsperado.
   */
  private void procurarCorridasNovas(int idEsperado) {
    if (emCorrida && idEsperado == 0) return;
    new Thread(() -> {
      Api.Resposta r = Api.get(this, "/api/rapid/corridas/disponiveis");
      // A 401 ends the session on the main thread.
      if (r.status == 401) { handler.post(this::sessaoExpirou); return; }
      if (!r.ok()) return;
      JSONArray lista = r.json.optJSONArray("dados");
      if (lista == null) return;
      for (int k = 0; k < lista.length(); k++) {
        Corrida c = Corrida.deJson(lista.optJSONObject(k));
        if (c.id <= 0) continue;
        synchronized (jaChamadas) {
          if (!jaChamadas.add(c.id)) continue;
          // Evicts the oldest id, so adding a 201st id drops the first.
          if (jaChamadas.size() > 200) jaChamadas.remove(jaChamadas.iterator().next());
        }
        handler.post(() -> chamar(c));
        return;
      }
    }, "rapid-corridas").start();
  }

  private void chamar(Corrida c) {
    Notificacoes.corridaNova(this, c, "");
    Alerta.tocar(this, c.fala());
    // The call screen opens only while the main screen is visible; otherwise the notification and
    // sound carry the call.
    if (MainActivity.visivel) {
      Intent tela = new Intent(this, CorridaChamandoActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      c.colocarNo(tela);
      try { startActivity(tela); } catch (Exception e) { Log.w(TAG, "Não abriu a chamada", e); }
    }
  }

  private void sessaoExpirou() {
    Config.sair(this);
    Notificacoes.aviso(this, 2, "Entre de novo no Rapid",
      "Sua sessão expirou e você parou de receber corridas. Toque para entrar.", null);
    stopSelf();
  }

  private void corridaRetirada(int corridaId) {
    if (corridaId <= 0) return;
    Notificacoes.tirarCorrida(this, corridaId);
    // Limited to this package so only the app's own call screen receives the close request.
    sendBroadcast(new Intent(CorridaChamandoActivity.FECHAR).setPackage(getPackageName())
      .putExtra("corrida_id", corridaId));
  }

  private boolean temPermissao() {
    return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
      || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
  }

  private void ajustarLocalizacao() {
    // Nothing to do when updates are already registered in the current mode.
    if (localizacaoLigada && modoLocalizacaoCorrida == emCorrida) return;
    LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
    if (lm == null || !temPermissao()) return;
    try {
      lm.removeUpdates(this);
      if (emCorrida) {
        // During a ride, GPS fixes every 5 s or 10 m.
        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 10, this, Looper.getMainLooper());
      } else {
        // Off a ride, the network provider is used when enabled, every 90 s with no distance
        // filter.
        String provedor = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
        lm.requestLocationUpdates(provedor, 90_000L, 0f, this, Looper.getMainLooper());
      }
      localizacaoLigada = true;
      modoLocalizacaoCorrida = emCorrida;
    } catch (SecurityException e) { Log.w(TAG, "Sem permissão de localização agora", e); }
    // Refreshes the notification for the current mode even when registration was skipped for lack
    // of permission.
    Notificacoes.gerente(this).notify(1, Notificacoes.servico(this, emCorrida));
  }

  @Override public void onLocationChanged(@NonNull Location l) {
    ultimaPosicao = l;
    if (emCorrida) enviar("/api/rapid/localizacao", l);
    else if (System.currentTimeMillis() - ultimaRegiaoEnviada >= REGIAO_MIN_MS) {
      ultimaRegiaoEnviada = System.currentTimeMillis();
      enviar("/api/rapid/me/regiao", l);
    }
  }

  /**
   * Each post runs on its own thread, and failures are only logged.
   */
  private void enviar(String caminho, Location l) {
    new Thread(() -> {
      try { Api.post(this, caminho,
        new JSONObject().put("lat", l.getLatitude()).put("lng", l.getLongitude())); }
      catch (Exception e) { Log.w(TAG, "Posição não enviada", e); }
    }, "rapid-posicao").start();
  }

  @Override public void onProviderEnabled(@NonNull String provider) {}
  @Override public void onProviderDisabled(@NonNull String provider) {}
  @Override public void onStatusChanged(String provider, int status, Bundle extras) {}

  @Override public void onDestroy() {
    // Drops the pending timer and posted calls so nothing runs after destruction.
    handler.removeCallbacksAndMessages(null);
    desconectar();
    try {
      LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
      if (lm != null) lm.removeUpdates(this);
    } catch (Exception ignored) {}
    Alerta.parar();
    super.onDestroy();
  }
}
