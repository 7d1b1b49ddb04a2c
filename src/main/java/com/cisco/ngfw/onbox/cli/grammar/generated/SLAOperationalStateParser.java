// Generated from SLAOperationalState.g4 by ANTLR 4.7.2
package com.cisco.ngfw.onbox.cli.grammar.generated;
import org.antlr.v4.runtime.atn.*;
import org.antlr.v4.runtime.dfa.DFA;
import org.antlr.v4.runtime.*;
import org.antlr.v4.runtime.misc.*;
import org.antlr.v4.runtime.tree.*;
import java.util.List;
import java.util.Iterator;
import java.util.ArrayList;

/**
 * Parses the lexer's tokens as a sequence of records. Each record is a fixed run of label tokens
 * from the literal names, each label followed by its value, then an optional latest-operation
 * block that may itself hold an optional RTT statistics group. main is the entry point. Each rule
 * method builds a context node, matches its tokens in order, uses one token of lookahead for its
 * few choices, and returns the node. Syntax errors are reported and recovered from inside each
 * rule rather than thrown to the caller, and listeners or visitors read values through the context
 * accessors.
 */
@SuppressWarnings({"all", "warnings", "unchecked", "unused", "cast"})
public class SLAOperationalStateParser extends Parser {
	static { RuntimeMetaData.checkVersion("4.7.2", RuntimeMetaData.VERSION); }

	// One DFA per decision of the parser's state machine, static so every instance reuses
	// predictions already made. It is filled by the static block at the end of the class, which
	// must stay after _ATN.
	protected static final DFA[] _decisionToDFA;
	// Prediction-context cache shared by all parser instances through their simulators.
	protected static final PredictionContextCache _sharedContextCache =
		new PredictionContextCache();
	// Token types, which must equal the lexer's because match() compares the numbers the lexer
	// assigned. T__0 ('Entry number:') starts a record, T__11 ('Latest RTT (milliseconds):') opens
	// the latest-operation block, and T__14 ('RTT Values:') opens the statistics group.
	public static final int
		T__0=1, T__1=2, T__2=3, T__3=4, T__4=5, T__5=6, T__6=7, T__7=8, T__8=9, 
		T__9=10, T__10=11, T__11=12, T__12=13, T__13=14, T__14=15, T__15=16, T__16=17, 
		T__17=18, T__18=19, T__19=20, T__20=21, WORD=22, WS=23;
	// Rule numbers. Each is the index of the rule's name in ruleNames, the value getRuleIndex
	// returns and the number passed to enterRule, e.g. RULE_record is 1 and ruleNames[1] is
	// record.
	public static final int
		RULE_main = 0, RULE_record = 1, RULE_slaId = 2, RULE_modificationTime = 3, 
		RULE_octetsUsed = 4, RULE_operationAttempted = 5, RULE_operationSkiped = 6, 
		RULE_currentLife = 7, RULE_operationalState = 8, RULE_lastReset = 9, RULE_lossOccured = 10, 
		RULE_timeoutOccured = 11, RULE_thresholdsOccured = 12, RULE_lattestOperationInfo = 13, 
		RULE_lattestRtt = 14, RULE_lastOperationStartTime = 15, RULE_lastOperationReturnCode = 16, 
		RULE_rttAvg = 17, RULE_rttMin = 18, RULE_rttMax = 19, RULE_numerOfRtt = 20, 
		RULE_rttSum = 21, RULE_rttSum2 = 22;
	// Builds the rule name table in rule-number order, used when trees and errors are printed.
	private static String[] makeRuleNames() {
		return new String[] {
			"main", "record", "slaId", "modificationTime", "octetsUsed", "operationAttempted", 
			"operationSkiped", "currentLife", "operationalState", "lastReset", "lossOccured", 
			"timeoutOccured", "thresholdsOccured", "lattestOperationInfo", "lattestRtt", 
			"lastOperationStartTime", "lastOperationReturnCode", "rttAvg", "rttMin", 
			"rttMax", "numerOfRtt", "rttSum", "rttSum2"
		};
	}
	// Built once; getRuleNames returns this same array.
	public static final String[] ruleNames = makeRuleNames();

	private static String[] makeLiteralNames() {
		// Same literal table as the lexer: index n holds the quoted text of token type n, and
		// index 0 is null.
		return new String[] {
			null, "'Entry number:'", "'Modification time:'", "'Number of Octets Used by this Entry:'", 
			"'Number of operations attempted:'", "'Number of operations skipped:'", 
			"'Current seconds left in Life:'", "'Operational state of entry:'", "'Last time this entry was reset:'", 
			"'Connection loss occurred:'", "'Timeout occurred:'", "'Over thresholds occurred:'", 
			"'Latest RTT (milliseconds):'", "'Latest operation start time:'", "'Latest operation return code:'", 
			"'RTT Values:'", "'RTTAvg:'", "'RTTMin:'", "'RTTMax:'", "'NumOfRTT:'", 
			"'RTTSum:'", "'RTTSum2:'"
		};
	}
	private static final String[] _LITERAL_NAMES = makeLiteralNames();
	private static String[] makeSymbolicNames() {
		// Only WORD (22) and WS (23) have symbolic names; the label tokens are named by their
		// literal text.
		return new String[] {
			null, null, null, null, null, null, null, null, null, null, null, null, 
			null, null, null, null, null, null, null, null, null, null, "WORD", "WS"
		};
	}
	// Its 24 entries set the length of tokenNames.
	private static final String[] _SYMBOLIC_NAMES = makeSymbolicNames();
	// Gives each token type a printable name, literal text first and symbolic name otherwise. The
	// error strategy uses these names when it describes an expected or unexpected token.
	public static final Vocabulary VOCABULARY = new VocabularyImpl(_LITERAL_NAMES, _SYMBOLIC_NAMES);

	/**
	 * @deprecated Use {@link #VOCABULARY} instead.
	 */
	@Deprecated
	public static final String[] tokenNames;
	static {
		// Built like the lexer's array: literal text if there is any, else the symbolic name, else
		// <INVALID>.
		tokenNames = new String[_SYMBOLIC_NAMES.length];
		for (int i = 0; i < tokenNames.length; i++) {
			tokenNames[i] = VOCABULARY.getLiteralName(i);
			if (tokenNames[i] == null) {
				tokenNames[i] = VOCABULARY.getSymbolicName(i);
			}

			if (tokenNames[i] == null) {
				// Only token type 0 reaches this, since it has neither a literal nor a symbolic
				// name.
				tokenNames[i] = "<INVALID>";
			}
		}
	}

	// Deprecated access kept for older callers; returns the array filled above.
	@Override
	@Deprecated
	public String[] getTokenNames() {
		return tokenNames;
	}

	// The preferred source of token names for messages.
	@Override

	public Vocabulary getVocabulary() {
		return VOCABULARY;
	}

	@Override
	public String getGrammarFileName() { return "SLAOperationalState.g4"; }

	@Override
	public String[] getRuleNames() { return ruleNames; }

	@Override
	public String getSerializedATN() { return _serializedATN; }

	@Override
	public ATN getATN() { return _ATN; }

