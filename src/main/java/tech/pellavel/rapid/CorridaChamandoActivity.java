package tech.pellavel.rapid;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import androidx.core.content.ContextCompat;

/**
 * A tela que "chama" o motoboy pra uma corrida nova: cobre a tela (até por cima do
 * bloqueio de tela) e conta 30 segundos pra decidir. No toque em ACEITAR
 * a corrida é confirmada no servidor e o Rapid abre na corrida aceita.
 */
public final class CorridaChamandoActivity extends Activity {

    /**
     * Action of the broadcast that closes this screen. The receiver below ignores it unless
     * corrida_id matches the ride on screen and no decision has been made yet.
     */
    static final String FECHAR = "tech.pellavel.rapid.FECHAR_CORRIDA";

    private static final int LARANJA = 0xfff97316;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private Corrida corrida;
    /**
     * Set once the rider accepts or refuses, or the screen closes by timeout or broadcast. After
     * that, taps, new intents, the timer and the broadcast no longer act.
     */
    private boolean decidiu;

    private TextView textoTempo;
    private ProgressBar barra;
    private Button botaoAceitar;
    private CountDownTimer relogio;

    /** Se outro motoboy aceitar enquanto esta tela está aberta, encerra aqui também. */
    private final BroadcastReceiver fechar = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (corrida != null
                    && intent.getIntExtra("corrida_id", 0) == corrida.id
                    && !decidiu) {
                encerrar("Outro motoboy pegou essa corrida.");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        acenderPorCimaDoBloqueio();

        // With no ride in the intent the screen closes before the receiver is registered.
        // onDestroy allows for that case.
        if (!carregar(getIntent())) {
            finish();
            return;
        }

        // Registered only once a ride is loaded. Being not exported, other apps cannot deliver
        // this close action.
        ContextCompat.registerReceiver(this, fechar, new IntentFilter(FECHAR),
                ContextCompat.RECEIVER_NOT_EXPORTED);

        // On Android 13+ back arrives here. It stops the alert and closes without answering the
        // ride.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, () -> {
                        Alerta.parar();
                        finish();
                    });
        }
    }

    /** Quando o motoboy toca na notificação com a tela já aberta, traz a corrida nova. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // After a decision the current ride stays, and new intents are ignored until the screen
        // closes.
        if (!decidiu) carregar(intent);
    }

    /** Lê o intent e monta a tela da corrida. Devolve false quando o intent não traz corrida. */
    private boolean carregar(Intent intent) {
        Corrida nova = Corrida.doIntent(intent);
        if (nova == null) return false;

        // A mesma corrida (ex.: o usuário reabriu pela notificação de novo): não repinta
        // nem reinicia a contagem, só olha se já vem com aceitar_agora.
        if (corrida == null || corrida.id != nova.id) {
            corrida = nova;
            montarTela();
        }

        // aceitar_agora accepts even when the ride is already on screen. aceitar returns early
        // after a decision, so repeated intents accept only once.
        if (intent.getBooleanExtra("aceitar_agora", false)) {
            aceitar();
        }
        return true;
    }

    private void acenderPorCimaDoBloqueio() {
        // setShowWhenLocked and setTurnScreenOn exist from API 27. Older versions need the window
        // flags instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        // Keeps the display on while the 30 s countdown runs.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private int dp(int v) {
        // Example: dp(24) at density 2.75 gives 66 px.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    private TextView texto(String s, int sp, int cor, boolean negrito) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(cor);
        if (negrito) t.setTypeface(Typeface.DEFAULT_BOLD);
        return t;
    }

    private GradientDrawable fundo(int cor, int raio) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(cor);
        g.setCornerRadius(dp(raio));
        return g;
    }

    private void montarTela() {
        LinearLayout raiz = new LinearLayout(this);
        raiz.setOrientation(LinearLayout.VERTICAL);
        raiz.setBackgroundColor(0xff0b0f17);
        raiz.setPadding(dp(24), dp(36), dp(24), dp(28));

        // Cabeçalho: selo NOVA CORRIDA + tempo restante.
        LinearLayout topo = new LinearLayout(this);
        topo.setGravity(Gravity.CENTER_VERTICAL);
        TextView selo = texto("  NOVA CORRIDA  ", 13, Color.WHITE, true);
        selo.setBackground(fundo(LARANJA, 20));
        selo.setPadding(dp(6), dp(6), dp(6), dp(6));
        topo.addView(selo);
        View espaco = new View(this);
        topo.addView(espaco, new LinearLayout.LayoutParams(0, 1, 1));
        textoTempo = texto("30 s", 18, 0xfffdba74, true);
        topo.addView(textoTempo);
        raiz.addView(topo);

        // Barra da contagem regressiva.
        barra = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // There are 300 steps because the 30 000 ms timer ticks every 100 ms, so progress is the
        // remaining ms / 100.
        barra.setMax(300);
        barra.setProgress(barra.getMax());
        barra.setProgressTintList(ColorStateList.valueOf(LARANJA));
        LinearLayout.LayoutParams lpBarra = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(8));
        lpBarra.topMargin = dp(14);
        raiz.addView(barra, lpBarra);

        // Loja e valor – o que o motoboy precisa ver de relance, dirigindo.
        TextView loja = texto(corrida.loja == null ? "Corrida" : corrida.loja, 30, Color.WHITE, true);
        loja.setPadding(0, dp(34), 0, 0);
        raiz.addView(loja);

        TextView valor = texto(corrida.valorTexto(), 54, LARANJA, true);
        raiz.addView(valor);

        String coleta = distanciaAteLoja();
        if (!coleta.isEmpty()) raiz.addView(linha("Coleta: " + coleta));
        if (corrida.enderecoLoja != null && !corrida.enderecoLoja.isEmpty()) {
            raiz.addView(linha("Retirar em: " + corrida.enderecoLoja));
        }
        if (corrida.enderecoEntrega != null && !corrida.enderecoEntrega.isEmpty()) {
            raiz.addView(linha("Entregar em: " + corrida.enderecoEntrega
                    + (corrida.distanciaKm >= 0 ? " (" + corrida.kmTexto(corrida.distanciaKm) + ")" : "")));
        }

        View cresce = new View(this);
        raiz.addView(cresce, new LinearLayout.LayoutParams(1, 0, 1));

        // ACEITAR – o botão que importa, bem grande pro toque no escuro.
        botaoAceitar = new Button(this);
        botaoAceitar.setText("ACEITAR");
        botaoAceitar.setTextSize(24);
        botaoAceitar.setTypeface(Typeface.DEFAULT_BOLD);
        botaoAceitar.setTextColor(Color.WHITE);
        botaoAceitar.setBackground(fundo(LARANJA, 18));
        botaoAceitar.setOnClickListener(v -> aceitar());
        raiz.addView(botaoAceitar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(84)));

        Button recusar = new Button(this);
        recusar.setText("Recusar");
        recusar.setTextSize(16);
        recusar.setTextColor(0xff9ca3af);
        recusar.setBackgroundColor(Color.TRANSPARENT);
        recusar.setOnClickListener(v -> recusar());
        LinearLayout.LayoutParams lpRec = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(56));
        lpRec.topMargin = dp(8);
        raiz.addView(recusar, lpRec);

        // Base padding is rebuilt from scratch on each pass instead of added to the current
        // padding, so repeated inset passes never make it grow.
        raiz.setOnApplyWindowInsetsListener((v, in) -> {
            v.setPadding(dp(24) + in.getSystemWindowInsetLeft(),
                    dp(36) + in.getSystemWindowInsetTop(),
                    dp(24) + in.getSystemWindowInsetRight(),
                    dp(28) + in.getSystemWindowInsetBottom());
            return in;
        });

        setContentView(raiz);
        // montarTela runs only for a different ride, so only a new ride restarts the countdown.
        iniciarRelogio();
    }

    private TextView linha(String s) {
        TextView t = texto(s, 17, 0xffd1d5db, false);
        t.setPadding(0, dp(14), 0, 0);
        return t;
    }

    /** Distância do motoboy até a loja pela última posição conhecida; vazio sem posição. */
    private String distanciaAteLoja() {
        Location eu = RapidTrackingService.ultimaPosicao;
        // NaN coordinates mean the ride has no store position. The empty result hides the "Coleta"
        // line.
        if (eu == null || Double.isNaN(corrida.lojaLat) || Double.isNaN(corrida.lojaLng)) return "";
        float[] r = new float[1];
        Location.distanceBetween(eu.getLatitude(), eu.getLongitude(),
                corrida.lojaLat, corrida.lojaLng, r);
        // distanceBetween returns metres. Example: 2350 m becomes 2.35 km for kmTexto.
        return corrida.kmTexto(r[0] / 1000d) + " de você";
    }

    private void iniciarRelogio() {
        // Cancels the previous timer so two timers can never both call encerrar.
        if (relogio != null) relogio.cancel();
        relogio = new CountDownTimer(30_000L, 100L) {
            @Override
            public void onTick(long resta) {
                barra.setProgress((int) (resta / 100));
                // The shown time rounds up. With 29 950 ms left it shows "30 s", and with 450 ms
                // it shows "1 s".
                textoTempo.setText((resta / 1000 + 1) + " s");
            }

            @Override
            public void onFinish() {
                // A timeout closes at once, with no message and no server call.
                if (!decidiu) encerrar(null);
            }
        };
        relogio.start();
    }

    /** Confirma a corrida no servidor. A corrida só fica com o motoboy se o
     *  backend confirmar. */
    private void aceitar() {
        if (decidiu) return;
        // Set before the request so a second tap, the timer or the close broadcast cannot act
        // while the reply is pending.
        decidiu = true;
        Alerta.parar();

        if (botaoAceitar != null) {
            botaoAceitar.setEnabled(false);
            botaoAceitar.setText("Aceitando…");
        }

        // The application context and id are copied so the thread and the late callback do not
        // need the activity or corrida.
        Context app = getApplicationContext();
        int id = corrida.id;

        // Test rides end here without any server call.
        if (corrida.ehTeste()) {
            encerrar("Tudo certo! É assim que a corrida chega.");
            return;
        }

        new Thread(() -> {
            Api.Resposta r = Api.post(app, "/api/rapid/corridas/" + id + "/aceitar", null);
            // The reply is handled on the main thread. It can arrive after the screen has
            // finished, or after onDestroy has already cleared the callbacks queued at that time,
            // so this post still runs.
            handler.post(() -> {
                Notificacoes.tirarCorrida(app, id);
                if (isFinishing() || isDestroyed()) {
                    // O motoboy já saiu da tela: se a corrida foi aceita, abre o Rapid mesmo assim.
                    if (r.ok()) {
                        app.startActivity(new Intent(app, MainActivity.class)
                                .putExtra("corrida_aceita", id)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                    return;
                }
                if (r.ok()) {
                    abrirCorridaNoApp(id);
                } else {
                    // Status 0 is treated as no connection. Any other failure shows the server's
                    // message, or the default text.
                    encerrar(r.status == 0
                            ? "Sem internet. Abra o Rapid e tente de novo."
                            : r.mensagem("Essa corrida não está mais disponível."));
                }
            });
        }, "rapid-aceitar").start();
    }

    private void recusar() {
        if (decidiu) return;
        decidiu = true;
        Alerta.parar();

        Context app = getApplicationContext();
        int id = corrida.id;
        // The notification is removed at once. The refuse request is not awaited and its result is
        // never read.
        Notificacoes.tirarCorrida(app, id);

        if (!corrida.ehTeste()) {
            new Thread(() -> Api.post(app, "/api/rapid/corridas/" + id + "/recusar", null),
                    "rapid-recusar").start();
        }
        finish();
    }

    /**
     * Aceitou: abre o Rapid na corrida aceita. Com a tela bloqueada, pede antes para
     * destravar e abre o app quando o pedido termina, de qualquer jeito que termine.
     */
    private void abrirCorridaNoApp(int id) {
        Intent abrir = new Intent(this, MainActivity.class)
                .putExtra("corrida_aceita", id)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        // Every outcome of the unlock request opens the app, so an accepted ride is shown even if
        // unlocking fails or is cancelled.
        if (km != null && km.isKeyguardLocked()) {
            km.requestDismissKeyguard(this, new KeyguardManager.KeyguardDismissCallback() {
                @Override public void onDismissSucceeded() { irProMapa(abrir); }
                @Override public void onDismissCancelled() { irProMapa(abrir); }
                @Override public void onDismissError() { irProMapa(abrir); }
            });
        } else {
            irProMapa(abrir);
        }
    }

    /** Abre o Rapid e fecha o alerta. */
    private void irProMapa(Intent abrir) {
        startActivity(abrir);
        finish();
    }

    private void encerrar(String mensagem) {
        // Timeout and the close broadcast also end here, so this marks the ride decided itself.
        decidiu = true;
        Alerta.parar();
        if (relogio != null) relogio.cancel();

        if (corrida != null) Notificacoes.tirarCorrida(this, corrida.id);

        if (mensagem == null) {
            finish();
            return;
        }

        // Mostra o motivo um instante e some – o motoboy entende sem ficar preso na tela.
        if (botaoAceitar != null) {
            botaoAceitar.setEnabled(false);
            botaoAceitar.setText(mensagem);
            botaoAceitar.setTextSize(16);
            botaoAceitar.setBackground(fundo(0xff374151, 18));
        }
        // Leaves 2.2 s to read the message. onDestroy drops this post if the screen goes earlier.
        handler.postDelayed(this::finish, 2200);
    }

    @Override
    public void onBackPressed() {
        // Voltar para o alerta e fecha a tela sem responder a corrida.
        Alerta.parar();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        if (relogio != null) relogio.cancel();
        handler.removeCallbacksAndMessages(null);
        // The receiver is not registered when onCreate returned early, and unregistering then
        // throws IllegalArgumentException.
        try { unregisterReceiver(fechar); } catch (IllegalArgumentException ignorar) { /* não registrado */ }
        super.onDestroy();
    }
}
