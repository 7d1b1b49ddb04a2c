package com.cisco.ngfw.onbox.cli.cfgparser.common;

import com.cisco.ngfw.onbox.cli.cfgparser.common.ModelDataConstructIf.ModelConstructError;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encapsulation of a 'configuration mode' in the CLI parser.
 *
 */
public class ParserMode {

    private static Logger logger = LoggerFactory.getLogger(ParserMode.class);

    public static final char PREFIX_SPACE = ' ';

    // how many prefix spaces required when writing
    // configuration, started with zero. This value is set
    // during tree construction, based on where the
    // mode is inserted into tree.
    // number of mode in path from this node to root of
    // dispatch tree.
    private int numPrefixSpaces = 0;

    Map<String, ParserTreeInterface> dispatchTable;

    public ParserMode parentMode;

    List<ParserMode> subModes;

    Object userObject = null;

    /**
     * Depth is fixed when the mode is built: the root has 0 prefix spaces and each child one more
     * than its parent. Creating a mode also registers it with its parent.
     */
    public ParserMode(ParserMode parentMode) {
        dispatchTable = new HashMap<String, ParserTreeInterface>();
        subModes = new ArrayList<ParserMode>();
        this.parentMode = parentMode;
        if (parentMode != null) {
            parentMode.addSubMode(this);
            numPrefixSpaces = parentMode.getNumPrefixSpaces() + 1;
        } else {
            numPrefixSpaces = 0;
        }
    }

    public int getNumPrefixSpaces() {
        return numPrefixSpaces;
    }

    public void addSubMode(ParserMode subMode) {
        subModes.add(subMode);
    }

    public Object getUserObject() {
        return userObject;
    }

    public void setUserObject(Object obj) {
        userObject = obj;
    }

    /*
     * If recursive is set to true, reset mode's userObject and all submode's userObject.
     */
    public void resetUserObject(boolean recursive) {
        userObject = null;
        if (recursive) {
            for (int i = 0; i < subModes.size(); i++) {
                ParserMode subMode = subModes.get(i);
                subMode.resetUserObject(recursive);
            }
        }
    }

    /**
     * Keywords must be unique within a mode. A second registration is logged and rejected rather
     * than overwriting the first.
     */
    public void linkMe(String keyword, ParserTreeInterface subTree) {
        if (dispatchTable.containsKey(keyword)) {
            logger.error("Try to register " + keyword + " twice");
            throw new ApplicationException("GENERAL.unknownError", new String[0]);
        }
        dispatchTable.put(keyword, subTree);
    }

    /**
     * Remove dispatch subtrees, allocated in method 'linkMe', from this mode
     * and, recursively, from all of its sub modes.
     */
    public void clear() {
        dispatchTable.clear();
        Iterator<ParserMode> it = subModes.iterator();
        while (it.hasNext()) {
            ParserMode subMode = it.next();
            subMode.clear();
        }
    }

    public void reset() {
    }

    /*
     * detect whether line starts with required prefix spaces
     */
    public boolean hasPrefixSpaces(String cliLine) {
        if (cliLine.length() < numPrefixSpaces) {
            return false;
        }
        for (int i = 0; i < numPrefixSpaces; i++) {
            if (cliLine.charAt(i) != PREFIX_SPACE) {
                return false;
            }
        }
        // Throws StringIndexOutOfBoundsException when the line is exactly numPrefixSpaces long,
        // e.g. "" at depth 0.
        if (cliLine.charAt(numPrefixSpaces) == PREFIX_SPACE) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Method to parse this line of CLI statement.
     *
     * @param parserRuntime
     *            - runtime holding the data holder to be updated by CLI and the constructs registered for the parser
     *            trees.
     * @param cliCmd
     *            - CLI statement to be processed.
     * @param packetTracingParsing
     *            - whether packet tracer parsing is enabled for this statement.
     * @throws ModelConstructError
     * @throws ParseConfigException
     */
    public boolean parse(ParserRuntime<?> parserRuntime, String cliCmd, boolean packetTracingParsing) throws ParseConfigException,
            ModelConstructError {

        ParserBlock csb = new ParserBlock(cliCmd, parserRuntime);
        csb.bPacketTracerParsingEnabled = packetTracingParsing;
        return parse(csb);
    }

    private boolean parse(ParserBlock csb) throws ParseConfigException, ModelConstructError {
        String token = csb.getToken();
        if (token == null) {
            // ignore empty lines
            return true;
        }

        if (token.startsWith("!")) {
            // ignore lines that start with "!"
            return true;
        }

        // verify parser mode.
        if (!hasPrefixSpaces(csb.getCLI())) {
            return false;
        }

        // A leading "no" flips the sense to false and stores 0 in int slot 0. Otherwise slot 0
        // holds 1. Dispatch then uses the keyword after "no".
        token = csb.getToken();

        if (token.equals("no")) {
            if (!csb.hasMoreTokens()) {
                token = null; // a bare "no" without a command is not accepted
                return false;
            } else {
                csb.setIntValue(ParserBlock.INTEGER, 0);
                csb.setSense(false);
                csb.consumeToken();
                token = csb.getToken();
            }
        } else {
            csb.setIntValue(ParserBlock.INTEGER, 1);
            csb.setSense(true);
        }

        // The dispatch key is only the first fine token, so "cmd(x" is looked up as "cmd".
        ParserTreeInterface parserTree = dispatchTable.get(token);

        if (parserTree != null) {
            parserTree.parse(csb);

            // Let the construct registered for this parser tree, if any, build the model data.
            ParserRuntime<?> parserRuntime = csb.getParserRuntime();
            ModelDataConstructIf<?> construct = parserRuntime.getConstruct(parserTree);
            if (construct != null) {
                construct.construct(csb, parserTree);
            }

            return true;
        }

        // Class instances can override if they want to ignore the tokens.
        if (ignoreText() && csb.getCLI() != null && csb.getCLI().charAt(0) == PREFIX_SPACE) {
            return true;
        }

        return false;
    }

    /**
     * If this method returns true, then any indented text is ignored if no other token can process that text. This
     * should be used by classes which are not processing all of the text, but only a portion of it.
     *
     * @return boolean
     */
    protected boolean ignoreText() {
        return false;
    }
}
