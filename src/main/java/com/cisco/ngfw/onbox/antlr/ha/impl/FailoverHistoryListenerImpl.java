/*
 * Parses failover history text with an ANTLR lexer and parser, collecting one timestamp and reason
 * pair per parsed record. The constructor runs the whole parse, so getRecords is already filled
 * once construction returns. While walking the tree, enterRecord starts a fresh FailureData in the
 * shared data field, the timestamp and reason callbacks fill it, and exitRecord appends it to
 * records. The fill callbacks rely on enterRecord having run first, because data is null before
 * the first record.
 */
package com.cisco.ngfw.onbox.antlr.ha.impl;

import com.cisco.ngfw.onbox.antlr.generated.ha.FailoverHistoryBaseListener;
import com.cisco.ngfw.onbox.antlr.generated.ha.FailoverHistoryLexer;
import com.cisco.ngfw.onbox.antlr.generated.ha.FailoverHistoryParser;
import com.cisco.ngfw.onbox.models.ha.HAStatus;

import java.util.ArrayList;
import java.util.List;

import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.tree.ParseTreeWalker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FailoverHistoryListenerImpl extends FailoverHistoryBaseListener {

    private static Logger logger = LoggerFactory.getLogger(FailoverHistoryListenerImpl.class);

    private HAStatus haStatus;

    /**
     * Returned directly by getRecords; a second initialize call appends to this same list.
     */
    List<FailureData> records = new ArrayList<>();

    /**
     * The record currently being built, replaced on each enterRecord and shared by all exit
     * callbacks.
     */
    FailureData data;

    public class FailureData {
        /**
         * Both fields start empty, so a record with no matching subrule keeps empty strings rather
         * than null.
         */
        private String timestamp = "";
        private String reason = "";

        public FailureData(){
        }

        public FailureData(String time, String reason){
            this.timestamp = time;
            this.reason = reason;
        }

        public String getTimestamp() {
            return timestamp;
        }

        public void setTimestamp(String timestamp) {
            this.timestamp = timestamp;
        }

        public String getReason() {
            return reason;
        }

        public void setReason(String reason) {
            this.reason = reason;
        }
    }

    public FailoverHistoryListenerImpl(String linaOutput){
        super();
        logger.debug("lina output : "+linaOutput);
        this.initialize(linaOutput);
    }

    /**
     * Only the first argument is parsed; any further arguments are ignored.
     */
    public void initialize(String... input) {
        FailoverHistoryLexer lexer = new FailoverHistoryLexer(CharStreams.fromString(input[0]));
        CommonTokenStream tokens = new CommonTokenStream(lexer);
        FailoverHistoryParser parser = new FailoverHistoryParser(tokens);
        // Without ANTLR's default console listener, syntax errors are not printed, and the
        // parser's default recovery still builds a tree.
        parser.removeErrorListeners();
        FailoverHistoryParser.MainContext main = parser.main();
        ParseTreeWalker walker = new ParseTreeWalker();
        walker.walk(this, main);
    }

    public List<FailureData> getRecords(){
        return this.records;
    }

    public void enterRecord(FailoverHistoryParser.RecordContext ctx) {
        this.data = new FailureData();
    }

    public void exitRecord(FailoverHistoryParser.RecordContext ctx) {
        this.records.add(this.data);
    }
    public void exitReason(FailoverHistoryParser.ReasonContext ctx) {
        // Reason text is appended without a separator. If exitReason sees "Set" and exitMorereason
        // then sees "by", the reason becomes "Set by".
        this.data.reason = this.data.reason.concat(ctx.getText());
    }

    public void exitMorereason(FailoverHistoryParser.MorereasonContext ctx) {
        this.data.reason = this.data.reason.concat(" ");
        this.data.reason = this.data.reason.concat(ctx.getText());
    }

    public void exitTimestamp(FailoverHistoryParser.TimestampContext ctx) {
        // Assigned rather than appended, so if a record has several timestamps the last one wins.
        this.data.timestamp = ctx.getText();
    }


}
