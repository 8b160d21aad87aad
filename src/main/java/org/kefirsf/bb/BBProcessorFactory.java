package org.kefirsf.bb;

import org.kefirsf.bb.conf.Configuration;

/**
 * <p>
 * A factory based on current configuration context.
 * </p>
 */
public class BBProcessorFactory {
    /**
     * Created eagerly when the class loads; the private constructor keeps this the only instance.
     */
    private static final BBProcessorFactory instance = new BBProcessorFactory();
    private final ConfigurationFactory configurationFactory;

    /**
     * A text processor based on factory configuration.
     *
     * @return a text processor based on configuration.
     */
    public TextProcessor create() {
        // Each call asks the configuration factory again and builds a new processor.
        return create(configurationFactory.create());
    }

    /**
     * A text processor based on a supplied configuration.
     *
     * @param conf configuration that is supplied
     * @return a text processor based on a supplied configuration.
     */
    public TextProcessor create(Configuration conf) {
        return new ProcessorBuilder(conf).build();
    }

    private BBProcessorFactory() {
        this.configurationFactory = ConfigurationFactory.getInstance();
    }

    public static BBProcessorFactory getInstance() {
        return instance;
    }
}
