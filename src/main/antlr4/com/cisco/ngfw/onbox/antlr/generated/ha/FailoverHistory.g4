/*
 * Output of "show failover history | begin [0-9]": one record per state change, a time line
 * ("12:41:56 UTC Jan 2 2020") and a line of three columns (from state, to state, reason), the
 * reason going on in the reason column of the lines below; a line of '=' closes the table.
 * Columns are parted by two or more spaces, words inside a column by one. The lexer, parser and
 * listener in com.cisco.ngfw.onbox.antlr.generated.ha (089) are generated from this file
 * (ANTLR 4.7.2, with -listener -no-visitor -package com.cisco.ngfw.onbox.antlr.generated.ha).
 */
grammar FailoverHistory;

main
    : NL* (record NL*)* EOF
    ;

record
    : timestamp NL+ fromState toState reason (NL+ morereason)*
    ;

timestamp : TIME ;
fromState : CELL ;
toState : CELL ;
reason : CELL ;
morereason : CELL ;

TIME : [0-9]+ ':' [0-9]+ ':' [0-9]+ (' ' ~[ \t\r\n]+)+ ;
RULER : '='+ -> skip ;
CELL : ~[ \t\r\n]+ (' ' ~[ \t\r\n]+)* ;
NL : '\r'? '\n' ;
WS : [ \t]+ -> skip ;
