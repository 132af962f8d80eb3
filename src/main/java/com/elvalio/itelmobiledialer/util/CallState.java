package com.elvalio.itelmobiledialer.util;

/**
 * Where the current SIP call stands: READY when no call is set up, RINGING while an incoming call
 * waits for an answer, _200_OK once it is answered.
 */
public enum CallState {
    READY,
    RINGING,
    _200_OK
}
