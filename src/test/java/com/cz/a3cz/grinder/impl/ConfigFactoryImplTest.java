/*
 * Tests how ConfigFactoryImpl reads config/servercore.xml, which lies two levels above the war's
 * directory. It takes the grinder server URL and an https proxy from parameter elements. A missing
 * file gives the default URL and no proxy config.
 */
package com.cz.a3cz.grinder.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.cz.a3cz.grinder.Config;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigFactoryImplTest {

    @TempDir
    Path tmp;

    /**
     * A null argument writes no file, which covers the missing-config case. The war path is
     * supplied but never created.
     */
    private Config configWith(String servercoreXml) throws Exception {
        if (servercoreXml != null) {
            Files.createDirectories(tmp.resolve("config"));
            Files.writeString(tmp.resolve("config/servercore.xml"), servercoreXml);
        }
        String war = tmp.resolve("srv/webapps/app/app.war").toString();
        return new ConfigFactoryImpl(() -> war, Files::readAllBytes).create();
    }

    @Test
    void readsBaseUrlAndHttpsProxyFromServerCore() throws Exception {
        // Parameters with other names are ignored.
        Config config = configWith("<config><parameter name='other'>x</parameter>"
                + "<parameter name='grinderServerUrl'>https://grinder.local:9443</parameter>"
                + "<parameter name='httpsProxy'>https://proxy.local:3128</parameter></config>");
        assertEquals("https://grinder.local:9443", config.getBaseUrl());
        // The proxy URL is split into host and port.
        assertEquals("proxy.local", config.getProxyConfig().getServer());
        assertEquals(3128, config.getProxyConfig().getPort());
    }

    @Test
    void missingFileGivesDefaultUrlAndNoProxy() throws Exception {
        Config config = configWith(null);
        assertEquals("https://grinder.example:8443", config.getBaseUrl());
        // With no file, no proxy config object exists at all.
        assertNull(config.getProxyConfig());
    }

    @Test
    void nonHttpsOrPortlessProxyIsNotUsed() throws Exception {
        for (String proxy : new String[] {"http://proxy.local:3128", "https://proxy.local"}) {
            Config config = configWith("<config><parameter name='httpsProxy'>" + proxy + "</parameter></config>");
            // A present httpsProxy with an http scheme or no port still yields a proxy config, but
            // with a null server and port 0.
            assertNull(config.getProxyConfig().getServer());
            assertEquals(0, config.getProxyConfig().getPort());
        }
    }
}
