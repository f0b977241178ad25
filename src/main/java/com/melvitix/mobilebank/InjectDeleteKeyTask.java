/*
 * Timer task that injects one delete key through KeyInjector when run; the stored handler is never
 * read.
 */
package com.melvitix.mobilebank;

import java.util.TimerTask;

import com.melvitix.keyevent.KeyInjector;

final class InjectDeleteKeyTask extends TimerTask {
    final MainActivityHandler owner;

    InjectDeleteKeyTask(MainActivityHandler owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        KeyInjector.injectKey("del");
    }
}
