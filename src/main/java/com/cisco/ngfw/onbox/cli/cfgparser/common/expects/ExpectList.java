package com.cisco.ngfw.onbox.cli.cfgparser.common.expects;

import com.cisco.ngfw.onbox.cli.cfgparser.common.ParserBlock;

import java.util.List;

/**
 * This expects token is used to process a list or a vector of strings (objects).<br>
 * 
 */
public class ExpectList implements ExpectToken {
  /**
   * The index at which int indicating the position of the object is to be saved.<br>
   */
  int where;

  /**
   * The object list to be matched.<br>
   */
  List<?> theVector;

  /**
   * The string list to be matched.<br>
   */
  String[] theList;

  /**
   * The help string.<br>
   */
  String helpString;

  /**
   * Index of the object in the list.<br>
   */
  int index;

  /**
   * To process an array of strings.<br>
   * 
   * @param w
   *          int index of where the result is to be stored i.e., index of the string in the list.<br>
   * @param list
   *          String[] the array of strings to be tested.<br>
   * @param help
   *          String help string.<br>
   */
  public ExpectList(int w, String[] list, String help) {
    where = w;
    theList = list;
    helpString = help;
  }

  /**
   * To process a list of objects.<br>
   * 
   * @param w
   *          int index of where the result is to be stored i.e., index of the string in the list.<br>
   * @param list
   *          List<?> the list of objects to be tested.<br>
   * @param help
   *          String help string.<br>
   */
  public ExpectList(int w, List<?> list, String help) {
    where = w;
    theVector = list;
    helpString = help;
  }

  /**
   * The accept method is called from the dispatch method in order to accept/expect the correct
   * token.<br>
   * 
   * @param csb
   *          The command.<br>
   * @return True if the accept has been completed.<br>
   */
  public boolean accept(ParserBlock csb) {
    String token = csb.getToken();

    // When built with a List, entries are compared by toString(); the first exact, case-sensitive
    // match wins.
    if (theVector != null) {
      for (index = 0; index < theVector.size(); index++) {
        if (theVector.get(index).toString().equals(token)) {
          act(csb);
          return (true);
        }
      }
    } else {
      // A null entry in the array throws here rather than being skipped.
      for (index = 0; index < theList.length; index++) {
        if (theList[index].equals(token)) {
          act(csb);
          return (true);
        }
      }
    }

    return (false);
  }

  /**
   * Stores the index of the object at the specified location.<br>
   * 
   * @param csb
   *          The command under construction.<br>
   */
  void act(ParserBlock csb) {
    // index is a field left over from the loop in accept, so act is correct only right after a
    // match there.
    csb.setIntValue(where, index);
    csb.consumeToken();
  }
}
