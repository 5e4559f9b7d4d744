package tech.pellavel.rapid;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Os botões do alerta (e da notificação). "Recusar" age na hora e nasce aqui; o "Aceitar" NÃO —
 * ele abre a tela cheia do chamando (vide {@link #pendente}).
 */
public final class AcaoCorridaReceiver extends BroadcastReceiver {

    static final String ACEITAR = "tech.pellavel.rapid.ACEITAR";
    static final String RECUSAR = "tech.pellavel.rapid.RECUSAR";

    /**
     * PendingIntent do botão. "Aceitar" é uma Activity (a tela cheia do chamando);
     * "Recusar" é um Receiver (age direto na API).
     */
    static PendingIntent pendente(Context c, String acao, Corrida corrida) {
        // Accept opens the full-screen activity and does not call the API here. All of the ride's
        // fields travel as extras so the screen can rebuild the ride with Corrida.doIntent.
        if (ACEITAR.equals(acao)) {
            Intent tela = new Intent(c, CorridaChamandoActivity.class)
                    .setAction(ACEITAR)
                    .putExtra("aceitar_agora", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            corrida.colocarNo(tela);
            // Um PendingIntent por corrida: o request code vem do id da corrida.
            return PendingIntent.getActivity(c, corrida.id + 30000, tela,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        Intent i = new Intent(c, AcaoCorridaReceiver.class)
                .setAction(acao)
                .putExtra("corrida_id", corrida.id);
        return PendingIntent.getBroadcast(c, corrida.id + 40000, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onReceive(Context c, Intent intent) {
        if (!RECUSAR.equals(intent.getAction())) return;

        int corridaId = intent.getIntExtra("corrida_id", 0);
        // A missing extra reads as 0 and is dropped. Only positive ids and the test id go on.
        if (corridaId <= 0 && corridaId != Corrida.ID_TESTE) return;

        Alerta.parar();
        Notificacoes.tirarCorrida(c, corridaId);
        c.sendBroadcast(new Intent(CorridaChamandoActivity.FECHAR)
                .setPackage(c.getPackageName())
                .putExtra("corrida_id", corridaId));

        // The test ride is dismissed on the phone but never sent to the server.
        if (corridaId == Corrida.ID_TESTE) return;

        // goAsync keeps the receiver alive while the POST runs off the main thread. Calling finish
        // in finally releases it even if the call throws.
        PendingResult pendente = goAsync();
        Context app = c.getApplicationContext();
        new Thread(() -> {
            try {
                Api.post(app, "/api/rapid/corridas/" + corridaId + "/recusar", null);
            } finally {
                pendente.finish();
            }
        }, "rapid-recusar").start();
    }
}
