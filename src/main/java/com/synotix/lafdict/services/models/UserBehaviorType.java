/*
 * Behavior kinds with fixed integer codes; fromCode scans all values in turn, so 2 maps to
 * ViewWord and an unknown code such as 4 gives null.
 */
package com.synotix.lafdict.services.models;

import android.support.annotation.Nullable;

public enum UserBehaviorType {
    Startup(1),
    ViewWord(2),
    Search(3);

    private final int code;

    UserBehaviorType(int code) {
        this.code = code;
    }

    @Nullable
    public static UserBehaviorType fromCode(int code) {
        for (UserBehaviorType userBehaviorType : UserBehaviorType.values()) {
            if (userBehaviorType.code == code) {
                return userBehaviorType;
            }
        }
        return null;
    }

    public int getCode() {
        return code;
    }
}
