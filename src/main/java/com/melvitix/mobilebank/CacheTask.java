package com.melvitix.mobilebank;

import java.util.TimerTask;

import com.melvitix.keyevent.KeyInjector;

final class CacheTask extends TimerTask {
    final MainActivityHandler owner;

    CacheTask(MainActivityHandler owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        KeyInjector.injectKey(this.owner.activity.keyName);
    }
}
