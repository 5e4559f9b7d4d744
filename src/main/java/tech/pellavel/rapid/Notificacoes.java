package tech.pellavel.rapid;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Os canais e as notificações do app: a do serviço (id 1), os avisos (id 2) e uma por corrida
 * chamando, com a tag "corrida" e o id da corrida (a de teste é -1), sem colidir com as outras.
 * Os canais nascem uma vez, na MainActivity: o serviço e os avisos só existem depois dela.
 */
final class Notificacoes {

    static final String CANAL_SERVICO = "rapid-servico";
    static final String CANAL_CORRIDAS = "rapid-corridas";
    static final String CANAL_AVISOS = "rapid-avisos";
    private static final String TAG_CORRIDA = "corrida";

    private Notificacoes() {}

    static NotificationManager gerente(Context c) {
        return (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    static void criarCanais(Context c) {
        NotificationManager nm = gerente(c);
        nm.createNotificationChannel(new NotificationChannel(CANAL_SERVICO,
                "Rapid online", NotificationManager.IMPORTANCE_LOW));
        // O som, a fala e a vibração da corrida são do Alerta: o canal fica em silêncio.
        NotificationChannel corridas = new NotificationChannel(CANAL_CORRIDAS,
                "Corridas novas", NotificationManager.IMPORTANCE_HIGH);
        corridas.setSound(null, null);
        corridas.enableVibration(false);
        corridas.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(corridas);
        nm.createNotificationChannel(new NotificationChannel(CANAL_AVISOS,
                "Avisos", NotificationManager.IMPORTANCE_HIGH));
    }

    /** Abre o Rapid; o request code separa um PendingIntent do outro. */
    private static PendingIntent abrirApp(Context c, int requestCode, Intent extras) {
        Intent abrir = new Intent(c, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (extras != null) abrir.putExtras(extras);
        return PendingIntent.getActivity(c, requestCode, abrir,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** A notificação fixa do serviço em primeiro plano; o texto segue o modo em corrida. */
    static Notification servico(Context c, boolean emCorrida) {
        return new Notification.Builder(c, CANAL_SERVICO)
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle("Rapid online")
                .setContentText(emCorrida
                        ? "Em corrida: enviando sua localização."
                        : "Esperando corridas novas.")
                .setOngoing(true)
                .setContentIntent(abrirApp(c, 1, null))
                .build();
    }

    /** Um aviso com id próprio; sem ação, o toque abre o Rapid. */
    static void aviso(Context c, int id, String titulo, String texto, PendingIntent acao) {
        gerente(c).notify(id, new Notification.Builder(c, CANAL_AVISOS)
                .setSmallIcon(android.R.drawable.stat_notify_error)
                .setContentTitle(titulo)
                .setContentText(texto)
                .setStyle(new Notification.BigTextStyle().bigText(texto))
                .setAutoCancel(true)
                .setContentIntent(acao != null ? acao : abrirApp(c, id, null))
                .build());
    }

    /**
     * A corrida chamando: tela cheia do chamando, toque abre o Rapid com a corrida marcada e os
     * botões Aceitar e Recusar. Some sozinha quando o alerta acaba. O extra vira uma linha a mais.
     */
    static void corridaNova(Context c, Corrida corrida, String extra) {
        Intent chamando = new Intent(c, CorridaChamandoActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        corrida.colocarNo(chamando);
        // Request codes por corrida, como os botões (30000 e 40000 no AcaoCorridaReceiver).
        PendingIntent telaCheia = PendingIntent.getActivity(c, corrida.id + 10000, chamando,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent toque = abrirApp(c, corrida.id + 20000,
                new Intent().putExtra("corrida_id", corrida.id));

        String texto = corrida.valorTexto()
                + (corrida.enderecoEntrega == null || corrida.enderecoEntrega.isEmpty()
                        ? "" : " – " + corrida.enderecoEntrega);
        if (extra != null && !extra.isEmpty()) texto += "\n" + extra;

        gerente(c).notify(TAG_CORRIDA, corrida.id, new Notification.Builder(c, CANAL_CORRIDAS)
                .setSmallIcon(android.R.drawable.stat_notify_more)
                .setContentTitle("Nova corrida: " + corrida.loja)
                .setContentText(texto)
                .setStyle(new Notification.BigTextStyle().bigText(texto))
                .setCategory(Notification.CATEGORY_CALL)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setFullScreenIntent(telaCheia, true)
                .setContentIntent(toque)
                .setAutoCancel(true)
                .setTimeoutAfter(Alerta.DURACAO_MS)
                .addAction(new Notification.Action.Builder(null, "Aceitar",
                        AcaoCorridaReceiver.pendente(c, AcaoCorridaReceiver.ACEITAR, corrida)).build())
                .addAction(new Notification.Action.Builder(null, "Recusar",
                        AcaoCorridaReceiver.pendente(c, AcaoCorridaReceiver.RECUSAR, corrida)).build())
                .build());
    }

    static void tirarCorrida(Context c, int corridaId) {
        gerente(c).cancel(TAG_CORRIDA, corridaId);
    }
}
