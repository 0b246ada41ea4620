package com.alsaren.common;

import java.util.ArrayList;

/**
 * A callback that is also told the ids of the items that the work changed.
 */
public interface TypeIdCallbackListener extends CallbackListener {
    void setModifyIds(ArrayList<Long> modifyIds);
}
