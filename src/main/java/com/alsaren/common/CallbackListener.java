package com.alsaren.common;

import java.beans.PropertyChangeListener;

/**
 * Takes the result of work that the platform finishes later, as the event's new value.
 */
public interface CallbackListener extends PropertyChangeListener {
}
