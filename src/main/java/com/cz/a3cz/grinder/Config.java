/*
 * Exposes the grinder base URL and the optional proxy settings.
 */
package com.cz.a3cz.grinder;

public interface Config {
    String getBaseUrl();

    ProxyConfig getProxyConfig();
}
