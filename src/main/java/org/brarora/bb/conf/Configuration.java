package org.brarora.bb.conf;

/**
 * A BB-code configuration: wraps KefirBB's.
 */
public class Configuration {
    private final org.kefirsf.bb.conf.Configuration configuration;

    public Configuration(org.kefirsf.bb.conf.Configuration configuration) {
        this.configuration = configuration;
    }

    public org.kefirsf.bb.conf.Configuration getConfiguration() {
        return configuration;
    }
}
