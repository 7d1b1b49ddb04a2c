/*
 * Parses the text output of an operational command into SLA monitor status objects. It gives the
 * command, a lexer factory, a parser entry rule and a new listener to the shared ANTLR processor,
 * then returns what the listener collected.
 */
package com.cisco.ngfw.onbox.cli;

import com.cisco.ngfw.onbox.cli.grammar.generated.SLAOperationalStateLexer;
import com.cisco.ngfw.onbox.cli.grammar.generated.SLAOperationalStateParser;
import com.cisco.ngfw.onbox.cli.listeners.SLAMonitorOperationalListener;
import com.cisco.ngfw.onbox.models.slamonitor.SLAMonitorStatus;
import com.cisco.ngfw.onbox.utils.cli.AntlrOperationalLinaCommandProcessor;

import java.util.Collection;
import java.util.function.Function;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.Lexer;
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.TokenStream;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SlaMonitorStateOperationalLinaCommandProcessor {
    @Autowired
    private AntlrOperationalLinaCommandProcessor processor;

    /**
     * A new listener is created on every call, so statuses never carry over from one call to the
     * next.
     */
    public Collection<SLAMonitorStatus> processLinaCommandAndGetStatuses(String operationalCommand) {
        Function<CharStream, Lexer> lexer = SLAOperationalStateLexer::new;
        // The processor receives factories, not instances, so it builds the lexer and parser over
        // its own streams; parsing starts at the grammar's main rule.
        Function<TokenStream, ParserRuleContext> parser = input -> new SLAOperationalStateParser(input).main();
        SLAMonitorOperationalListener listener = new SLAMonitorOperationalListener();
        processor.execute(operationalCommand, lexer, parser, listener);
        return listener.getStatuses();
    }
}
