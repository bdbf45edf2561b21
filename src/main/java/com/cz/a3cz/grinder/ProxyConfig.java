/*
 * Describes proxy connection settings: server, port, credentials, workstation and domain.
 */
package com.cz.a3cz.grinder;

public interface ProxyConfig {
    String getServer();

    int getPort();

    String getUserName();

    String getPassword();

    String getWorkstation();

    String getDomain();
}
