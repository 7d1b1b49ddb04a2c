/*
 * Contract for any tree that parses the tokens held in a ParserBlock.
 */
package com.cisco.ngfw.onbox.cli.cfgparser.common;

public interface ParserTreeInterface {

    void parse(ParserBlock csb) throws ParseConfigException;
}
