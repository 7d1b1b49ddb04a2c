// Generated from FailoverHistory.g4 by ANTLR 4.7.2
package com.cisco.ngfw.onbox.antlr.generated.ha;
import org.antlr.v4.runtime.atn.*;
import org.antlr.v4.runtime.dfa.DFA;
import org.antlr.v4.runtime.*;
import org.antlr.v4.runtime.misc.*;
import org.antlr.v4.runtime.tree.*;
import java.util.List;
import java.util.Iterator;
import java.util.ArrayList;

/**
 * Recursive-descent parser for the failover history token stream: main reads any number of records
 * separated by newlines. Each rule method builds a context node whose accessors and
 * enterRule/exitRule hooks let a FailoverHistoryListener walk the finished tree. All instances
 * share the static ATN, DFA array and prediction cache.
 */
@SuppressWarnings({"all", "warnings", "unchecked", "unused", "cast"})
public class FailoverHistoryParser extends Parser {
	static { RuntimeMetaData.checkVersion("4.7.2", RuntimeMetaData.VERSION); }

	// One DFA per parser decision, shared across instances; adaptivePredict in record grows it as
	// inputs are parsed.
	protected static final DFA[] _decisionToDFA;
	protected static final PredictionContextCache _sharedContextCache =
		new PredictionContextCache();
	// Must carry the same values as the lexer's token constants, because match compares these
	// numbers with the types the lexer assigned. Only TIME, CELL, NL and EOF are used by the rules
	// below, never RULER or WS.
	public static final int
		TIME=1, RULER=2, CELL=3, NL=4, WS=5;
	// Each rule index is the position of the rule's name in ruleNames and is what the matching
	// context's getRuleIndex returns.
	public static final int
		RULE_main = 0, RULE_record = 1, RULE_timestamp = 2, RULE_fromState = 3, 
		RULE_toState = 4, RULE_reason = 5, RULE_morereason = 6;
	private static String[] makeRuleNames() {
		return new String[] {
			"main", "record", "timestamp", "fromState", "toState", "reason", "morereason"
		};
	}
	public static final String[] ruleNames = makeRuleNames();

	private static String[] makeLiteralNames() {
		return new String[] {
		};
	}
	private static final String[] _LITERAL_NAMES = makeLiteralNames();
	private static String[] makeSymbolicNames() {
		return new String[] {
			null, "TIME", "RULER", "CELL", "NL", "WS"
		};
	}
	private static final String[] _SYMBOLIC_NAMES = makeSymbolicNames();
	public static final Vocabulary VOCABULARY = new VocabularyImpl(_LITERAL_NAMES, _SYMBOLIC_NAMES);

	/**
	 * @deprecated Use {@link #VOCABULARY} instead.
	 */
	@Deprecated
	public static final String[] tokenNames;
	static {
		// Same name table as the lexer: index 0 becomes <INVALID>, indexes 1 to 5 take the
		// symbolic names.
		tokenNames = new String[_SYMBOLIC_NAMES.length];
		for (int i = 0; i < tokenNames.length; i++) {
			tokenNames[i] = VOCABULARY.getLiteralName(i);
			if (tokenNames[i] == null) {
				tokenNames[i] = VOCABULARY.getSymbolicName(i);
			}

			if (tokenNames[i] == null) {
				tokenNames[i] = "<INVALID>";
			}
		}
	}

	@Override
	@Deprecated
	public String[] getTokenNames() {
		return tokenNames;
	}

	@Override

	public Vocabulary getVocabulary() {
		return VOCABULARY;
	}

	@Override
	public String getGrammarFileName() { return "FailoverHistory.g4"; }

	@Override
	public String[] getRuleNames() { return ruleNames; }

	@Override
	public String getSerializedATN() { return _serializedATN; }

	@Override
	public ATN getATN() { return _ATN; }

	public FailoverHistoryParser(TokenStream input) {
		super(input);
		// The simulator reuses the static ATN, DFA array and cache, so an instance costs little
		// beyond its token stream.
		_interp = new ParserATNSimulator(this,_ATN,_decisionToDFA,_sharedContextCache);
	}

