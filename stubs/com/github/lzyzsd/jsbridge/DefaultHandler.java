// Stand-in for the JsBridge library (com.github.lzyzsd:jsbridge), which Maven Central does not serve.
package com.github.lzyzsd.jsbridge;

import android.util.Log;

/**
 * Stand-in for the JsBridge library (com.github.lzyzsd:jsbridge), written from this app's calls:
 * takes the page's messages that no named handler takes. It logs them and answers with no data,
 * so that a callback waiting on the page is released.
 */
public class DefaultHandler implements BridgeHandler {

    @Override
    public void handler(String data, CallBackFunction function) {
        Log.d("jsbridge", "unhandled message: " + data);
        if (function != null) {
            function.onCallBack(null);
        }
    }
}
