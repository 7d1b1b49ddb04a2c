package com.cisco.ngfw.onbox.cli.cfgparser.common;

import java.util.Map;

/**
 * Ties one parse run to its output. T is the model object that the constructs fill in.
 */
public class ParserRuntime<T> {

    /**
     * Map between ParserTreeInterface and ModelDataConstructIf. This Map is used as a lookup to a specific
     * ModelDataConstructIf for a parsed ParserTreeInterface.
     */
    protected Map<ParserTreeInterface, ModelDataConstructIf<T>> parserToConstructMap = null;

    /**
     * Reference to a model data object, the ModelDataConstructIf classes here work in conjunction with is to delegate
     * the task of constructing the model data.
     */
    protected T configDataHolder = null;

    /**
     * Constructor to initialize the parserToConstructMap and configDataHolder.
     * @param parserToConstructMap Mapping between parserTree and the construct which will process the parserTree.
     *                             This mapping is used to fetch the appropriate construct to call the construct()
     *                             method on.
     * @param configDataHolder Object which will hold the model data constructed by the construct.
     */
    public ParserRuntime(Map<ParserTreeInterface, ModelDataConstructIf<T>> parserToConstructMap, T configDataHolder) {
        this.parserToConstructMap = parserToConstructMap;
        this.configDataHolder = configDataHolder;
    }

    public T getConfigDataHolder() {
        return configDataHolder;
    }

    public ModelDataConstructIf<T> getConstruct(ParserTreeInterface parserTree) {
        // Parser trees are looked up with their own equals/hashCode, so a tree with no registered
        // construct gives null and is simply skipped by ParserMode.
        return parserToConstructMap.get(parserTree);
    }
}
