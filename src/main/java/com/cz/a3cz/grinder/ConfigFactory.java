/*
 * Creates a Config; creation may fail with an IOException.
 */
package com.cz.a3cz.grinder;

import java.io.IOException;

public interface ConfigFactory {
    Config create() throws IOException;
}
