// Generated from FailoverHistory.g4 by ANTLR 4.7.2
package com.cisco.ngfw.onbox.antlr.generated.ha;
import org.antlr.v4.runtime.Lexer;
import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.TokenStream;
import org.antlr.v4.runtime.*;
import org.antlr.v4.runtime.atn.*;
import org.antlr.v4.runtime.dfa.DFA;
import org.antlr.v4.runtime.misc.*;

/**
 * Tokenizes failover history text into TIME, RULER, CELL, NL and WS tokens for
 * FailoverHistoryParser. Every lexing decision comes from the static ATN read from _serializedATN,
 * so instances differ only in their input.
 */
@SuppressWarnings({"all", "warnings", "unchecked", "unused", "cast"})
public class FailoverHistoryLexer extends Lexer {
	static { RuntimeMetaData.checkVersion("4.7.2", RuntimeMetaData.VERSION); }

	// One DFA per ATN decision, shared by every lexer instance through this static field. The
	// constructor hands it to each simulator, so DFA states learned while lexing one input speed
	// up later inputs.
	protected static final DFA[] _decisionToDFA;
	protected static final PredictionContextCache _sharedContextCache =
		new PredictionContextCache();
	// Each token type equals the index of its name in _SYMBOLIC_NAMES. Each must also equal the
	// same constant in FailoverHistoryParser, or the parser would misread the token types it
	// receives.
	public static final int
		TIME=1, RULER=2, CELL=3, NL=4, WS=5;
	public static String[] channelNames = {
		"DEFAULT_TOKEN_CHANNEL", "HIDDEN"
	};

	public static String[] modeNames = {
		"DEFAULT_MODE"
	};

	private static String[] makeRuleNames() {
		return new String[] {
			"TIME", "RULER", "CELL", "NL", "WS"
		};
	}
	public static final String[] ruleNames = makeRuleNames();

	// No token has a literal name, so every display name falls back to the symbolic list.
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
		// Builds display names by index. For i = 1, getLiteralName gives null, so the symbolic
		// name TIME is used; for i = 0 both lookups give null, so the slot becomes <INVALID>.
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


	public FailoverHistoryLexer(CharStream input) {
		super(input);
		// The simulator reuses the static ATN, DFA array and prediction cache rather than building
		// its own, so creating a lexer per input is cheap.
		_interp = new LexerATNSimulator(this,_ATN,_decisionToDFA,_sharedContextCache);
	}

	@Override
	public String getGrammarFileName() { return "FailoverHistory.g4"; }

	@Override
	public String[] getRuleNames() { return ruleNames; }

	@Override
	public String getSerializedATN() { return _serializedATN; }

	@Override
	public String[] getChannelNames() { return channelNames; }

	@Override
	public String[] getModeNames() { return modeNames; }

	@Override
	public ATN getATN() { return _ATN; }

	// Serialized ATN holding the token rules. It is read once by the deserializer below and must
	// stay consistent with ruleNames and the token type constants.
	public static final String _serializedATN =
		"\3\u608b\ua72a\u8133\ub9ed\u417c\u3be7\u7786\u5964\2\7K\b\1\4\2\t\2\4"+
		"\3\t\3\4\4\t\4\4\5\t\5\4\6\t\6\3\2\6\2\17\n\2\r\2\16\2\20\3\2\3\2\6\2"+
		"\25\n\2\r\2\16\2\26\3\2\3\2\6\2\33\n\2\r\2\16\2\34\3\2\3\2\6\2!\n\2\r"+
		"\2\16\2\"\6\2%\n\2\r\2\16\2&\3\3\6\3*\n\3\r\3\16\3+\3\3\3\3\3\4\6\4\61"+
		"\n\4\r\4\16\4\62\3\4\3\4\6\4\67\n\4\r\4\16\48\7\4;\n\4\f\4\16\4>\13\4"+
		"\3\5\5\5A\n\5\3\5\3\5\3\6\6\6F\n\6\r\6\16\6G\3\6\3\6\2\2\7\3\3\5\4\7\5"+
		"\t\6\13\7\3\2\5\3\2\62;\5\2\13\f\17\17\"\"\4\2\13\13\"\"\2U\2\3\3\2\2"+
		"\2\2\5\3\2\2\2\2\7\3\2\2\2\2\t\3\2\2\2\2\13\3\2\2\2\3\16\3\2\2\2\5)\3"+
		"\2\2\2\7\60\3\2\2\2\t@\3\2\2\2\13E\3\2\2\2\r\17\t\2\2\2\16\r\3\2\2\2\17"+
		"\20\3\2\2\2\20\16\3\2\2\2\20\21\3\2\2\2\21\22\3\2\2\2\22\24\7<\2\2\23"+
		"\25\t\2\2\2\24\23\3\2\2\2\25\26\3\2\2\2\26\24\3\2\2\2\26\27\3\2\2\2\27"+
		"\30\3\2\2\2\30\32\7<\2\2\31\33\t\2\2\2\32\31\3\2\2\2\33\34\3\2\2\2\34"+
		"\32\3\2\2\2\34\35\3\2\2\2\35$\3\2\2\2\36 \7\"\2\2\37!\n\3\2\2 \37\3\2"+
		"\2\2!\"\3\2\2\2\" \3\2\2\2\"#\3\2\2\2#%\3\2\2\2$\36\3\2\2\2%&\3\2\2\2"+
		"&$\3\2\2\2&\'\3\2\2\2\'\4\3\2\2\2(*\7?\2\2)(\3\2\2\2*+\3\2\2\2+)\3\2\2"+
		"\2+,\3\2\2\2,-\3\2\2\2-.\b\3\2\2.\6\3\2\2\2/\61\n\3\2\2\60/\3\2\2\2\61"+
		"\62\3\2\2\2\62\60\3\2\2\2\62\63\3\2\2\2\63<\3\2\2\2\64\66\7\"\2\2\65\67"+
		"\n\3\2\2\66\65\3\2\2\2\678\3\2\2\28\66\3\2\2\289\3\2\2\29;\3\2\2\2:\64"+
		"\3\2\2\2;>\3\2\2\2<:\3\2\2\2<=\3\2\2\2=\b\3\2\2\2><\3\2\2\2?A\7\17\2\2"+
		"@?\3\2\2\2@A\3\2\2\2AB\3\2\2\2BC\7\f\2\2C\n\3\2\2\2DF\t\4\2\2ED\3\2\2"+
		"\2FG\3\2\2\2GE\3\2\2\2GH\3\2\2\2HI\3\2\2\2IJ\b\6\2\2J\f\3\2\2\2\16\2\20"+
		"\26\34\"&+\628<@G\3\b\2\2";
	public static final ATN _ATN =
		new ATNDeserializer().deserialize(_serializedATN.toCharArray());
	static {
		// Static initializers run in text order, so _ATN is already built when this block sizes
		// the DFA array by its decision count. Each DFA starts empty and is filled by the
		// simulator as input is lexed.
		_decisionToDFA = new DFA[_ATN.getNumberOfDecisions()];
		for (int i = 0; i < _ATN.getNumberOfDecisions(); i++) {
			_decisionToDFA[i] = new DFA(_ATN.getDecisionState(i), i);
		}
	}
}
