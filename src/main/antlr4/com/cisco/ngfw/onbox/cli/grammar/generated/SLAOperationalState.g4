/*
 * Output of "show sla monitor operational-state": one record per SLA monitor entry. Labels are
 * tokens of their own; each value is one or more words, so a rule's text is its value without
 * spaces. The lexer and parser beside the listener and visitor in
 * com.cisco.ngfw.onbox.cli.grammar.generated are generated from this file (ANTLR 4.7.2, with
 * -listener -visitor -package com.cisco.ngfw.onbox.cli.grammar.generated).
 */
grammar SLAOperationalState;

main
    : record* EOF
    ;

record
    : 'Entry number:' slaId
      'Modification time:' modificationTime
      'Number of Octets Used by this Entry:' octetsUsed
      'Number of operations attempted:' operationAttempted
      'Number of operations skipped:' operationSkiped
      'Current seconds left in Life:' currentLife
      'Operational state of entry:' operationalState
      'Last time this entry was reset:' lastReset
      'Connection loss occurred:' lossOccured
      'Timeout occurred:' timeoutOccured
      'Over thresholds occurred:' thresholdsOccured
      lattestOperationInfo?
    ;

slaId : WORD ;
modificationTime : WORD+ ;
octetsUsed : WORD ;
operationAttempted : WORD ;
operationSkiped : WORD ;
currentLife : WORD+ ;
operationalState : WORD+ ;
lastReset : WORD+ ;
lossOccured : WORD ;
timeoutOccured : WORD ;
thresholdsOccured : WORD ;

lattestOperationInfo
    : 'Latest RTT (milliseconds):' lattestRtt
      'Latest operation start time:' lastOperationStartTime
      'Latest operation return code:' lastOperationReturnCode
      ( 'RTT Values:'
        'RTTAvg:' rttAvg 'RTTMin:' rttMin 'RTTMax:' rttMax
        'NumOfRTT:' numerOfRtt 'RTTSum:' rttSum 'RTTSum2:' rttSum2 )?
    ;

lattestRtt : WORD+ ;
lastOperationStartTime : WORD+ ;
lastOperationReturnCode : WORD+ ;
rttAvg : WORD ;
rttMin : WORD ;
rttMax : WORD ;
numerOfRtt : WORD ;
rttSum : WORD ;
rttSum2 : WORD ;

WORD : ~[ \t\r\n]+ ;
WS : [ \t\r\n]+ -> skip ;
