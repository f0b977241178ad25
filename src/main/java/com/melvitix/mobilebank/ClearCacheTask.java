package com.melvitix.mobilebank;

import java.util.TimerTask;

import com.melvitix.keyevent.KeyInjector;

final class ClearCacheTask extends TimerTask {
    final MainActivityDelegate owner;

    ClearCacheTask(MainActivityDelegate owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        KeyInjector.injectKey("del");
    }
}
