package org.brarora.bb;

import org.brarora.bb.conf.Configuration;

/**
 * Gives KefirBB's default BB-code configuration.
 */
public class ConfigurationFactory {
    private static final ConfigurationFactory instance = new ConfigurationFactory();

    public static ConfigurationFactory getInstance() {
        return instance;
    }

    public Configuration create() {
        return new Configuration(org.kefirsf.bb.ConfigurationFactory.getInstance().create());
    }
}
