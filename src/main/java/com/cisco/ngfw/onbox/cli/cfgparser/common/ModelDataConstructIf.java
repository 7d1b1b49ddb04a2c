/*
 * Contract for building model data from a parsed line and the tree that matched it; failures use
 * the nested checked ModelConstructError.
 */
package com.cisco.ngfw.onbox.cli.cfgparser.common;

public interface ModelDataConstructIf<T> {

    public void construct(ParserBlock parserBlock, ParserTreeInterface parserTree) throws ModelConstructError;

    public static class ModelConstructError extends Exception {

        private static final long serialVersionUID = 1L;

        public ModelConstructError(String msg) {
            super(msg);
        }
    }
}
