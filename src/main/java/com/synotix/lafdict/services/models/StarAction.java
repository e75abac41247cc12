/*
 * The two star requests an image can send: add a star or withdraw it.
 */
package com.synotix.lafdict.services.models;

public enum StarAction {
    Up,
    Cancel
}
