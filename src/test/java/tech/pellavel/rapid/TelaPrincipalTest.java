package tech.pellavel.rapid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class TelaPrincipalTest {

    private final ServidorTeste servidor = ServidorTeste.unico();

    private ActivityController<MainActivity> abrir(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    private static WebView achar(MainActivity a) {
        android.view.ViewGroup c = a.findViewById(android.R.id.content);
        return (WebView) c.getChildAt(0);
    }

    @Test
    public void abrirOAppCarregaAPaginaComAPonteEPedeACamera() {
        MainActivity a = abrir(new Intent(Intent.ACTION_MAIN)).get();
        ShadowWebView web = shadowOf(achar(a));
        assertEquals(Config.servidor() + "/", web.getLastLoadedUrl());
        assertTrue(web.getJavascriptInterface("RapidNative") instanceof Ponte);
        assertEquals(Manifest.permission.CAMERA, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        assertNotNull(a.getSystemService(android.app.NotificationManager.class)
                .getNotificationChannel(Notificacoes.CANAL_CORRIDAS));
        assertTrue(Config.servidor().startsWith("http://127.0.0.1:"));
    }
}
