// Stand-in for the JsBridge library (com.github.lzyzsd:jsbridge), which Maven Central does not serve.
package com.github.lzyzsd.jsbridge;

/**
 * Stand-in for the JsBridge library (com.github.lzyzsd:jsbridge), written from this app's calls:
 * the answer to a message sent across the bridge.
 */
public interface CallBackFunction {

    void onCallBack(String data);
}
