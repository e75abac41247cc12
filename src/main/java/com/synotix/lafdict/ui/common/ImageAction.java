/*
 * Enumerates six image actions as plain constants with no fields or behaviour.
 */
package com.synotix.lafdict.ui.common;

public enum ImageAction {
    ToggleStar,
    Inform,
    ViewPoster,
    Share,
    Comment,
    SpeakWord
}
