// Thin stand-in under the obfuscated name, handing on to the real android.support.v4.content.LocalBroadcastManager.
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;

public final class d {
    private final LocalBroadcastManager x;
    private d(LocalBroadcastManager x) { this.x = x; }
    public static d a(Context context) { return new d(LocalBroadcastManager.getInstance(context)); }
    public boolean a(Intent intent) { return x.sendBroadcast(intent); }
}
