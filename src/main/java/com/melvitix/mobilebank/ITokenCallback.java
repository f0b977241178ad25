/*
 * Token library callback that stores the result code in activity.tokenResult and always returns 0.
 */
package com.melvitix.mobilebank;

import com.sa.itoken.iTokenCBInterface;

final class ITokenCallback implements iTokenCBInterface {
    final MainActivity activity;

    ITokenCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final int cb(int result) {
        activity.tokenResult = result;
        return 0;
    }
}
