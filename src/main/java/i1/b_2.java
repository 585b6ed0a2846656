package i1;

import androidx.appcompat.widget.ActionBarContextView;

import b0.J_2;

import w.g_2;
import w.h_2;

public final class b_2 implements J_2 {
    public int b;
    public Object c;
    public boolean a;

    @Override // b0.J_2
    public final void a() {
        if (a) {
            return;
        }
        ActionBarContextView contextView = (ActionBarContextView) c;
        contextView.g_3 = null;
        // Listener callbacks are ignored once a cancel has set the flag; the reference to the
        // view's stored listener is cleared before the visibility in b is applied.
        ActionBarContextView.b(contextView, b);
    }

    @Override // b0.J_2
    public final void b() {
        a = true;
    }

    @Override // b0.J_2
    public final void c() {
        ActionBarContextView.a((ActionBarContextView) c);
        // Clearing the flag here lets a later end callback act again after a restart.
        a = false;
    }

    public b_2() {
    }

    public b_2(h_2 config) {
        g_2 pair = g_2.g;
        b = config.a;
        c = config.b;
        a = config.c;
    }
}
