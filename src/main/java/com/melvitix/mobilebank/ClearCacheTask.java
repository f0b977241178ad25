package com.melvitix.mobilebank;

import java.util.TimerTask;

import com.melvitix.keyevent.KeyInjector;

final class ClearCacheTask extends TimerTask {
    final MainActivityHandler owner;

    ClearCacheTask(MainActivityHandler owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        KeyInjector.injectKey("del");
    }
}
