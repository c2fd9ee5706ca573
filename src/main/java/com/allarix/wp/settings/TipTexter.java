package com.allarix.wp.settings;

/**
 * Takes the status and progress texts shown to the user.
 */
public interface TipTexter {
    /**
     * Progress, too, is passed as a message rather than a number.
     */
    void setTipText(String msg);
}
