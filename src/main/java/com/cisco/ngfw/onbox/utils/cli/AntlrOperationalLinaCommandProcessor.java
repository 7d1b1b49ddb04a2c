/*
 * Turns the text output of an operational show command into parse-tree callbacks. execute runs the
 * command through LinaCommunicatorUtils, then builds a lexer and parser with the supplied
 * factories. It then walks the resulting tree with the given listener, so the result reaches the
 * caller only through the listener's state.
 */
package com.cisco.ngfw.onbox.utils.cli;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.utils.LinaCommunicatorUtils;

import java.util.concurrent.TimeoutException;
import java.util.function.Function;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.Lexer;
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.TokenStream;
import org.antlr.v4.runtime.tree.ParseTreeListener;
import org.antlr.v4.runtime.tree.ParseTreeWalker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Runs an operational (show) command on the engine, parses its output with the given ANTLR lexer
 * and parser, and walks the parse tree with the given listener.
 */
@Component
public class AntlrOperationalLinaCommandProcessor {
    private static final Logger LOGGER = LoggerFactory.getLogger(AntlrOperationalLinaCommandProcessor.class);
    /**
     * Passed to runLinaCommand as the timeout for every command this processor runs.
     */
    private static final long TIME_OUT = 60000L;

    @Autowired
    private LinaCommunicatorUtils linaCommunicatorUtils;

    /**
     * The parser function also picks the start rule, since it returns the context to walk.
     */
    public void execute(String operationalCommand, Function<CharStream, Lexer> lexer,
            Function<TokenStream, ParserRuleContext> parser, ParseTreeListener listener) {
        String output;
        try {
            output = linaCommunicatorUtils.runLinaCommand(operationalCommand, TIME_OUT);
        } catch (TimeoutException e) {
            LOGGER.error("Timed out running operational command {}", operationalCommand, e);
            // Turns the checked timeout into an unchecked ApplicationException with a generic key,
            // keeping the cause; the listener is never called.
            throw new ApplicationException("GENERAL.unknownError", e);
        }
        CommonTokenStream tokens = new CommonTokenStream(lexer.apply(CharStreams.fromString(output)));
        // The walk is synchronous, so the listener has collected everything by the time execute
        // returns.
        ParseTreeWalker.DEFAULT.walk(listener, parser.apply(tokens));
    }
}
