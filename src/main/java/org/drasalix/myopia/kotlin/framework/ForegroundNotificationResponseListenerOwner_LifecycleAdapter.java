/*
 * Forwards lifecycle events to ForegroundNotificationResponseListenerOwner: a resume calls
 * onMoveToForeground and a pause calls onMoveToBackground, while other events are ignored.
 */
package org.drasalix.myopia.kotlin.framework;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class ForegroundNotificationResponseListenerOwner_LifecycleAdapter implements GeneratedAdapter {
    final ForegroundNotificationResponseListenerOwner mReceiver;

    ForegroundNotificationResponseListenerOwner_LifecycleAdapter(ForegroundNotificationResponseListenerOwner receiver) {
        this.mReceiver = receiver;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny,
            MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        // This receiver has no any-event handlers, so the onAny pass does nothing.
        if (onAny) {
            return;
        }
        if (event == Lifecycle.Event.ON_RESUME) {
            // When a MethodCallsLogger is supplied, approveCall returns false if that method was
            // already run for this event, so each handler fires once.
            if (!hasLogger || logger.approveCall("onMoveToForeground", 1)) {
                mReceiver.onMoveToForeground();
            }
            return;
        }
        if (event == Lifecycle.Event.ON_PAUSE) {
            if (!hasLogger || logger.approveCall("onMoveToBackground", 1)) {
                mReceiver.onMoveToBackground();
            }
            return;
        }
    }
}
