package com.brilefen.utils;

/**
 * Extending Exception lets it fill the E slot, as in Deferred<Ignored, Ignored>.
 */
public class Ignored extends Exception {
    // this is because the Deferred class need to handle both error and result.
    // this exception is used to ignore the result or the error and make the Deferred well known what to do.
    private static final long serialVersionUID = -159056670621144596L;
}
