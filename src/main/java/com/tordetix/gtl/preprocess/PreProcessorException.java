package com.tordetix.gtl.preprocess;

/**
 * Represents errors occur when running gtl file preprocessing.
 */
public class PreProcessorException extends Exception {
    /**
     * Thrown for malformed directives or macro calls; the message is the only detail.
     */
    public PreProcessorException(String msg) {
        super(msg);
    }
}
