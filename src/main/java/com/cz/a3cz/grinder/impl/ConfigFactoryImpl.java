/*
 * Reads the server core configuration file once, at construction, from a path derived from the WAR
 * location, and keeps its raw bytes. Each create call builds a fresh ConfigImpl from those same
 * bytes, so later changes to the file are seen only by a newly constructed factory.
 */
package com.cz.a3cz.grinder.impl;

import cg.cz.IWarPathResolver;
import cg.cz.database.IOperatingSystemOperations;
import cg.cz.support.ConfigHelper;

import com.cz.a3cz.grinder.Config;
import com.cz.a3cz.grinder.ConfigFactory;

import java.io.IOException;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigFactoryImpl implements ConfigFactory {
    private static final Logger log = LoggerFactory.getLogger(ConfigFactoryImpl.class);
    private final byte[] configContent;

    public ConfigFactoryImpl(IWarPathResolver warPathResolver, IOperatingSystemOperations operatingSystemOperations) throws IOException {
        log.info(String.format("+ConfigFactoryImpl"));
        String warPathText = warPathResolver.ResolveWarPath();
        Path configPath = ConfigHelper.getServerCoreConfigPath(warPathText);
        this.configContent = readConfigContent(operatingSystemOperations, configPath);
        log.info(String.format("-ConfigFactoryImpl"));
    }

    /**
     * Only a missing file is tolerated; it is logged and yields null content. Any other
     * IOException propagates and makes the constructor fail.
     */
    private static byte[] readConfigContent(IOperatingSystemOperations operatingSystemOperations, Path configPath) throws IOException {
        byte[] configContent;
        try {
            configContent = operatingSystemOperations.getFileContent(configPath);
        } catch (NoSuchFileException nsfe) {
            log.error(nsfe.toString());
            configContent = null;
        }
        return configContent;
    }


    @Override
    public Config create() throws IOException {
        log.debug(String.format("+create"));
        Config result = new ConfigImpl(configContent);
        log.debug(String.format("-create|%s", result));
        return result;
    }
}
