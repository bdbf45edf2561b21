/*
 * Parses an HTTPS proxy URL string into server and port in the constructor; the getters only
 * return the stored fields. Only server and port are ever assigned, so user name, password,
 * workstation and domain stay null.
 */
package com.cz.a3cz.grinder.impl;

import com.cz.a3cz.grinder.ProxyConfig;

import java.net.MalformedURLException;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProxyConfigImpl implements ProxyConfig {

    private static final Logger log = LoggerFactory.getLogger(ProxyConfigImpl.class);

    private String server;
    private int port;
    private String userName;
    private String password;
    private String workstation;
    private String domain;

    public ProxyConfigImpl(String httpsProxyUrl) {
        log.info(String.format("+getHttpsProxyConfig"));
        log.info(String.format("httpsProxyUrl:%s", httpsProxyUrl));
        // Null or empty input skips parsing and leaves every field at its default.
        if (httpsProxyUrl != null && httpsProxyUrl.length() > 0) {
            URL aURL = null;
            try {
                aURL = new URL(httpsProxyUrl);
                String protocol = aURL.getProtocol();
                // Only the https scheme with an explicit port is accepted (URL gives -1 for none).
                // Otherwise server stays null and port stays 0.
                if ("https".equals(protocol)) {
                    String host = aURL.getHost();
                    int port = aURL.getPort();
                    if (host != null && host.length() > 0) {
                        // Host and port are set together, so getServer is non-null only when
                        // getPort is positive.
                        if (port > 0) {
                            server = host;
                            this.port = port;
                        }
                    }
                } else {
                    log.info(String.format("protocol is not https:%s", protocol));
                }
            } catch (MalformedURLException e) {
                log.error(String.format("getHttpsProxyConfig:%s", e.toString()));
            }


        } else {
            log.info(String.format("httpsProxyUrl is not configured:%s", httpsProxyUrl));
        }
        log.debug(String.format("-getHttpsProxyConfig|%s|%d|%s|%s|%s|%s", server, port, userName, password, workstation, domain));
    }

    @Override
    public String getServer() {
        return server;
    }

    @Override
    public int getPort() {
        return port;
    }

    @Override
    public String getUserName() {
        return userName;
    }

    @Override
    public String getPassword() {
        return password;
    }

    @Override
    public String getWorkstation() {
        return workstation;
    }

    @Override
    public String getDomain() {
        return domain;
    }

}
