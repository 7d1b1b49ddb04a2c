package com.cisco.ngfw.onbox.cli.cfgparser.construct;

/**
 * Line source for the parser. Each call returns the next line; null means end of input, and that
 * ends parseCliLines.
 */
public interface CliLineReaderIf {
  
  /*
   * Returns the next line of a command from the CLI source,
   * or null when there are no more lines.
   */
  public String getNextLine();

}
