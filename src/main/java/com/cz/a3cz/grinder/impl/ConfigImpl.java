/*
 * Parses two parameters out of the raw configuration bytes in the constructor, the grinder server
 * URL and the HTTPS proxy URL, and keeps them as strings. getBaseUrl falls back to a built-in
 * default when its value is absent or empty. getProxyConfig builds a ProxyConfigImpl only when a
 * proxy URL is set and returns null otherwise.
 */
package com.cz.a3cz.grinder.impl;

import cg.cz.support.ConfigHelper;

import com.cz.a3cz.grinder.Config;
import com.cz.a3cz.grinder.ProxyConfig;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class ConfigImpl implements Config {
    private static final String DEFAULT_BASE_URL = "https://grinder.example:8443";
    private static final Logger log = LoggerFactory.getLogger(ConfigImpl.class);
    private static final String CONFIG_PARAM = "grinderServerUrl";
    private static final String HTTPSPROXY_PARAM = "httpsProxy";
    private final String baseUrl;
    private final String httpsProxyUrl;

    /**
     * Both values are read at construction. A failed lookup leaves the field null instead of
     * throwing.
     */
    public ConfigImpl(byte[] configContent) {
        this.baseUrl = getConfigValue(configContent, CONFIG_PARAM);
        this.httpsProxyUrl = getConfigValue(configContent, HTTPSPROXY_PARAM);

    }

    /**
     * Any of the four parsing or lookup exceptions is logged and turned into null, so a malformed
     * document behaves like a missing parameter.
     */
    private static String getConfigValue(byte[] configContent, String configParam) {
        String result;
        try {
            log.info(String.format("+getConfigValue|%s", configParam));
            result = ConfigHelper.getConfigValueByParameter(configContent, configParam);
            log.info(String.format("-getConfigValue|%s|%s", configParam, result));
        } catch (IOException e) {
            result = null;
            log.error(e.toString());
        } catch (XPathExpressionException e) {
            result = null;
            log.error(e.toString());
        } catch (SAXException e) {
            result = null;
            log.error(e.toString());
        } catch (ParserConfigurationException e) {
            result = null;
            log.error(e.toString());
        }
        return result;
    }

    @Override
    public String toString() {
        return "ConfigImpl{" +
                "baseUrl='" + baseUrl + '\'' +
                ", httpsProxyUrl='" + httpsProxyUrl + '\'' +
                '}';
    }

    @Override
    public String getBaseUrl() {
        String result;
        // An empty string is treated the same as null.
        if (baseUrl != null && baseUrl.length() > 0) {
            result = baseUrl;
        } else {
            result = ConfigImpl.DEFAULT_BASE_URL;
        }
        log.info(String.format("-getBaseUrl|%s", result));
        return result;
    }

    @Override
    public ProxyConfig getProxyConfig() {
        ProxyConfig result;
        if (this.httpsProxyUrl != null && this.httpsProxyUrl.length() > 0) {
            // A new ProxyConfigImpl is built on each call, and callers must handle a null result.
            result = new ProxyConfigImpl(httpsProxyUrl);
        } else {
            result = null;
        }
        log.info(String.format("-getProxyConfig|%s", result));
        return result;
    }
}
