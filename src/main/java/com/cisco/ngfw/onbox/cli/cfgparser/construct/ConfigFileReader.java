package com.cisco.ngfw.onbox.cli.cfgparser.construct;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/*
 * This will read the configuration file data lines
 * and return to the caller the next line. it will return null
 * when it is EOF. It will provide the cli.parse caller the lines of the 
 * config file
 * 
 */

public class ConfigFileReader implements CliLineReaderIf{

  private String configFilePath = null;
  BufferedReader bufferedReader = null;

  public ConfigFileReader(String configFilePath) throws FileNotFoundException{
    this.configFilePath = configFilePath;
    initReader();
  }
  
  private void initReader() throws FileNotFoundException {
      InputStream inputStream = null;
      // The classpath is tried first, and the file system is used only when no resource has that
      // path.
      inputStream = getClass().getClassLoader().getResourceAsStream(configFilePath);
      
      if (inputStream == null) {
          inputStream = new FileInputStream(new File(configFilePath));
      }
    bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
  }
  
  @Override
  public String getNextLine() {
    String line = null;
    try {
      line = bufferedReader.readLine();
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      if (line == null) {
        try {
          bufferedReader.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    return line;
  }
}
