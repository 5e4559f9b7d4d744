/*
 * Plays the ride alert: it takes a partial wake lock, starts a repeating vibration, optionally
 * speaks the ride in Brazilian Portuguese through TextToSpeech, then plays an alarm-usage sound,
 * and schedules a full stop after DURACAO_MS. All state lives in static fields guarded by the
 * class lock, and every delayed step is posted to one main-looper Handler. This lets parar cancel
 * pending posts and release the player, the speech engine, the vibration and the wake lock
 * together. The volume helpers read or raise the alarm stream on their own, apart from playback.
 */
package tech.pellavel.rapid;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import java.util.Locale;

/**
 * Os canais do alerta de corrida: a voz (TTS), o som e a vibração.
 *
 * Quando a fala está ligada, ela vem primeiro e o som toca depois dela; tudo para sozinho em 30 s.
 */
final class Alerta {

    /**
     * How long an alert lasts before pararSozinho fires; the wake lock is held 5 s longer (35000
     * ms) so the CPU is still awake when the stop runs.
     */
    static final long DURACAO_MS = 30000;

    /**
     * Every delayed step goes here, and parar clears this handler with
     * removeCallbacksAndMessages(null), so anything else posted to it is dropped on every stop.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Kept so parar, which takes no Context, can reach the vibrator; before the first tocar it is
     * null and the vibration cancel is skipped.
     */
    private static Context appContext;
    private static MediaPlayer player;
    private static TextToSpeech voz;
    /**
     * Also serves as the "alert active" flag: tocarSom plays nothing while it is null, so a sound
     * posted late after parar stays silent.
     */
    private static PowerManager.WakeLock trava;

    /** O som e a fala param sozinhos em 30 s. */
    private static final Runnable pararSozinho = Alerta::parar;

    // Índices pares vibram, ímpares pausam.
    private static final long[] VIBRACAO = {0, 500, 250, 500, 250, 800, 900};

    private Alerta() {}

    /** Toca a fala e o som da corrida. */
    static synchronized void tocar(Context ctx, String fala) {
        // The application context is used because the static fields and the speech engine keep it
        // beyond the caller's lifetime.
        Context c = ctx.getApplicationContext();
        parar(); // se dois vierem em sequência, não sobrepõe um alerta no outro

        // Must come after parar, which releases and clears the wake lock.
        segurarCpu(c);
        vibrar(c);

        final String som = Config.somEscolhido(c);
        // A null or empty text, or speech turned off, skips the voice and plays the sound at once.
        final boolean falar = fala != null && !fala.isEmpty() && Config.falarCorrida(c);

        if (falar) {
            // The callback posts instead of calling tocarSom directly, so a stop that happens
            // before it runs removes it.
            falar(c, fala, () -> handler.post(() -> tocarSom(c, som)));
            // Garante o som mesmo se a fala não avisar que terminou; se já tocou, não faz nada.
            handler.postDelayed(() -> tocarSom(c, som), 7000);
        } else {
            tocarSom(c, som);
        }

        // Counted from tocar, not from the end of speech: with 5 s of speech the sound plays for
        // about 25 s.
        handler.postDelayed(pararSozinho, DURACAO_MS);
    }

    /** Para tudo e zera. */
    static synchronized void parar() {
        // Drops the 7 s fallback, any posted sound and pararSozinho, so none of them fires after a
        // stop.
        handler.removeCallbacksAndMessages(null);

        if (player != null) {
            // stop can throw when the player is in an invalid state; release still runs
            // afterwards.
            try { player.stop(); } catch (Exception ignored) {}
            player.release();
            player = null;
        }
        if (voz != null) {
            voz.stop();
            voz.shutdown();
            voz = null;
        }

        Vibrator v = vibrador(appContext);
        if (v != null) v.cancel();

        // The timed acquire may already have expired, and releasing a lock that is not held
        // throws, hence the isHeld check.
        if (trava != null && trava.isHeld()) trava.release();
        trava = null;
    }

    /** Se o som ou a fala ainda estão ativos. */
    static synchronized boolean tocando() {
        // Vibration and the wake lock are not counted here.
        return player != null || voz != null;
    }

