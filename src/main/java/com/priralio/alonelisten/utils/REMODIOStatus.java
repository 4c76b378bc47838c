/*
 * Defines integer status codes in four ranges and maps each one to a localized message from string
 * resources. Player errors use -1 to -5, player lifecycle steps 100 to 107, service states 201 to
 * 206 and the STB codes 501 to 505. Because the ranges do not overlap, one switch can handle them
 * all. REMODIO_PORT shares the class but is not a status, and REMODIOStatusString does not handle
 * it.
 */
package com.priralio.alonelisten.utils;

import android.content.Context;

import com.priralio.alonelisten.R;

public class REMODIOStatus {

    /**
     * Every error code is negative and every other constant here is positive, so the sign alone
     * separates errors from states.
     */
    public static final int REMODIO_PLAYER_ERROR                  = -1;
    public static final int REMODIO_PLAYER_CREATE_ERROR           = -2;
    public static final int REMODIO_PLAYER_START_ERROR            = -3;
    public static final int REMODIO_PLAYER_PAUSE_ERROR            = -4;
    public static final int REMODIO_PLAYER_DESTROY_ERROR          = -5;
    /**
     * Each in-progress code is followed directly by its finished state: 100 and 101 for create,
     * 102 and 103 for start, 104 and 105 for pause, 106 and 107 for destroy.
     */
    public static final int REMODIO_PLAYER_CREATING               = 100;
    public static final int REMODIO_PLAYER_CREATED                = 101;
    public static final int REMODIO_PLAYER_STARTING               = 102;
    public static final int REMODIO_PLAYER_STARTED                = 103;
    public static final int REMODIO_PLAYER_PAUSING                = 104;
    public static final int REMODIO_PLAYER_PAUSED                 = 105;
    public static final int REMODIO_PLAYER_DESTROYING             = 106;
    public static final int REMODIO_PLAYER_DESTROYED              = 107;

    /**
     * Not a status code; passed to REMODIOStatusString, it falls to the default case and yields
     * the unknown-state text.
     */
    public static final int REMODIO_PORT                          = 50004;
    /**
     * Service states run from 201 to 206, and each one has its own message.
     */
    public static final int REMODIO_SERVICE_STATE_CREATED         = 201;
    public static final int REMODIO_SERVICE_STATE_STARTED         = 202;
    public static final int REMODIO_SERVICE_STATE_PAUSED          = 203;
    public static final int REMODIO_SERVICE_STATE_DESTROYED       = 204;
    public static final int REMODIO_SERVICE_STATE_NETWORK_BAD     = 205;
    public static final int REMODIO_SERVICE_STATE_NOT_FOUND       = 206;

    /**
     * These codes map to the err_msg_earphone strings rather than the remodio_ strings used by the
     * other groups.
     */
    public static final int REMODIO_CURRENT_STB_PLAYING           = 501;
    public static final int REMODIO_STB_PLAYING_MOBILE_STOP       = 502;
    public static final int REMODIO_STB_NETWORK_ERR               = 503;
    public static final int REMODIO_STB_SLEEP_MODE                = 504;
    public static final int REMODIO_STB_DISITANCE_VOICE_ON        = 505;

    /**
     * Resolves status with one switch over the constants above and reads each message from the
     * given Context's resources, so the text follows the device locale. Context must be non-null
     * for any input.
     */
    public static String REMODIOStatusString(Context context, int status) {
        String ret = null;
        switch(status) {
            case REMODIO_PLAYER_DESTROY_ERROR:
                ret = context.getString(R.string.remodio_player_destroy_error);
                break;
            case REMODIO_PLAYER_PAUSE_ERROR:
                ret = context.getString(R.string.remodio_player_pause_error);
                break;
            case REMODIO_PLAYER_START_ERROR:
                ret = context.getString(R.string.remodio_player_start_error);
                break;
            case REMODIO_PLAYER_CREATE_ERROR:
                ret = context.getString(R.string.remodio_player_create_error);
                break;
            case REMODIO_PLAYER_ERROR:
                ret = context.getString(R.string.remodio_player_error);
                break;

            case REMODIO_PLAYER_CREATING:
                ret = context.getString(R.string.remodio_player_creating);
                break;
            case REMODIO_PLAYER_CREATED:
                ret = context.getString(R.string.remodio_player_created);
                break;
            case REMODIO_PLAYER_STARTING:
                ret = context.getString(R.string.remodio_player_starting);
                break;
            case REMODIO_PLAYER_STARTED:
                ret = context.getString(R.string.remodio_player_started);
                break;
            case REMODIO_PLAYER_PAUSING:
                ret = context.getString(R.string.remodio_player_pausing);
                break;
            case REMODIO_PLAYER_PAUSED:
                ret = context.getString(R.string.remodio_player_paused);
                break;
            case REMODIO_PLAYER_DESTROYING:
                ret = context.getString(R.string.remodio_player_destroying);
                break;
            case REMODIO_PLAYER_DESTROYED:
                ret = context.getString(R.string.remodio_player_destroyed);
                break;

            case REMODIO_SERVICE_STATE_CREATED:
                ret = context.getString(R.string.remodio_service_state_created);
                break;
            case REMODIO_SERVICE_STATE_STARTED:
                ret = context.getString(R.string.remodio_service_state_started);
                break;
            case REMODIO_SERVICE_STATE_PAUSED:
                ret = context.getString(R.string.remodio_service_state_paused);
                break;
            case REMODIO_SERVICE_STATE_DESTROYED:
                ret = context.getString(R.string.remodio_service_state_destroyed);
                break;
            case REMODIO_SERVICE_STATE_NETWORK_BAD:
                ret = context.getString(R.string.remodio_service_state_network_bad);
                break;
            case REMODIO_SERVICE_STATE_NOT_FOUND:
                ret = context.getString(R.string.remodio_service_state_service_not_found);
                break;

            case REMODIO_CURRENT_STB_PLAYING:
                ret = context.getString(R.string.err_msg_earphone_current_stb_playing);
                break;
            case REMODIO_STB_PLAYING_MOBILE_STOP:
                ret = context.getString(R.string.err_msg_earphone_stb_playing_mobile_stop);
                break;
            case REMODIO_STB_NETWORK_ERR:
                ret = context.getString(R.string.err_msg_earphone_network_error);
                break;
            case REMODIO_STB_SLEEP_MODE:
                ret = context.getString(R.string.err_msg_earphone_sleepmode_error);
                break;
            case REMODIO_STB_DISITANCE_VOICE_ON:
                ret = context.getString(R.string.err_msg_earphone_distancevoice_error);
                break;

            // Unrecognized codes still return text: the unknown-state message followed by the
            // number in brackets. For example, status 0 gives "<unknown text> [0]", so the method
            // does not return null.
            default:
                ret = String.format("%s [%d]", context.getString(R.string.remodio_state_unknown), status);
                break;
        }
        return ret;
    }

}
