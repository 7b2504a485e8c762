/*
 * Wraps one stored object that is either a container qualifier or a billing provider, and exposes
 * it either as a component factory or as a function that returns the provider's purchase query.
 */
package app.iab.flow;

import android.content.Context;

import com.soltenia.iab.playbilling.IabUnlockProvider;
import com.google.firebase.components.Qualified;

import java.util.concurrent.Executor;

public final class ComponentRegistrar implements K3.c_2, com.google.firebase.components.e_2 {
    /**
     * Cast to Qualified in a() and to IabUnlockProvider in apply(), so calling the method that
     * does not match the stored type throws ClassCastException.
     */
    public final Object executor;

    public ComponentRegistrar(final Object executor) {
        this.executor = executor;
    }

    @Override
    public Object a(final com.google.firebase.components.z_2 container) {
        return new o3.e_2(container.a(Context.class), container.a(c3.e_2.class).c(), container.e(Qualified.a(o3.f_2.class)), container.d(w3.g_2.class), (Executor) container.b((Qualified) executor));
    }

    @Override
    public Object apply(final Object v) {
        return ((IabUnlockProvider) executor).queryPurchases();
    }
}
