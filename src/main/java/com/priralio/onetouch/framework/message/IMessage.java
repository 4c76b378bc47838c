package com.priralio.onetouch.framework.message;

/**
 * Common type of every OneTouch message
 * (Header, Body, NetMessage, HandleMessage); it declares no members.
 */
public interface IMessage {
}
