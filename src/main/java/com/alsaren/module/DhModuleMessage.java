/*
 * Message kinds that modules pass to observers through NotifyObserver.
 */
package com.alsaren.module;

public enum DhModuleMessage {
    kModuleMessageCommunicateSend,
    kModuleMessageFileCreate,
    kModuleMessageFileWrite,
    kModuleMessageFileComplete,

}
