/*
 * Reports a throwable with a message through the ErrorLogger for the Context held in the given
 * wrapper, sampling at the rate from ErrorFlags.SAMPLE_RATE, which must hold a Double for the cast
 * to succeed.
 */
package app.ads.client;

import android.content.Context;

import app.dynamic.ObjectWrapper;
import app.dynamic.ObjectWrapper2;

public final class ExceptionReporter {
    public static void reportException(ObjectWrapper objectWrapper, Throwable throwable, String message) {
        Context context = (Context) ObjectWrapper2.unwrap(objectWrapper);
        ErrorLogger.getInstance(context).report(throwable, message, ((Double) ErrorFlags.SAMPLE_RATE.get()).floatValue());
    }
}
