/*
 * Holds shared string constants, including the channel id used by RemoconServiceChecker's
 * foreground notification.
 */
package com.priralio.alonelisten;

public class Constants {

    public final static String CHANNEL_ID = "remocorn";
    public final static String CHANNEL_NAME = "remodio_sound";
    public final static String CHANNEL_ID_REMOCONSERVICE = "RemoconService";





}
