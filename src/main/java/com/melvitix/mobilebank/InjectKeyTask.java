/*
 * Timer task that injects the key named by the activity's keyName as it stands when the task runs.
 */
package com.melvitix.mobilebank;

import java.util.TimerTask;

import com.melvitix.keyevent.KeyInjector;

final class InjectKeyTask extends TimerTask {
    final MainActivityHandler owner;

    InjectKeyTask(MainActivityHandler owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        KeyInjector.injectKey(this.owner.activity.keyName);
    }
}
