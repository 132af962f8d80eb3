package com.elvalio.itelmobiledialer.util;

/**
 * Where the current SIP call stands: READY when no call is set up, _200_OK once it is answered.
 */
public enum CallState {
    READY,
    _200_OK
}
