/*
 * Base for parser factories. A subclass fills parserRoot and parserToConstructMap and supplies the
 * runtime and the post-parse step. parseCliLines drives one run: it reads lines from the reader,
 * feeds each one to the root with a fresh runtime, post-processes, and then returns the runtime's
 * data holder.
 */
package com.cisco.ngfw.onbox.cli.cfgparser.construct;

import com.cisco.ngfw.onbox.cli.cfgparser.common.ModelDataConstructIf;
import com.cisco.ngfw.onbox.cli.cfgparser.common.ParseConfigException;
import com.cisco.ngfw.onbox.cli.cfgparser.common.ParserRoot;
import com.cisco.ngfw.onbox.cli.cfgparser.common.ParserRuntime;
import com.cisco.ngfw.onbox.cli.cfgparser.common.ParserTreeInterface;

import java.util.Map;

public  abstract class GenericParserFactory<T> {
  
  
  protected ParserRoot parserRoot = null;
  protected Map<ParserTreeInterface,ModelDataConstructIf<T>> parserToConstructMap = null;

  /**
   * A null construct is ignored. The subclass must create the map before the first call, and a
   * repeated parser key replaces the earlier construct.
   */
  protected void addParserConstruct(ParserTreeInterface parser, ModelDataConstructIf<T> construct) {
    if (construct == null) return;
    parserToConstructMap.put(parser, construct);
  }
  
  public abstract ParserRuntime<T> newParserRuntime();
  
  public ParserRoot getParserRoot() {
    return this.parserRoot;
  }
 
  
  public T parseCliLines(CliLineReaderIf cliReader) throws ParseConfigException, ModelDataConstructIf.ModelConstructError {
    
    // The first line is read before the runtime is built. An empty source still gets a runtime and
    // post-processing, and returns an empty holder.
    String cliLine = cliReader.getNextLine();
    ParserRuntime<T> parserRuntime = newParserRuntime();
    // The same root is reused on every call, so it and its user objects are reset before the new
    // run's lines are parsed.
    parserRoot.reset();
    parserRoot.resetUserObject(true);

    while (cliLine != null) {
      parserRoot.parse(parserRuntime, cliLine);
      cliLine = cliReader.getNextLine();
    }
    postParsingProcess(parserRuntime);
    
    return parserRuntime.getConfigDataHolder();
  }
  
  protected abstract void postParsingProcess(ParserRuntime<T> parserRuntime);

}
