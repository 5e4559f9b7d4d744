package tech.pellavel.rapid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/**
 * A partida do app sob o Robolectric contra um servidor do Rapid (o substituto em stubs/servidor).
 * Faz a parte do Android e a da página, e nada mais: abre a MainActivity pelo launcher, fica online
 * pela ponte "RapidNative" com -Drapid.token e, por -Drapid.segundos, roda o looper principal em
 * tempo real, inicia o que o app pediu ao Android, imprime as notificações e a tela do chamando e,
 * com -Drapid.tocar=ACEITAR ou Recusar, toca esse botão. Fora do "mvn test" normal (vide README).
 */
@RunWith(RobolectricTestRunner.class)
public class IniciarRapid {

    @Test
    public void rodar() throws InterruptedException {
        String token = System.getProperty("rapid.token", "");
        long segundos = Long.parseLong(System.getProperty("rapid.segundos", "60"));
        String tocar = System.getProperty("rapid.tocar", "");
        System.out.println("[rapid] servidor " + Config.servidor() + ", " + segundos + " s");

        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication sistema = shadowOf(app);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        ActivityController<MainActivity> principal = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        // Como a página faz depois do login.
        ponte(principal.get()).ficarOnline(token);

        ServiceController<RapidTrackingService> servico = null;
        ActivityController<CorridaChamandoActivity> chamando = null;
        Set<String> vistas = new HashSet<>();
        long fim = System.currentTimeMillis() + segundos * 1000;
        while (System.currentTimeMillis() < fim) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

            for (Intent i; (i = sistema.getNextStartedService()) != null; ) {
                if (servico == null) servico = Robolectric.buildService(RapidTrackingService.class, i).create();
                servico.withIntent(i).startCommand(0, 1);
                System.out.println("[rapid] serviço: start " + i.getExtras());
            }
            if (servico != null && sistema.getNextStoppedService() != null) {
                servico.destroy();
                servico = null;
                System.out.println("[rapid] serviço parado");
            }
            for (Intent i; (i = sistema.getNextStartedActivity()) != null; ) {
                if (i.getComponent() == null) {
                    System.out.println("[rapid] abre fora do app: " + i);
                } else if (i.getComponent().getClassName().equals(MainActivity.class.getName())) {
                    principal.newIntent(i).resume();
                    System.out.println("[rapid] MainActivity: " + i.getExtras());
                } else if (chamando != null && !chamando.get().isFinishing()) {
                    chamando.newIntent(i);
                } else {
                    chamando = Robolectric.buildActivity(CorridaChamandoActivity.class, i).setup();
                    System.out.println("[rapid] tela do chamando: " + textos(chamando.get()));
                    Button b = botao(chamando.get().getWindow().getDecorView(), tocar);
                    if (b != null) {
                        System.out.println("[rapid] toca " + tocar);
                        b.performClick();
                    }
                }
            }
            if (chamando != null && chamando.get().isFinishing()) {
                System.out.println("[rapid] tela do chamando fecha: " + textos(chamando.get()));
                chamando.pause().stop().destroy();
                chamando = null;
            }
            for (android.service.notification.StatusBarNotification n : nm.getActiveNotifications()) {
                Notification x = n.getNotification();
                String texto = n.getTag() + "/" + n.getId() + ": " + x.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " – " + x.extras.getCharSequence(Notification.EXTRA_TEXT);
                if (vistas.add(texto)) System.out.println("[rapid] notificação " + texto);
            }
        }
        if (servico != null) servico.destroy();
    }

    /** O WebView da MainActivity, a única vista do conteúdo (também usado pelos testes). */
    static WebView web(Activity tela) {
        return (WebView) ((ViewGroup) tela.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** A ponte "RapidNative" do WebView da MainActivity (também usada pelos testes). */
    static Ponte ponte(Activity tela) {
        return (Ponte) shadowOf(web(tela)).getJavascriptInterface("RapidNative");
    }

    /** Os textos da tela, em ordem (também usado pelos testes). */
    static List<String> textos(Activity a) {
        List<String> saida = new ArrayList<>();
        juntar(a.getWindow().getDecorView(), saida);
        return saida;
    }

    private static void juntar(View v, List<String> saida) {
        if (v instanceof TextView) saida.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) juntar(((ViewGroup) v).getChildAt(k), saida);
        }
    }

    static Button botao(View v, String texto) {
        if (texto.isEmpty()) return null;
        if (v instanceof Button && texto.contentEquals(((Button) v).getText())) return (Button) v;
        if (v instanceof ViewGroup) {
            for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) {
                Button b = botao(((ViewGroup) v).getChildAt(k), texto);
                if (b != null) return b;
            }
        }
        return null;
    }
}
