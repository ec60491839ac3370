package app.ui.listeners;

import com.db.rastreioshare.MainActivity;

import d.c.b.b.a.v.c_2;

/**
 * A shared stateless instance. The callback ignores the status it receives.
 */
public final class NoOpInviteListener implements c_2 {
    public static final NoOpInviteListener INSTANCE = new NoOpInviteListener();

    @Override
    public final void a(d.c.b.b.a.v.b_2 status) { int code = MainActivity.REQUEST_CODE; }
}
