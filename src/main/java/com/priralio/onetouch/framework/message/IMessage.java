package com.priralio.onetouch.framework.message;

/**
 * Written for this build: the first commit lacked it. Common type of every OneTouch message
 * (Header, Body, NetMessage, HandleMessage); it declares no members.
 */
public interface IMessage {
}