	// Node for main. NL() and record() collect children of that kind in input order, and NL(i) or
	// record(i) returns the i-th one, or null when there are fewer.
	public static class MainContext extends ParserRuleContext {
		public TerminalNode EOF() { return getToken(FailoverHistoryParser.EOF, 0); }
		public List<TerminalNode> NL() { return getTokens(FailoverHistoryParser.NL); }
		public TerminalNode NL(int i) {
			return getToken(FailoverHistoryParser.NL, i);
		}
		public List<RecordContext> record() {
			return getRuleContexts(RecordContext.class);
		}
		public RecordContext record(int i) {
			return getRuleContext(RecordContext.class,i);
		}
		public MainContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_main; }
		@Override
		public void enterRule(ParseTreeListener listener) {
			// Only a FailoverHistoryListener gets the typed callback; any other ParseTreeListener
			// is passed over here.
			if ( listener instanceof FailoverHistoryListener ) ((FailoverHistoryListener)listener).enterMain(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof FailoverHistoryListener ) ((FailoverHistoryListener)listener).exitMain(this);
		}
	}

	// Parses NL* (record NL*)* EOF. For tokens NL TIME NL CELL CELL CELL NL EOF, the first loop
	// eats the leading NL and the record loop runs once because the next token is TIME. The inner
	// loop then eats the trailing NL, and EOF is matched.
	public final MainContext main() throws RecognitionException {
		MainContext _localctx = new MainContext(_ctx, getState());
		enterRule(_localctx, 0, RULE_main);
		int _la;
		try {
			enterOuterAlt(_localctx, 1);
			{
			// setState records which ATN state the parser is in, which the error handler uses to
			// know what tokens could follow; the numbers must match the serialized ATN.
			setState(17);
			// sync checks the lookahead before a loop decision and may report or skip an
			// unexpected token before LA(1) is read.
			_errHandler.sync(this);
			_la = _input.LA(1);
			// Blank lines before the first record are skipped.
			while (_la==NL) {
				{
				{
				setState(14);
				match(NL);
				}
				}
				setState(19);
				_errHandler.sync(this);
				_la = _input.LA(1);
			}
			setState(29);
			_errHandler.sync(this);
			_la = _input.LA(1);
			// A record always starts with a timestamp, so a TIME token is the only signal to parse
			// another record.
			while (_la==TIME) {
				{
				{
				setState(20);
				record();
				setState(24);
				_errHandler.sync(this);
				_la = _input.LA(1);
				while (_la==NL) {
					{
					{
					setState(21);
					match(NL);
					}
					}
					setState(26);
					_errHandler.sync(this);
					_la = _input.LA(1);
				}
				}
				}
				setState(31);
				_errHandler.sync(this);
				_la = _input.LA(1);
			}
			setState(32);
			// Requiring EOF makes the whole input part of the parse, so a stray token after the
			// last record is reported as an error instead of being ignored.
			match(EOF);
			}
		}
		catch (RecognitionException re) {
			// Errors do not escape: the exception is stored on the context and reported through
			// the error handler, and recovery consumes tokens. Callers therefore get a partial
			// tree and must check the exception field or the reported errors.
			_localctx.exception = re;
			_errHandler.reportError(this, re);
			_errHandler.recover(this, re);
		}
		finally {
			// Runs even after an error, so _ctx returns to the parent and the rule's exit is
			// recorded.
			exitRule();
		}
		return _localctx;
	}

	// timestamp(), fromState(), toState() and reason() return the single child of that rule.
	// morereason() lists the continuation lines in order and is empty for a one-line reason.
	public static class RecordContext extends ParserRuleContext {
		public TimestampContext timestamp() {
			return getRuleContext(TimestampContext.class,0);
		}
		public FromStateContext fromState() {
			return getRuleContext(FromStateContext.class,0);
		}
		public ToStateContext toState() {
			return getRuleContext(ToStateContext.class,0);
		}
		public ReasonContext reason() {
			return getRuleContext(ReasonContext.class,0);
		}
		public List<TerminalNode> NL() { return getTokens(FailoverHistoryParser.NL); }
		public TerminalNode NL(int i) {
			return getToken(FailoverHistoryParser.NL, i);
		}
		public List<MorereasonContext> morereason() {
			return getRuleContexts(MorereasonContext.class);
		}
		public MorereasonContext morereason(int i) {
			return getRuleContext(MorereasonContext.class,i);
		}
		public RecordContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_record; }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof FailoverHistoryListener ) ((FailoverHistoryListener)listener).enterRecord(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof FailoverHistoryListener ) ((FailoverHistoryListener)listener).exitRecord(this);
		}
	}

	// Parses timestamp NL+ fromState toState reason (NL+ morereason)*. That is a TIME token on its
	// own line, then three CELL tokens in a row, then any number of lines that each hold one more
	// CELL.
	public final RecordContext record() throws RecognitionException {
		RecordContext _localctx = new RecordContext(_ctx, getState());
		enterRule(_localctx, 2, RULE_record);
		int _la;
		try {
			int _alt;
			enterOuterAlt(_localctx, 1);
			{
			setState(34);
			timestamp();
			setState(36); 
			_errHandler.sync(this);
			_la = _input.LA(1);
			// A do-while, so at least one NL must follow the timestamp; if the next token is not
			// NL, match raises the error.
			do {
				{
				{
				setState(35);
				match(NL);
				}
				}
				setState(38); 
				_errHandler.sync(this);
				_la = _input.LA(1);
			} while ( _la==NL );
			setState(40);
			fromState();
			setState(41);
			toState();
			setState(42);
			reason();
			setState(51);
			_errHandler.sync(this);
			// Continuing and stopping can both start with NL, since newlines also separate records
			// in main, so one token of lookahead cannot choose and adaptivePredict looks further.
			// For NL CELL it returns 1 and reads another morereason. For NL TIME or NL EOF it
			// returns 2 and leaves the NL for main.
			_alt = getInterpreter().adaptivePredict(_input,5,_ctx);
			while ( _alt!=2 && _alt!=org.antlr.v4.runtime.atn.ATN.INVALID_ALT_NUMBER ) {
				if ( _alt==1 ) {
					{
					{
					setState(44); 
					_errHandler.sync(this);
					_la = _input.LA(1);
					do {
						{
						{
						setState(43);
						match(NL);
						}
						}
						setState(46); 
						_errHandler.sync(this);
						_la = _input.LA(1);
					} while ( _la==NL );
					setState(48);
					morereason();
					}
					} 
				}
				setState(53);
				_errHandler.sync(this);
				// Predicts again after each continuation line, so one record can absorb several
				// morereason lines in a row.
				_alt = getInterpreter().adaptivePredict(_input,5,_ctx);
			}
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

	public static class TimestampContext extends ParserRuleContext {
		public TerminalNode TIME() { return getToken(FailoverHistoryParser.TIME, 0); }
		public TimestampContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_timestamp; }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof FailoverHistoryListener ) ((FailoverHistoryListener)listener).enterTimestamp(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof FailoverHistoryListener ) ((FailoverHistoryListener)listener).exitTimestamp(this);
		}
	}

	// A timestamp is exactly one TIME token, whose text is read through TIME() on the context.
	public final TimestampContext timestamp() throws RecognitionException {
		TimestampContext _localctx = new TimestampContext(_ctx, getState());
		enterRule(_localctx, 4, RULE_timestamp);
		try {
			enterOuterAlt(_localctx, 1);
			{
			setState(54);
			match(TIME);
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

	public static class FromStateContext extends ParserRuleContext {
		public TerminalNode CELL() { return getToken(FailoverHistoryParser.CELL, 0); }
		public FromStateContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_fromState; }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof FailoverHistoryListener ) ((FailoverHistoryListener)listener).enterFromState(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof FailoverHistoryListener ) ((FailoverHistoryListener)listener).exitFromState(this);
		}
	}

	// fromState, toState, reason and morereason each match one CELL, so the role a CELL plays
	// depends only on its position in record. The first, second and third CELL after the timestamp
	// line are the states and the reason, then one morereason per continuation line.
	public final FromStateContext fromState() throws RecognitionException {
		FromStateContext _localctx = new FromStateContext(_ctx, getState());
		enterRule(_localctx, 6, RULE_fromState);
		try {
			enterOuterAlt(_localctx, 1);
			{
			setState(56);
			match(CELL);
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

	public static class ToStateContext extends ParserRuleContext {
		public TerminalNode CELL() { return getToken(FailoverHistoryParser.CELL, 0); }
		public ToStateContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_toState; }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof FailoverHistoryListener ) ((FailoverHistoryListener)listener).enterToState(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof FailoverHistoryListener ) ((FailoverHistoryListener)listener).exitToState(this);
		}
	}

	// Matches the second CELL of the record's state line.
	public final ToStateContext toState() throws RecognitionException {
		ToStateContext _localctx = new ToStateContext(_ctx, getState());
		enterRule(_localctx, 8, RULE_toState);
		try {
			enterOuterAlt(_localctx, 1);
			{
			setState(58);
			match(CELL);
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

	public static class ReasonContext extends ParserRuleContext {
		public TerminalNode CELL() { return getToken(FailoverHistoryParser.CELL, 0); }
		public ReasonContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_reason; }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof FailoverHistoryListener ) ((FailoverHistoryListener)listener).enterReason(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof FailoverHistoryListener ) ((FailoverHistoryListener)listener).exitReason(this);
		}
	}

	// Matches the third CELL of the record's state line.
	public final ReasonContext reason() throws RecognitionException {
		ReasonContext _localctx = new ReasonContext(_ctx, getState());
		enterRule(_localctx, 10, RULE_reason);
		try {
			enterOuterAlt(_localctx, 1);
			{
			setState(60);
			match(CELL);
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

	// Node for one continuation line of a record's reason.
	public static class MorereasonContext extends ParserRuleContext {
		public TerminalNode CELL() { return getToken(FailoverHistoryParser.CELL, 0); }
		public MorereasonContext(ParserRuleContext parent, int invokingState) {
			super(parent, invokingState);
		}
		@Override public int getRuleIndex() { return RULE_morereason; }
		@Override
		public void enterRule(ParseTreeListener listener) {
			if ( listener instanceof FailoverHistoryListener ) ((FailoverHistoryListener)listener).enterMorereason(this);
		}
		@Override
		public void exitRule(ParseTreeListener listener) {
			if ( listener instanceof FailoverHistoryListener ) ((FailoverHistoryListener)listener).exitMorereason(this);
		}
	}

	public final MorereasonContext morereason() throws RecognitionException {
		MorereasonContext _localctx = new MorereasonContext(_ctx, getState());
		enterRule(_localctx, 12, RULE_morereason);
		try {
			enterOuterAlt(_localctx, 1);
			{
			setState(62);
			match(CELL);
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

	// Serialized ATN for the parser rules. It is deserialized once into _ATN, and its state
	// numbers are the ones passed to setState and enterRule.
	public static final String _serializedATN =
		"\3\u608b\ua72a\u8133\ub9ed\u417c\u3be7\u7786\u5964\3\7C\4\2\t\2\4\3\t"+
		"\3\4\4\t\4\4\5\t\5\4\6\t\6\4\7\t\7\4\b\t\b\3\2\7\2\22\n\2\f\2\16\2\25"+
		"\13\2\3\2\3\2\7\2\31\n\2\f\2\16\2\34\13\2\7\2\36\n\2\f\2\16\2!\13\2\3"+
		"\2\3\2\3\3\3\3\6\3\'\n\3\r\3\16\3(\3\3\3\3\3\3\3\3\6\3/\n\3\r\3\16\3\60"+
		"\3\3\7\3\64\n\3\f\3\16\3\67\13\3\3\4\3\4\3\5\3\5\3\6\3\6\3\7\3\7\3\b\3"+
		"\b\3\b\2\2\t\2\4\6\b\n\f\16\2\2\2A\2\23\3\2\2\2\4$\3\2\2\2\68\3\2\2\2"+
		"\b:\3\2\2\2\n<\3\2\2\2\f>\3\2\2\2\16@\3\2\2\2\20\22\7\6\2\2\21\20\3\2"+
		"\2\2\22\25\3\2\2\2\23\21\3\2\2\2\23\24\3\2\2\2\24\37\3\2\2\2\25\23\3\2"+
		"\2\2\26\32\5\4\3\2\27\31\7\6\2\2\30\27\3\2\2\2\31\34\3\2\2\2\32\30\3\2"+
		"\2\2\32\33\3\2\2\2\33\36\3\2\2\2\34\32\3\2\2\2\35\26\3\2\2\2\36!\3\2\2"+
		"\2\37\35\3\2\2\2\37 \3\2\2\2 \"\3\2\2\2!\37\3\2\2\2\"#\7\2\2\3#\3\3\2"+
		"\2\2$&\5\6\4\2%\'\7\6\2\2&%\3\2\2\2\'(\3\2\2\2(&\3\2\2\2()\3\2\2\2)*\3"+
		"\2\2\2*+\5\b\5\2+,\5\n\6\2,\65\5\f\7\2-/\7\6\2\2.-\3\2\2\2/\60\3\2\2\2"+
		"\60.\3\2\2\2\60\61\3\2\2\2\61\62\3\2\2\2\62\64\5\16\b\2\63.\3\2\2\2\64"+
		"\67\3\2\2\2\65\63\3\2\2\2\65\66\3\2\2\2\66\5\3\2\2\2\67\65\3\2\2\289\7"+
		"\3\2\29\7\3\2\2\2:;\7\5\2\2;\t\3\2\2\2<=\7\5\2\2=\13\3\2\2\2>?\7\5\2\2"+
		"?\r\3\2\2\2@A\7\5\2\2A\17\3\2\2\2\b\23\32\37(\60\65";
	public static final ATN _ATN =
		new ATNDeserializer().deserialize(_serializedATN.toCharArray());
	static {
		// Sized after _ATN exists, because static initializers run in text order. Each DFA starts
		// empty and fills as adaptivePredict runs.
		_decisionToDFA = new DFA[_ATN.getNumberOfDecisions()];
		for (int i = 0; i < _ATN.getNumberOfDecisions(); i++) {
			_decisionToDFA[i] = new DFA(_ATN.getDecisionState(i), i);
		}
	}
}
