/*
 * Substituto pequeno do androidx.core (ContextCompat), que não é servido nos registros daqui.
 * Só os membros que o Rapid chama: registerReceiver com a flag de exportação.
 */
package androidx.core.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public final class ContextCompat {

    /** O receiver só recebe broadcasts do próprio app. */
    public static final int RECEIVER_NOT_EXPORTED = Context.RECEIVER_NOT_EXPORTED;

    private ContextCompat() {}

    /** A partir da API 26 o Context já aceita as flags; o app começa na 26. */
    public static Intent registerReceiver(Context context, BroadcastReceiver receiver,
                                          IntentFilter filter, int flags) {
        return context.registerReceiver(receiver, filter, flags);
    }
}
