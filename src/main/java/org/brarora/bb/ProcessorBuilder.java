package org.brarora.bb;

import org.brarora.bb.conf.Configuration;

/**
 * Builds a text processor that hands on to a KefirBB processor made from the configuration.
 */
class ProcessorBuilder {
    private final Configuration conf;

    ProcessorBuilder(Configuration conf) {
        this.conf = conf;
    }

    TextProcessor build() {
        final org.kefirsf.bb.TextProcessor processor = org.kefirsf.bb.BBProcessorFactory.getInstance().create(conf.getConfiguration());
        return new TextProcessorAdapter() {
            @Override
            public CharSequence process(CharSequence source) {
                return processor.process(source);
            }
        };
    }
}