    private static void segurarCpu(Context c) {
        appContext = c;
        PowerManager pm = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
        if (pm == null) return;
        trava = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "rapid:alerta-corrida");
        // The timeout lets the lock lapse even if parar never runs.
        trava.acquire(DURACAO_MS + 5000);
    }

    private static void tocarSom(Context c, String som) {
        synchronized (Alerta.class) {
            // Whichever of the two posted calls comes second finds the player set and returns.
            if (trava == null || player != null) return;

            MediaPlayer novo = null;
            try {
                Uri uri;
                if ("toque".equals(som)) {
                    uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                } else if ("notificacao".equals(som)) {
                    uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                } else {
                    // Covers "alarme", the value somEscolhido falls back to for anything unknown.
                    uri = Uri.parse("android.resource://" + c.getPackageName() + "/" + R.raw.sirene);
                }

                novo = new MediaPlayer();
                novo.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
                novo.setDataSource(c, uri);
                // The notification tone plays once; the ringtone and the siren loop until parar.
                novo.setLooping(!"notificacao".equals(som));
                novo.prepare();
                novo.start();
                // Assigned only after start succeeds, so after a failure the 7 s fallback can try
                // again.
                player = novo;
            } catch (Exception e) {
                Log.w(TAG, "Não tocou o som da corrida", e);
                if (novo != null) novo.release();
            }
        }
    }

    private static void falar(Context c, String texto, Runnable depois) {
        try {
            // The listener takes the class lock, so it waits for tocar to return and then sees voz
            // assigned; a null voz means parar ran first.
            voz = new TextToSpeech(c, status -> {
                synchronized (Alerta.class) {
                    if (voz == null) return; // já pararam antes da engine ligar
                    // A failed engine start goes straight to the sound.
                    if (status != TextToSpeech.SUCCESS) {
                        depois.run();
                        return;
                    }

                    Locale ptBr = new Locale("pt", "BR");
                    int idioma = voz.setLanguage(ptBr);
                    if (idioma == TextToSpeech.LANG_MISSING_DATA || idioma == TextToSpeech.LANG_NOT_SUPPORTED) {
                        // Sem voz em português no celular: segue direto para o som.
                        Log.w(TAG, "Celular sem voz em português: só a sirene");
                        depois.run();
                        return;
                    }

                    voz.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build());
                    voz.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                        @Override public void onStart(String id) {}
                        // Both finishing and error continue to the sound, through the handler post
                        // made in tocar.
                        @Override public void onDone(String id) { depois.run(); }
                        @Override public void onError(String id) { depois.run(); }
                    });
                    // QUEUE_FLUSH discards anything already queued; the utterance id is what makes
                    // the progress listener fire.
                    voz.speak(texto, TextToSpeech.QUEUE_FLUSH, null, "corrida");
                }
            });
        } catch (Exception e) {
            // If the engine cannot even be built, the sound plays right away.
            depois.run();
        }
    }

    private static void vibrar(Context c) {
        Vibrator v = vibrador(c);
        if (v == null || !v.hasVibrator()) return;

        AudioAttributes attrs = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ALARM)
            .build();
        // With repeat index 1, the leading 0 ms runs once and the six entries from 500 to 900 then
        // cycle every 3200 ms until cancelled.
        v.vibrate(VibrationEffect.createWaveform(VIBRACAO, 1), attrs); // repete a partir do índice 1
    }

    private static Vibrator vibrador(Context c) {
        // Null when parar runs before any tocar.
        if (c == null) return null;
        // API 31 and later reach the vibrator through VibratorManager; older versions use
        // VIBRATOR_SERVICE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            VibratorManager vm = (VibratorManager) c.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
            return vm != null ? vm.getDefaultVibrator() : null;
        }
        return (Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /** Lê o volume atual do STREAM_ALARM como percentual. */
    static int volumeAlarmePct(Context c) {
        AudioManager am = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
        if (am == null) return 100;
        int max = am.getStreamMaxVolume(AudioManager.STREAM_ALARM);
        // With max 7 and current 5: 5·100/7 = 71.43, rounded to 71; a max of 0 or a missing
        // AudioManager reports 100.
        return max > 0
            ? Math.round(am.getStreamVolume(AudioManager.STREAM_ALARM) * 100f / max)
            : 100;
    }

    /** Sobe o STREAM_ALARM para o máximo. Aumenta TODOS os sons de alarme do aparelho. */
    static void volumeAlarmeNoMaximo(Context c) {
        AudioManager am = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
        if (am == null) return;
        // FLAG_SHOW_UI shows the system volume panel; parar never restores the previous level.
        am.setStreamVolume(
            AudioManager.STREAM_ALARM,
            am.getStreamMaxVolume(AudioManager.STREAM_ALARM),
            AudioManager.FLAG_SHOW_UI
        );
    }

    private static final String TAG = "RapidAlerta";
}
