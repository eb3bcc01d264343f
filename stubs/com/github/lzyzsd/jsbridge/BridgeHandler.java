// Stand-in for the JsBridge library (com.github.lzyzsd:jsbridge), which Maven Central does not serve.
package com.github.lzyzsd.jsbridge;

/**
 * Stand-in for the JsBridge library (com.github.lzyzsd:jsbridge), written from this app's calls:
 * takes a message the page sends to the app; the function answers the page.
 */
public interface BridgeHandler {

    void handler(String data, CallBackFunction function);
}
