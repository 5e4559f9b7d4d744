package tech.pellavel.rapid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Celular reiniciado, ou o app acabou de ser atualizado. Se a pessoa estava ONLINE e ainda tem
 * token, avisa por notificação que ela está fora do Rapid. O app não fica ONLINE sozinho: só alerta.
 */
public final class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context c, Intent intent) {
        String acao = intent.getAction();
        boolean boot = Intent.ACTION_BOOT_COMPLETED.equals(acao);
        boolean atualizacao = Intent.ACTION_MY_PACKAGE_REPLACED.equals(acao);
        // Only boot and this app's own update are handled. Other actions are ignored.
        if (!boot && !atualizacao) return;

        // The notice goes out only if the person was online and still has a token. The saved
        // "online" flag is left unchanged.
        if (!Config.estavaOnline(c) || Config.token(c).isEmpty()) return;

        Notificacoes.aviso(c, 2,
            "Você está fora do Rapid",
            "O celular reiniciou. Toque aqui para voltar a receber corridas.",
            null);
    }
}