	// Wraps the token stream; no tokens are read until a rule method, normally main, is called.
	public SLAOperationalStateParser(TokenStream input) {
		super(input);
		// The simulator predicts with the shared static machine, DFA array and context cache, so
		// each new parser benefits from the predictions of earlier ones.
		_interp = new ParserATNSimulator(this,_ATN,_decisionToDFA,_sharedContextCache);
	}

	// Tree node for a whole parse: its children are the records in input order, followed by the
	// end-of-input token.
	public static class MainContext extends ParserRuleContext {
		/**
		 * The end-of-input node, or null when main stopped before matching it.
		 */
		public TerminalNode EOF() { return getToken(SLAOperationalStateParser.EOF, 0); }
		/**
		 * Every record node in input order; the list is empty when the first token is not 'Entry
		 * number:'.
		 */
		public List<RecordContext> record() {
			return getRuleContexts(RecordContext.class);
		}
		/**
		 * The record at index i, counting from 0, or null past the last one.
		 */
		public RecordContext record(int i) {
			return getRuleContext(RecordContext.class,i);
		}
		public MainContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_main; }
		/**
		 * Only a SLAOperationalStateListener receives enterMain; any other kind of listener gets
		 * no call for this node.
		 */
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof SLAOperationalStateListener ) ((SLAOperationalStateListener)listener).enterMain(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof SLAOperationalStateListener ) ((SLAOperationalStateListener)listener).exitMain(this);
		}
		/**
		 * A SLAOperationalStateVisitor gets visitMain; any other visitor just visits the children,
		 * so it still reaches the records.
		 */
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof SLAOperationalStateVisitor ) return ((SLAOperationalStateVisitor<? extends T>)visitor).visitMain(this);
			else return visitor.visitChildren(this);
		}
	}

	// Entry rule. Reads records while the next token is 'Entry number:', then requires end of
	// input. Empty input gives a node with no records. Input that starts with any other token
	// skips the loop and fails at the EOF match, which is reported and recovered from rather than
	// thrown.
	public final MainContext main() throws RecognitionException {
		MainContext _localctx = new MainContext(_ctx, getState());
		// Makes the new node the current context, with start state 0 and RULE_main; the exitRule
		// in finally undoes this.
		enterRule(_localctx, 0, RULE_main);
		int _la;
		try {
			// main has a single alternative, numbered 1.
			enterOuterAlt(_localctx, 1);
			{
			// setState records the current position in the state machine, which the error strategy
			// reads when it reports and recovers.
			setState(49);
			// Gives the error strategy a chance to recover from an unexpected token before the
			// loop decides.
			_errHandler.sync(this);
			// One token of lookahead decides: T__0 starts another record and anything else ends
			// the loop. Example: two 'Entry number:' records followed by EOF call record() twice.
			_la = _input.LA(1);
			while (_la==T__0) {
				{
				{
				setState(46);
				// Consumes one complete record, including any optional blocks, before the loop
				// looks again.
				record();
				}
				}
				setState(51);
				_errHandler.sync(this);
				// Takes fresh lookahead after the record, so the token that follows it decides
				// whether another record starts.
				_la = _input.LA(1);
			}
			setState(52);
			// Requires every token to be used; a label left over after the last record, such as
			// one out of order, is reported here.
			match(EOF);
			}
		}
		catch (RecognitionException re) {
			// Keeps the failure on the node so callers can see which rule went wrong.
			_localctx.exception = re;
			// Hands the error to the error listeners instead of letting it leave main.
			_errHandler.reportError(this, re);
			// Skips tokens until parsing can resume, so the returned tree may be partial.
			_errHandler.recover(this, re);
		}
		finally {
			// Always pops the context, even after an error, so the tree stays correctly nested.
			exitRule();
		}
		// Returned with or without an error; the caller learns of failures from the node's
		// exception or from the error listeners.
		return _localctx;
	}

	// Node for one record. Its accessors return the value nodes; the label tokens are children too
	// but have no accessors, so a tree walk has to tell them apart by type.
	public static class RecordContext extends ParserRuleContext {
		/**
		 * Value node after 'Entry number:', or null if the record failed before reaching it.
		 */
		public SlaIdContext slaId() {
			return getRuleContext(SlaIdContext.class,0);
		}
		/**
		 * The modification time, made of one or more WORD tokens.
		 */
		public ModificationTimeContext modificationTime() {
			return getRuleContext(ModificationTimeContext.class,0);
		}
		public OctetsUsedContext octetsUsed() {
			return getRuleContext(OctetsUsedContext.class,0);
		}
		public OperationAttemptedContext operationAttempted() {
			return getRuleContext(OperationAttemptedContext.class,0);
		}
		/**
		 * The value after 'Number of operations skipped:'.
		 */
		public OperationSkipedContext operationSkiped() {
			return getRuleContext(OperationSkipedContext.class,0);
		}
		public CurrentLifeContext currentLife() {
			return getRuleContext(CurrentLifeContext.class,0);
		}
		public OperationalStateContext operationalState() {
			return getRuleContext(OperationalStateContext.class,0);
		}
		/**
		 * The value after 'Last time this entry was reset:', one or more WORDs.
		 */
		public LastResetContext lastReset() {
			return getRuleContext(LastResetContext.class,0);
		}
		public LossOccuredContext lossOccured() {
			return getRuleContext(LossOccuredContext.class,0);
		}
		public TimeoutOccuredContext timeoutOccured() {
			return getRuleContext(TimeoutOccuredContext.class,0);
		}
		public ThresholdsOccuredContext thresholdsOccured() {
			return getRuleContext(ThresholdsOccuredContext.class,0);
		}
		/**
		 * Null when the record has no 'Latest RTT (milliseconds):' label; this is how a caller
		 * tells that the optional block was absent.
		 */
		public LattestOperationInfoContext lattestOperationInfo() {
			return getRuleContext(LattestOperationInfoContext.class,0);
		}
		public RecordContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_record; }
		@Override
		public void enterRule(ParseTreeListener listener) {
			// Only a SLAOperationalStateListener receives enterRecord; other listeners are not
			// told about records.
			if ( listener instanceof SLAOperationalStateListener ) ((SLAOperationalStateListener)listener).enterRecord(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof SLAOperationalStateListener ) ((SLAOperationalStateListener)listener).exitRecord(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			// A SLAOperationalStateVisitor gets visitRecord; any other visitor visits each child
			// in turn.
			if ( visitor instanceof SLAOperationalStateVisitor ) return ((SLAOperationalStateVisitor<? extends T>)visitor).visitRecord(this);
			else return visitor.visitChildren(this);
		}
	}

	// Matches twelve label/value pairs in a fixed order, then an optional latest-operation block.
	// Lines that arrive in a different order fail at the first label out of place.
	public final RecordContext record() throws RecognitionException {
		RecordContext _localctx = new RecordContext(_ctx, getState());
		enterRule(_localctx, 2, RULE_record);
		int _la;
		try {
			enterOuterAlt(_localctx, 1);
			{
			setState(54);
			// A record must begin with 'Entry number:'; main calls record only when that is the
			// next token.
			match(T__0);
			setState(55);
			// The identifier is exactly one WORD.
			slaId();
			setState(56);
			match(T__1);
			setState(57);
			modificationTime();
			setState(58);
			// 'Number of Octets Used by this Entry:' and the two operation counters after it each
			// take a single WORD.
			match(T__2);
			setState(59);
			octetsUsed();
			setState(60);
			// Labels and values alternate strictly: each label is matched, then its value rule
			// reads the WORDs up to the next label.
			match(T__3);
			setState(61);
			operationAttempted();
			setState(62);
			match(T__4);
			setState(63);
			operationSkiped();
			setState(64);
			match(T__5);
			setState(65);
			// Current seconds left, operational state and last reset may each span several WORDs.
			currentLife();
			setState(66);
			match(T__6);
			setState(67);
			operationalState();
			setState(68);
			match(T__7);
			setState(69);
			lastReset();
			setState(70);
			// The loss, timeout and thresholds occurrence fields each take exactly one WORD.
			match(T__8);
			setState(71);
			lossOccured();
			setState(72);
			match(T__9);
			setState(73);
			timeoutOccured();
			setState(74);
			match(T__10);
			setState(75);
			// The last required field; the record may end after it.
			thresholdsOccured();
			setState(77);
			_errHandler.sync(this);
			// If the next token is 'Latest RTT (milliseconds):', the latest-operation block
			// follows. Otherwise the record ends here, and the next token should be another 'Entry
			// number:' or end of input.
			_la = _input.LA(1);
			if (_la==T__11) {
				{
				setState(76);
				// Parses the whole block; nothing in the record follows it.
				lattestOperationInfo();
				}
			}

			}
		}
		catch (RecognitionException re) {
			// A failure anywhere in the record is caught here, leaving the node with the children
			// matched before the error.
			_localctx.exception = re;
			_errHandler.reportError(this, re);
			_errHandler.recover(this, re);
		}
		finally {
			exitRule();
		}
		return _localctx;
	}

	// Node for the record identifier.
	public static class SlaIdContext extends ParserRuleContext {
		/**
		 * The identifier's WORD, or null when it could not be matched.
		 */
		public TerminalNode WORD() { return getToken(SLAOperationalStateParser.WORD, 0); }
		public SlaIdContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_slaId; }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof SLAOperationalStateListener ) ((SLAOperationalStateListener)listener).enterSlaId(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof SLAOperationalStateListener ) ((SLAOperationalStateListener)listener).exitSlaId(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof SLAOperationalStateVisitor ) return ((SLAOperationalStateVisitor<? extends T>)visitor).visitSlaId(this);
			else return visitor.visitChildren(this);
		}
	}

	// Reads exactly one WORD. If the identifier lexes as two WORDs, the second is left where
	// record expects 'Modification time:', and an error is reported there.
	public final SlaIdContext slaId() throws RecognitionException {
		SlaIdContext _localctx = new SlaIdContext(_ctx, getState());
		enterRule(_localctx, 4, RULE_slaId);
		try {
			enterOuterAlt(_localctx, 1);
			{
			setState(79);
			match(WORD);
			}
		}
		catch (RecognitionException re) {
			_localctx.exception = re;
			_errHandler.reportError(this, re);
			_errHandler.recover(this, re);
		}
		finally {
			exitRule();
		}
		return _localctx;
	}

	// Node holding the modification time as a list of WORD tokens.
	public static class ModificationTimeContext extends ParserRuleContext {
		/**
		 * All WORDs in input order; the node keeps no combined value, so callers join the texts
		 * themselves.
		 */
		public List<TerminalNode> WORD() { return getTokens(SLAOperationalStateParser.WORD); }
		/**
		 * The WORD at index i, counting from 0, or null past the end.
		 */
		public TerminalNode WORD(int i) {
			return getToken(SLAOperationalStateParser.WORD, i);
		}
		public ModificationTimeContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_modificationTime; }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof SLAOperationalStateListener ) ((SLAOperationalStateListener)listener).enterModificationTime(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof SLAOperationalStateListener ) ((SLAOperationalStateListener)listener).exitModificationTime(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof SLAOperationalStateVisitor ) return ((SLAOperationalStateVisitor<? extends T>)visitor).visitModificationTime(this);
			else return visitor.visitChildren(this);
		}
	}

	// Reads one WORD, then more while the next token is a WORD. Example: three WORDs followed by
	// 'Number of Octets Used by this Entry:' give a node with three WORDs. That label coming
	// straight after 'Modification time:' is an error.
	public final ModificationTimeContext modificationTime() throws RecognitionException {
		// The parent is the current context and the invoking state is the caller's current state,
		// which links the node into the tree.
		ModificationTimeContext _localctx = new ModificationTimeContext(_ctx, getState());
		enterRule(_localctx, 6, RULE_modificationTime);
		int _la;
		try {
			enterOuterAlt(_localctx, 1);
			{
			// The do-while makes the first WORD required, since match runs before any lookahead
			// test.
			setState(82); 
			_errHandler.sync(this);
			_la = _input.LA(1);
			do {
				{
				{
				setState(81);
				match(WORD);
				}
				}
				setState(84); 
				_errHandler.sync(this);
				// Stops at the first token that is not a WORD, normally the next label.
				_la = _input.LA(1);
			} while ( _la==WORD );
			}
		}
		catch (RecognitionException re) {
			_localctx.exception = re;
			_errHandler.reportError(this, re);
			_errHandler.recover(this, re);
		}
		finally {
			// Popped even when matching fails, so the caller carries on with its own context.
			exitRule();
		}
		return _localctx;
	}

	// Node for the octet count.
	public static class OctetsUsedContext extends ParserRuleContext {
		/**
		 * The count as a single WORD token; its text is not converted to a number here.
		 */
		public TerminalNode WORD() { return getToken(SLAOperationalStateParser.WORD, 0); }
		public OctetsUsedContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_octetsUsed; }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof SLAOperationalStateListener ) ((SLAOperationalStateListener)listener).enterOctetsUsed(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof SLAOperationalStateListener ) ((SLAOperationalStateListener)listener).exitOctetsUsed(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof SLAOperationalStateVisitor ) return ((SLAOperationalStateVisitor<? extends T>)visitor).visitOctetsUsed(this);
			else return visitor.visitChildren(this);
		}
	}

	// Reads exactly one WORD after 'Number of Octets Used by this Entry:'.
	public final OctetsUsedContext octetsUsed() throws RecognitionException {
		OctetsUsedContext _localctx = new OctetsUsedContext(_ctx, getState());
		enterRule(_localctx, 8, RULE_octetsUsed);
		try {
			enterOuterAlt(_localctx, 1);
			{
			setState(86);
			match(WORD);
			}
		}
		catch (RecognitionException re) {
			_localctx.exception = re;
			_errHandler.reportError(this, re);
			_errHandler.recover(this, re);
		}
		finally {
			exitRule();
		}
		return _localctx;
	}

	// Node for the count after 'Number of operations attempted:'.
	public static class OperationAttemptedContext extends ParserRuleContext {
		public TerminalNode WORD() { return getToken(SLAOperationalStateParser.WORD, 0); }
		public OperationAttemptedContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_operationAttempted; }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof SLAOperationalStateListener ) ((SLAOperationalStateListener)listener).enterOperationAttempted(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof SLAOperationalStateListener ) ((SLAOperationalStateListener)listener).exitOperationAttempted(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof SLAOperationalStateVisitor ) return ((SLAOperationalStateVisitor<? extends T>)visitor).visitOperationAttempted(this);
			else return visitor.visitChildren(this);
		}
	}

	// Reads exactly one WORD; a value of two WORDs leaves the second where record expects 'Number
	// of operations skipped:'.
	public final OperationAttemptedContext operationAttempted() throws RecognitionException {
		OperationAttemptedContext _localctx = new OperationAttemptedContext(_ctx, getState());
		enterRule(_localctx, 10, RULE_operationAttempted);
		try {
			enterOuterAlt(_localctx, 1);
			{
			setState(88);
			match(WORD);
			}
		}
		catch (RecognitionException re) {
			_localctx.exception = re;
			_errHandler.reportError(this, re);
			// Recovery may consume tokens, so the caller's next match starts wherever recovery
			// left the input.
			_errHandler.recover(this, re);
		}
		finally {
			exitRule();
		}
		return _localctx;
	}

	// Node for the count after 'Number of operations skipped:'.
	public static class OperationSkipedContext extends ParserRuleContext {
		public TerminalNode WORD() { return getToken(SLAOperationalStateParser.WORD, 0); }
		public OperationSkipedContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_operationSkiped; }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof SLAOperationalStateListener ) ((SLAOperationalStateListener)listener).enterOperationSkiped(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof SLAOperationalStateListener ) ((SLAOperationalStateListener)listener).exitOperationSkiped(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof SLAOperationalStateVisitor ) return ((SLAOperationalStateVisitor<? extends T>)visitor).visitOperationSkiped(this);
			else return visitor.visitChildren(this);
		}
	}

	// Reads exactly one WORD, which record follows with 'Current seconds left in Life:'.
	public final OperationSkipedContext operationSkiped() throws RecognitionException {
		OperationSkipedContext _localctx = new OperationSkipedContext(_ctx, getState());
		enterRule(_localctx, 12, RULE_operationSkiped);
		try {
			enterOuterAlt(_localctx, 1);
			{
			setState(90);
			match(WORD);
			}
		}
		catch (RecognitionException re) {
			_localctx.exception = re;
			_errHandler.reportError(this, re);
			_errHandler.recover(this, re);
		}
		finally {
			exitRule();
		}
		return _localctx;
	}

	// Node for the value after 'Current seconds left in Life:', kept as one or more WORDs.
	public static class CurrentLifeContext extends ParserRuleContext {
		/**
		 * Every WORD of the value, in order.
		 */
		public List<TerminalNode> WORD() { return getTokens(SLAOperationalStateParser.WORD); }
		public TerminalNode WORD(int i) {
			return getToken(SLAOperationalStateParser.WORD, i);
		}
		public CurrentLifeContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_currentLife; }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof SLAOperationalStateListener ) ((SLAOperationalStateListener)listener).enterCurrentLife(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof SLAOperationalStateListener ) ((SLAOperationalStateListener)listener).exitCurrentLife(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof SLAOperationalStateVisitor ) return ((SLAOperationalStateVisitor<? extends T>)visitor).visitCurrentLife(this);
			else return visitor.visitChildren(this);
		}
	}

	// Reads WORDs until the next token is not a WORD, and requires at least one.
	public final CurrentLifeContext currentLife() throws RecognitionException {
		CurrentLifeContext _localctx = new CurrentLifeContext(_ctx, getState());
		enterRule(_localctx, 14, RULE_currentLife);
		int _la;
		try {
			enterOuterAlt(_localctx, 1);
			{
			setState(93); 
			_errHandler.sync(this);
			_la = _input.LA(1);
			do {
				{
				{
				setState(92);
				match(WORD);
				}
				}
				setState(95); 
				_errHandler.sync(this);
				// The loop normally stops on 'Operational state of entry:'.
				_la = _input.LA(1);
			} while ( _la==WORD );
			}
		}
		catch (RecognitionException re) {
			_localctx.exception = re;
			_errHandler.reportError(this, re);
			_errHandler.recover(this, re);
		}
		finally {
			exitRule();
		}
		return _localctx;
	}

	// Node for the state after 'Operational state of entry:', one or more WORDs.
	public static class OperationalStateContext extends ParserRuleContext {
		public List<TerminalNode> WORD() { return getTokens(SLAOperationalStateParser.WORD); }
		public TerminalNode WORD(int i) {
			return getToken(SLAOperationalStateParser.WORD, i);
		}
		public OperationalStateContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_operationalState; }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof SLAOperationalStateListener ) ((SLAOperationalStateListener)listener).enterOperationalState(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof SLAOperationalStateListener ) ((SLAOperationalStateListener)listener).exitOperationalState(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof SLAOperationalStateVisitor ) return ((SLAOperationalStateVisitor<? extends T>)visitor).visitOperationalState(this);
			else return visitor.visitChildren(this);
		}
	}

	// Same one-or-more WORD loop as currentLife; it normally ends on 'Last time this entry was
	// reset:'.
	public final OperationalStateContext operationalState() throws RecognitionException {
		OperationalStateContext _localctx = new OperationalStateContext(_ctx, getState());
		enterRule(_localctx, 16, RULE_operationalState);
		int _la;
		try {
			enterOuterAlt(_localctx, 1);
			{
			setState(98); 
			_errHandler.sync(this);
			_la = _input.LA(1);
			do {
				{
				{
				setState(97);
				match(WORD);
				}
				}
				setState(100); 
				_errHandler.sync(this);
				_la = _input.LA(1);
			} while ( _la==WORD );
			}
		}
		catch (RecognitionException re) {
			_localctx.exception = re;
			_errHandler.reportError(this, re);
			_errHandler.recover(this, re);
		}
		finally {
			exitRule();
		}
		return _localctx;
	}

	// Node for the value after 'Last time this entry was reset:'.
	public static class LastResetContext extends ParserRuleContext {
		/**
		 * All WORDs of the value, since one reset value can span several tokens.
		 */
		public List<TerminalNode> WORD() { return getTokens(SLAOperationalStateParser.WORD); }
		public TerminalNode WORD(int i) {
			return getToken(SLAOperationalStateParser.WORD, i);
		}
		public LastResetContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_lastReset; }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof SLAOperationalStateListener ) ((SLAOperationalStateListener)listener).enterLastReset(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof SLAOperationalStateListener ) ((SLAOperationalStateListener)listener).exitLastReset(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof SLAOperationalStateVisitor ) return ((SLAOperationalStateVisitor<? extends T>)visitor).visitLastReset(this);
			else return visitor.visitChildren(this);
		}
	}

	// Reads one or more WORDs, normally up to 'Connection loss occurred:'.
	public final LastResetContext lastReset() throws RecognitionException {
		LastResetContext _localctx = new LastResetContext(_ctx, getState());
		enterRule(_localctx, 18, RULE_lastReset);
		int _la;
		try {
			enterOuterAlt(_localctx, 1);
			{
			setState(103); 
			_errHandler.sync(this);
			_la = _input.LA(1);
			do {
				{
				{
				setState(102);
				match(WORD);
				}
				}
				setState(105); 
				_errHandler.sync(this);
				_la = _input.LA(1);
			} while ( _la==WORD );
			}
		}
		catch (RecognitionException re) {
			_localctx.exception = re;
			_errHandler.reportError(this, re);
			_errHandler.recover(this, re);
		}
		finally {
			exitRule();
		}
		return _localctx;
	}

	// Node for the value after 'Connection loss occurred:'.
	public static class LossOccuredContext extends ParserRuleContext {
		public TerminalNode WORD() { return getToken(SLAOperationalStateParser.WORD, 0); }
		public LossOccuredContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_lossOccured; }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof SLAOperationalStateListener ) ((SLAOperationalStateListener)listener).enterLossOccured(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof SLAOperationalStateListener ) ((SLAOperationalStateListener)listener).exitLossOccured(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof SLAOperationalStateVisitor ) return ((SLAOperationalStateVisitor<? extends T>)visitor).visitLossOccured(this);
			else return visitor.visitChildren(this);
		}
	}

	// Reads exactly one WORD, after which record expects 'Timeout occurred:'.
	public final LossOccuredContext lossOccured() throws RecognitionException {
		LossOccuredContext _localctx = new LossOccuredContext(_ctx, getState());
		enterRule(_localctx, 20, RULE_lossOccured);
		try {
			enterOuterAlt(_localctx, 1);
			{
			setState(107);
			match(WORD);
			}
		}
		catch (RecognitionException re) {
			_localctx.exception = re;
			_errHandler.reportError(this, re);
			_errHandler.recover(this, re);
		}
		finally {
			exitRule();
		}
		return _localctx;
	}

	// Node for the value after 'Timeout occurred:'.
	public static class TimeoutOccuredContext extends ParserRuleContext {
		public TerminalNode WORD() { return getToken(SLAOperationalStateParser.WORD, 0); }
		public TimeoutOccuredContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_timeoutOccured; }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof SLAOperationalStateListener ) ((SLAOperationalStateListener)listener).enterTimeoutOccured(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof SLAOperationalStateListener ) ((SLAOperationalStateListener)listener).exitTimeoutOccured(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof SLAOperationalStateVisitor ) return ((SLAOperationalStateVisitor<? extends T>)visitor).visitTimeoutOccured(this);
			else return visitor.visitChildren(this);
		}
	}

	// Reads exactly one WORD, after which record expects 'Over thresholds occurred:'.
	public final TimeoutOccuredContext timeoutOccured() throws RecognitionException {
		TimeoutOccuredContext _localctx = new TimeoutOccuredContext(_ctx, getState());
		enterRule(_localctx, 22, RULE_timeoutOccured);
		try {
			enterOuterAlt(_localctx, 1);
			{
			setState(109);
			match(WORD);
			}
		}
		catch (RecognitionException re) {
			_localctx.exception = re;
			_errHandler.reportError(this, re);
			_errHandler.recover(this, re);
		}
		finally {
			exitRule();
		}
		return _localctx;
	}

	// Node for the value after 'Over thresholds occurred:', the last required field of a record.
	public static class ThresholdsOccuredContext extends ParserRuleContext {
		public TerminalNode WORD() { return getToken(SLAOperationalStateParser.WORD, 0); }
		public ThresholdsOccuredContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_thresholdsOccured; }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof SLAOperationalStateListener ) ((SLAOperationalStateListener)listener).enterThresholdsOccured(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof SLAOperationalStateListener ) ((SLAOperationalStateListener)listener).exitThresholdsOccured(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof SLAOperationalStateVisitor ) return ((SLAOperationalStateVisitor<? extends T>)visitor).visitThresholdsOccured(this);
			else return visitor.visitChildren(this);
		}
	}

	// Reads exactly one WORD; the token after it decides whether the latest-operation block
	// follows.
	public final ThresholdsOccuredContext thresholdsOccured() throws RecognitionException {
		ThresholdsOccuredContext _localctx = new ThresholdsOccuredContext(_ctx, getState());
		enterRule(_localctx, 24, RULE_thresholdsOccured);
		try {
			enterOuterAlt(_localctx, 1);
			{
			setState(111);
			match(WORD);
			}
		}
		catch (RecognitionException re) {
			_localctx.exception = re;
			_errHandler.reportError(this, re);
			_errHandler.recover(this, re);
		}
		finally {
			exitRule();
		}
		return _localctx;
	}

	// Node for the latest-operation block: three required values and an optional RTT statistics
	// group.
	public static class LattestOperationInfoContext extends ParserRuleContext {
		/**
		 * The value after 'Latest RTT (milliseconds):'.
		 */
		public LattestRttContext lattestRtt() {
			return getRuleContext(LattestRttContext.class,0);
		}
		public LastOperationStartTimeContext lastOperationStartTime() {
			return getRuleContext(LastOperationStartTimeContext.class,0);
		}
		public LastOperationReturnCodeContext lastOperationReturnCode() {
			return getRuleContext(LastOperationReturnCodeContext.class,0);
		}
		/**
		 * This and the other five statistics accessors return null when the block has no 'RTT
		 * Values:' label.
		 */
		public RttAvgContext rttAvg() {
			return getRuleContext(RttAvgContext.class,0);
		}
		public RttMinContext rttMin() {
			return getRuleContext(RttMinContext.class,0);
		}
		public RttMaxContext rttMax() {
			return getRuleContext(RttMaxContext.class,0);
		}
		/**
		 * The value after 'NumOfRTT:'.
		 */
		public NumerOfRttContext numerOfRtt() {
			return getRuleContext(NumerOfRttContext.class,0);
		}
		public RttSumContext rttSum() {
			return getRuleContext(RttSumContext.class,0);
		}
		/**
		 * The value after 'RTTSum2:', the last field of the block.
		 */
		public RttSum2Context rttSum2() {
			return getRuleContext(RttSum2Context.class,0);
		}
		public LattestOperationInfoContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_lattestOperationInfo; }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof SLAOperationalStateListener ) ((SLAOperationalStateListener)listener).enterLattestOperationInfo(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof SLAOperationalStateListener ) ((SLAOperationalStateListener)listener).exitLattestOperationInfo(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof SLAOperationalStateVisitor ) return ((SLAOperationalStateVisitor<? extends T>)visitor).visitLattestOperationInfo(this);
			else return visitor.visitChildren(this);
		}
	}

	// Matches the three latest-operation pairs, then, if the next token is 'RTT Values:', all six
	// statistics pairs. The statistics group is all or nothing: once 'RTT Values:' is seen, RTTAvg
	// through RTTSum2 are required in order.
	public final LattestOperationInfoContext lattestOperationInfo() throws RecognitionException {
		LattestOperationInfoContext _localctx = new LattestOperationInfoContext(_ctx, getState());
		enterRule(_localctx, 26, RULE_lattestOperationInfo);
		int _la;
		try {
			enterOuterAlt(_localctx, 1);
			{
			setState(113);
			// Consumes 'Latest RTT (milliseconds):', which record has already seen as lookahead.
			match(T__11);
			setState(114);
			lattestRtt();
			setState(115);
			match(T__12);
			setState(116);
			lastOperationStartTime();
			setState(117);
			match(T__13);
			setState(118);
			// The return code may span several WORDs; its loop stops at the next label.
			lastOperationReturnCode();
			setState(133);
			_errHandler.sync(this);
			_la = _input.LA(1);
			// 'RTT Values:' (T__14) opens the statistics group; any other token ends the block
			// here.
			if (_la==T__14) {
				{
				setState(119);
				match(T__14);
				setState(120);
				// 'RTT Values:' is followed at once by 'RTTAvg:', with no value of its own in
				// between.
				match(T__15);
				setState(121);
				rttAvg();
				setState(122);
				match(T__16);
				setState(123);
				rttMin();
				setState(124);
				match(T__17);
				setState(125);
				rttMax();
				setState(126);
				// 'NumOfRTT:' precedes its single WORD value.
				match(T__18);
				setState(127);
				numerOfRtt();
				setState(128);
				match(T__19);
				setState(129);
				rttSum();
				setState(130);
				match(T__20);
				setState(131);
				// The last pair of the statistics group; no further tokens belong to the block.
				rttSum2();
				}
			}

			}
		}
		catch (RecognitionException re) {
			// A failure in the statistics group is caught here too, so the node keeps the children
			// matched before it.
			_localctx.exception = re;
			_errHandler.reportError(this, re);
			_errHandler.recover(this, re);
		}
		finally {
			exitRule();
		}
		return _localctx;
	}

	// Node for the value after 'Latest RTT (milliseconds):', one or more WORDs.
	public static class LattestRttContext extends ParserRuleContext {
		public List<TerminalNode> WORD() { return getTokens(SLAOperationalStateParser.WORD); }
		public TerminalNode WORD(int i) {
			return getToken(SLAOperationalStateParser.WORD, i);
		}
		public LattestRttContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_lattestRtt; }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof SLAOperationalStateListener ) ((SLAOperationalStateListener)listener).enterLattestRtt(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof SLAOperationalStateListener ) ((SLAOperationalStateListener)listener).exitLattestRtt(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof SLAOperationalStateVisitor ) return ((SLAOperationalStateVisitor<? extends T>)visitor).visitLattestRtt(this);
			else return visitor.visitChildren(this);
		}
	}

	// Reads WORDs up to the next non-WORD token, normally 'Latest operation start time:'.
	public final LattestRttContext lattestRtt() throws RecognitionException {
		LattestRttContext _localctx = new LattestRttContext(_ctx, getState());
		enterRule(_localctx, 28, RULE_lattestRtt);
		int _la;
		try {
			enterOuterAlt(_localctx, 1);
			{
			setState(136); 
			_errHandler.sync(this);
			_la = _input.LA(1);
			do {
				{
				{
				setState(135);
				match(WORD);
				}
				}
				setState(138); 
				_errHandler.sync(this);
				_la = _input.LA(1);
			} while ( _la==WORD );
			}
		}
		catch (RecognitionException re) {
			_localctx.exception = re;
			_errHandler.reportError(this, re);
			_errHandler.recover(this, re);
		}
		finally {
			exitRule();
		}
		return _localctx;
	}

	// Node for the value after 'Latest operation start time:'.
	public static class LastOperationStartTimeContext extends ParserRuleContext {
		/**
		 * The start time as a list of WORDs in input order.
		 */
		public List<TerminalNode> WORD() { return getTokens(SLAOperationalStateParser.WORD); }
		public TerminalNode WORD(int i) {
			return getToken(SLAOperationalStateParser.WORD, i);
		}
		public LastOperationStartTimeContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_lastOperationStartTime; }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof SLAOperationalStateListener ) ((SLAOperationalStateListener)listener).enterLastOperationStartTime(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof SLAOperationalStateListener ) ((SLAOperationalStateListener)listener).exitLastOperationStartTime(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof SLAOperationalStateVisitor ) return ((SLAOperationalStateVisitor<? extends T>)visitor).visitLastOperationStartTime(this);
			else return visitor.visitChildren(this);
		}
	}

	// Reads one or more WORDs, normally up to 'Latest operation return code:'.
	public final LastOperationStartTimeContext lastOperationStartTime() throws RecognitionException {
		LastOperationStartTimeContext _localctx = new LastOperationStartTimeContext(_ctx, getState());
		enterRule(_localctx, 30, RULE_lastOperationStartTime);
		int _la;
		try {
			enterOuterAlt(_localctx, 1);
			{
			setState(141); 
			_errHandler.sync(this);
			_la = _input.LA(1);
			do {
				{
				{
				setState(140);
				match(WORD);
				}
				}
				setState(143); 
				_errHandler.sync(this);
				_la = _input.LA(1);
			} while ( _la==WORD );
			}
		}
		catch (RecognitionException re) {
			_localctx.exception = re;
			_errHandler.reportError(this, re);
			_errHandler.recover(this, re);
		}
		finally {
			exitRule();
		}
		return _localctx;
	}

	// Node for the value after 'Latest operation return code:'.
	public static class LastOperationReturnCodeContext extends ParserRuleContext {
		public List<TerminalNode> WORD() { return getTokens(SLAOperationalStateParser.WORD); }
		public TerminalNode WORD(int i) {
			return getToken(SLAOperationalStateParser.WORD, i);
		}
		public LastOperationReturnCodeContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_lastOperationReturnCode; }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof SLAOperationalStateListener ) ((SLAOperationalStateListener)listener).enterLastOperationReturnCode(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof SLAOperationalStateListener ) ((SLAOperationalStateListener)listener).exitLastOperationReturnCode(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof SLAOperationalStateVisitor ) return ((SLAOperationalStateVisitor<? extends T>)visitor).visitLastOperationReturnCode(this);
			else return visitor.visitChildren(this);
		}
	}

	// Reads one or more WORDs. The token after them is normally 'RTT Values:', the next record's
	// 'Entry number:' or end of input.
	public final LastOperationReturnCodeContext lastOperationReturnCode() throws RecognitionException {
		LastOperationReturnCodeContext _localctx = new LastOperationReturnCodeContext(_ctx, getState());
		enterRule(_localctx, 32, RULE_lastOperationReturnCode);
		int _la;
		try {
			enterOuterAlt(_localctx, 1);
			{
			setState(146); 
			_errHandler.sync(this);
			_la = _input.LA(1);
			do {
				{
				{
				setState(145);
				match(WORD);
				}
				}
				setState(148); 
				_errHandler.sync(this);
				_la = _input.LA(1);
			} while ( _la==WORD );
			}
		}
		catch (RecognitionException re) {
			_localctx.exception = re;
			_errHandler.reportError(this, re);
			_errHandler.recover(this, re);
		}
		finally {
			exitRule();
		}
		return _localctx;
	}

	// Node for the value after 'RTTAvg:'.
	public static class RttAvgContext extends ParserRuleContext {
		public TerminalNode WORD() { return getToken(SLAOperationalStateParser.WORD, 0); }
		public RttAvgContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_rttAvg; }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof SLAOperationalStateListener ) ((SLAOperationalStateListener)listener).enterRttAvg(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof SLAOperationalStateListener ) ((SLAOperationalStateListener)listener).exitRttAvg(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof SLAOperationalStateVisitor ) return ((SLAOperationalStateVisitor<? extends T>)visitor).visitRttAvg(this);
			else return visitor.visitChildren(this);
		}
	}

	// Reads exactly one WORD, after which lattestOperationInfo expects 'RTTMin:'.
	public final RttAvgContext rttAvg() throws RecognitionException {
		RttAvgContext _localctx = new RttAvgContext(_ctx, getState());
		enterRule(_localctx, 34, RULE_rttAvg);
		try {
			enterOuterAlt(_localctx, 1);
			{
			setState(150);
			match(WORD);
			}
		}
		catch (RecognitionException re) {
			_localctx.exception = re;
			_errHandler.reportError(this, re);
			_errHandler.recover(this, re);
		}
		finally {
			exitRule();
		}
		return _localctx;
	}

	// Node for the value after 'RTTMin:'.
	public static class RttMinContext extends ParserRuleContext {
		public TerminalNode WORD() { return getToken(SLAOperationalStateParser.WORD, 0); }
		public RttMinContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_rttMin; }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof SLAOperationalStateListener ) ((SLAOperationalStateListener)listener).enterRttMin(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof SLAOperationalStateListener ) ((SLAOperationalStateListener)listener).exitRttMin(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof SLAOperationalStateVisitor ) return ((SLAOperationalStateVisitor<? extends T>)visitor).visitRttMin(this);
			else return visitor.visitChildren(this);
		}
	}

	// Reads exactly one WORD, after which 'RTTMax:' is expected.
	public final RttMinContext rttMin() throws RecognitionException {
		RttMinContext _localctx = new RttMinContext(_ctx, getState());
		enterRule(_localctx, 36, RULE_rttMin);
		try {
			enterOuterAlt(_localctx, 1);
			{
			setState(152);
			match(WORD);
			}
		}
		catch (RecognitionException re) {
			_localctx.exception = re;
			_errHandler.reportError(this, re);
			_errHandler.recover(this, re);
		}
		finally {
			exitRule();
		}
		return _localctx;
	}

	// Node for the value after 'RTTMax:'.
	public static class RttMaxContext extends ParserRuleContext {
		public TerminalNode WORD() { return getToken(SLAOperationalStateParser.WORD, 0); }
		public RttMaxContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_rttMax; }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof SLAOperationalStateListener ) ((SLAOperationalStateListener)listener).enterRttMax(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof SLAOperationalStateListener ) ((SLAOperationalStateListener)listener).exitRttMax(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof SLAOperationalStateVisitor ) return ((SLAOperationalStateVisitor<? extends T>)visitor).visitRttMax(this);
			else return visitor.visitChildren(this);
		}
	}

	// Reads exactly one WORD, after which 'NumOfRTT:' is expected.
	public final RttMaxContext rttMax() throws RecognitionException {
		RttMaxContext _localctx = new RttMaxContext(_ctx, getState());
		enterRule(_localctx, 38, RULE_rttMax);
		try {
			enterOuterAlt(_localctx, 1);
			{
			setState(154);
			match(WORD);
			}
		}
		catch (RecognitionException re) {
			_localctx.exception = re;
			_errHandler.reportError(this, re);
			_errHandler.recover(this, re);
		}
		finally {
			exitRule();
		}
		return _localctx;
	}

	// Node for the value after 'NumOfRTT:'.
	public static class NumerOfRttContext extends ParserRuleContext {
		public TerminalNode WORD() { return getToken(SLAOperationalStateParser.WORD, 0); }
		public NumerOfRttContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_numerOfRtt; }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof SLAOperationalStateListener ) ((SLAOperationalStateListener)listener).enterNumerOfRtt(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof SLAOperationalStateListener ) ((SLAOperationalStateListener)listener).exitNumerOfRtt(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof SLAOperationalStateVisitor ) return ((SLAOperationalStateVisitor<? extends T>)visitor).visitNumerOfRtt(this);
			else return visitor.visitChildren(this);
		}
	}

	// Reads exactly one WORD, after which 'RTTSum:' is expected.
	public final NumerOfRttContext numerOfRtt() throws RecognitionException {
		NumerOfRttContext _localctx = new NumerOfRttContext(_ctx, getState());
		enterRule(_localctx, 40, RULE_numerOfRtt);
		try {
			enterOuterAlt(_localctx, 1);
			{
			setState(156);
			match(WORD);
			}
		}
		catch (RecognitionException re) {
			_localctx.exception = re;
			_errHandler.reportError(this, re);
			_errHandler.recover(this, re);
		}
		finally {
			exitRule();
		}
		return _localctx;
	}

	// Node for the value after 'RTTSum:'.
	public static class RttSumContext extends ParserRuleContext {
		public TerminalNode WORD() { return getToken(SLAOperationalStateParser.WORD, 0); }
		public RttSumContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_rttSum; }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof SLAOperationalStateListener ) ((SLAOperationalStateListener)listener).enterRttSum(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof SLAOperationalStateListener ) ((SLAOperationalStateListener)listener).exitRttSum(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof SLAOperationalStateVisitor ) return ((SLAOperationalStateVisitor<? extends T>)visitor).visitRttSum(this);
			else return visitor.visitChildren(this);
		}
	}

	// Reads exactly one WORD, after which 'RTTSum2:' is expected.
	public final RttSumContext rttSum() throws RecognitionException {
		RttSumContext _localctx = new RttSumContext(_ctx, getState());
		enterRule(_localctx, 42, RULE_rttSum);
		try {
			enterOuterAlt(_localctx, 1);
			{
			setState(158);
			match(WORD);
			}
		}
		catch (RecognitionException re) {
			_localctx.exception = re;
			_errHandler.reportError(this, re);
			_errHandler.recover(this, re);
		}
		finally {
			exitRule();
		}
		return _localctx;
	}

	// Node for the value after 'RTTSum2:'.
	public static class RttSum2Context extends ParserRuleContext {
		public TerminalNode WORD() { return getToken(SLAOperationalStateParser.WORD, 0); }
		public RttSum2Context(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_rttSum2; }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof SLAOperationalStateListener ) ((SLAOperationalStateListener)listener).enterRttSum2(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof SLAOperationalStateListener ) ((SLAOperationalStateListener)listener).exitRttSum2(this);
		}
		@Override
		public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
			if ( visitor instanceof SLAOperationalStateVisitor ) return ((SLAOperationalStateVisitor<? extends T>)visitor).visitRttSum2(this);
			else return visitor.visitChildren(this);
		}
	}

	// Reads the final WORD of the statistics group; the record ends after it.
	public final RttSum2Context rttSum2() throws RecognitionException {
		RttSum2Context _localctx = new RttSum2Context(_ctx, getState());
		enterRule(_localctx, 44, RULE_rttSum2);
		try {
			enterOuterAlt(_localctx, 1);
			{
			setState(160);
			match(WORD);
			}
		}
		catch (RecognitionException re) {
			_localctx.exception = re;
			_errHandler.reportError(this, re);
			_errHandler.recover(this, re);
		}
		finally {
			exitRule();
		}
		return _localctx;
	}

	// Serialized parser state machine, read only by the deserializer below. It is numbered against
	// the token and rule constants above and must change together with them.
	public static final String _serializedATN =
		"\3\u608b\ua72a\u8133\ub9ed\u417c\u3be7\u7786\u5964\3\31\u00a5\4\2\t\2"+
		"\4\3\t\3\4\4\t\4\4\5\t\5\4\6\t\6\4\7\t\7\4\b\t\b\4\t\t\t\4\n\t\n\4\13"+
		"\t\13\4\f\t\f\4\r\t\r\4\16\t\16\4\17\t\17\4\20\t\20\4\21\t\21\4\22\t\22"+
		"\4\23\t\23\4\24\t\24\4\25\t\25\4\26\t\26\4\27\t\27\4\30\t\30\3\2\7\2\62"+
		"\n\2\f\2\16\2\65\13\2\3\2\3\2\3\3\3\3\3\3\3\3\3\3\3\3\3\3\3\3\3\3\3\3"+
		"\3\3\3\3\3\3\3\3\3\3\3\3\3\3\3\3\3\3\3\3\3\3\3\3\3\3\5\3P\n\3\3\4\3\4"+
		"\3\5\6\5U\n\5\r\5\16\5V\3\6\3\6\3\7\3\7\3\b\3\b\3\t\6\t`\n\t\r\t\16\t"+
		"a\3\n\6\ne\n\n\r\n\16\nf\3\13\6\13j\n\13\r\13\16\13k\3\f\3\f\3\r\3\r\3"+
		"\16\3\16\3\17\3\17\3\17\3\17\3\17\3\17\3\17\3\17\3\17\3\17\3\17\3\17\3"+
		"\17\3\17\3\17\3\17\3\17\3\17\3\17\3\17\5\17\u0088\n\17\3\20\6\20\u008b"+
		"\n\20\r\20\16\20\u008c\3\21\6\21\u0090\n\21\r\21\16\21\u0091\3\22\6\22"+
		"\u0095\n\22\r\22\16\22\u0096\3\23\3\23\3\24\3\24\3\25\3\25\3\26\3\26\3"+
		"\27\3\27\3\30\3\30\3\30\2\2\31\2\4\6\b\n\f\16\20\22\24\26\30\32\34\36"+
		" \"$&(*,.\2\2\2\u0097\2\63\3\2\2\2\48\3\2\2\2\6Q\3\2\2\2\bT\3\2\2\2\n"+
		"X\3\2\2\2\fZ\3\2\2\2\16\\\3\2\2\2\20_\3\2\2\2\22d\3\2\2\2\24i\3\2\2\2"+
		"\26m\3\2\2\2\30o\3\2\2\2\32q\3\2\2\2\34s\3\2\2\2\36\u008a\3\2\2\2 \u008f"+
		"\3\2\2\2\"\u0094\3\2\2\2$\u0098\3\2\2\2&\u009a\3\2\2\2(\u009c\3\2\2\2"+
		"*\u009e\3\2\2\2,\u00a0\3\2\2\2.\u00a2\3\2\2\2\60\62\5\4\3\2\61\60\3\2"+
		"\2\2\62\65\3\2\2\2\63\61\3\2\2\2\63\64\3\2\2\2\64\66\3\2\2\2\65\63\3\2"+
		"\2\2\66\67\7\2\2\3\67\3\3\2\2\289\7\3\2\29:\5\6\4\2:;\7\4\2\2;<\5\b\5"+
		"\2<=\7\5\2\2=>\5\n\6\2>?\7\6\2\2?@\5\f\7\2@A\7\7\2\2AB\5\16\b\2BC\7\b"+
		"\2\2CD\5\20\t\2DE\7\t\2\2EF\5\22\n\2FG\7\n\2\2GH\5\24\13\2HI\7\13\2\2"+
		"IJ\5\26\f\2JK\7\f\2\2KL\5\30\r\2LM\7\r\2\2MO\5\32\16\2NP\5\34\17\2ON\3"+
		"\2\2\2OP\3\2\2\2P\5\3\2\2\2QR\7\30\2\2R\7\3\2\2\2SU\7\30\2\2TS\3\2\2\2"+
		"UV\3\2\2\2VT\3\2\2\2VW\3\2\2\2W\t\3\2\2\2XY\7\30\2\2Y\13\3\2\2\2Z[\7\30"+
		"\2\2[\r\3\2\2\2\\]\7\30\2\2]\17\3\2\2\2^`\7\30\2\2_^\3\2\2\2`a\3\2\2\2"+
		"a_\3\2\2\2ab\3\2\2\2b\21\3\2\2\2ce\7\30\2\2dc\3\2\2\2ef\3\2\2\2fd\3\2"+
		"\2\2fg\3\2\2\2g\23\3\2\2\2hj\7\30\2\2ih\3\2\2\2jk\3\2\2\2ki\3\2\2\2kl"+
		"\3\2\2\2l\25\3\2\2\2mn\7\30\2\2n\27\3\2\2\2op\7\30\2\2p\31\3\2\2\2qr\7"+
		"\30\2\2r\33\3\2\2\2st\7\16\2\2tu\5\36\20\2uv\7\17\2\2vw\5 \21\2wx\7\20"+
		"\2\2x\u0087\5\"\22\2yz\7\21\2\2z{\7\22\2\2{|\5$\23\2|}\7\23\2\2}~\5&\24"+
		"\2~\177\7\24\2\2\177\u0080\5(\25\2\u0080\u0081\7\25\2\2\u0081\u0082\5"+
		"*\26\2\u0082\u0083\7\26\2\2\u0083\u0084\5,\27\2\u0084\u0085\7\27\2\2\u0085"+
		"\u0086\5.\30\2\u0086\u0088\3\2\2\2\u0087y\3\2\2\2\u0087\u0088\3\2\2\2"+
		"\u0088\35\3\2\2\2\u0089\u008b\7\30\2\2\u008a\u0089\3\2\2\2\u008b\u008c"+
		"\3\2\2\2\u008c\u008a\3\2\2\2\u008c\u008d\3\2\2\2\u008d\37\3\2\2\2\u008e"+
		"\u0090\7\30\2\2\u008f\u008e\3\2\2\2\u0090\u0091\3\2\2\2\u0091\u008f\3"+
		"\2\2\2\u0091\u0092\3\2\2\2\u0092!\3\2\2\2\u0093\u0095\7\30\2\2\u0094\u0093"+
		"\3\2\2\2\u0095\u0096\3\2\2\2\u0096\u0094\3\2\2\2\u0096\u0097\3\2\2\2\u0097"+
		"#\3\2\2\2\u0098\u0099\7\30\2\2\u0099%\3\2\2\2\u009a\u009b\7\30\2\2\u009b"+
		"\'\3\2\2\2\u009c\u009d\7\30\2\2\u009d)\3\2\2\2\u009e\u009f\7\30\2\2\u009f"+
		"+\3\2\2\2\u00a0\u00a1\7\30\2\2\u00a1-\3\2\2\2\u00a2\u00a3\7\30\2\2\u00a3"+
		"/\3\2\2\2\f\63OVafk\u0087\u008c\u0091\u0096";
	// Deserialized once at class load and shared by every instance; getATN returns this object.
	public static final ATN _ATN =
		new ATNDeserializer().deserialize(_serializedATN.toCharArray());
	static {
		// Runs after _ATN is assigned because it needs the decision count; if this block were
		// placed above _ATN, class loading would fail.
		_decisionToDFA = new DFA[_ATN.getNumberOfDecisions()];
		for (int i = 0; i < _ATN.getNumberOfDecisions(); i++) {
			// Each DFA starts empty, tied to its decision state and number, and grows as
			// predictions are cached.
			_decisionToDFA[i] = new DFA(_ATN.getDecisionState(i), i);
		}
	}
}
