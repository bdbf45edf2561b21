package com.cg.brevir.server.dbresolution;

import cg.cz.IWarPathResolver;

import com.cg.brevir.server.Db3SourceEnum;
import com.cg.brevir.server.dbresolution.obj.Db3TypeEnum;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Places db3 files in the brevir data folder, four folders up from the WAR and then data/brevir.
 */
public class Db3DatabaseSourcePathResolver {

    /**
     * letak.db3 for SOURCE_OFFLINE, letak.online.db3 for SOURCE_ONLINE.
     */
    public static String generateFileName(IWarPathResolver warPathResolver, Db3SourceEnum source, Db3TypeEnum type) {
        Path brevirDir = Paths.get(warPathResolver.ResolveWarPath()).getParent().getParent().getParent().getParent()
                .resolve("data").resolve("brevir");
        String name = type.name().toLowerCase();
        if (source == Db3SourceEnum.SOURCE_ONLINE) {
            name = name + ".online";
        }
        String result = brevirDir.resolve(name + ".db3").toString();
        return result;
    }
}
