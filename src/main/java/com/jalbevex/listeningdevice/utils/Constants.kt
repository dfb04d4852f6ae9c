/*
 * Keeps shared string keys and integer codes in a companion object, so callers import them as
 * Constants.Companion.X. The groups are shared-preference keys, rate-app tracking keys, service
 * intent keys with command codes, subscription product IDs, remote-config keys and profile names.
 * Stored preferences are read back by exact string, so renaming a key loses the values already
 * saved under it.
 */
package com.jalbevex.listeningdevice.utils

class Constants {
    companion object {
        //SharedPreference Keys
        const val APP_FOLDER = "dectone"
        /**
         * Each key must stay unique, because two settings sharing a string would overwrite each
         * other in the same preference file.
         */
        const val SP_DECTONE_CREATE_FIRST_PROFILE = "SP Create First Profile"
        const val SP_UUID_LAST_PROFILE = "SP Uuid Last Profile"
        const val SP_CHOSEN_AGE = "SP Chosen Age"
        const val SP_FORMULA_TYPE = "SP Formula Type"
        const val SP_DYNAMIC_TRESHOLDS = "Shared Preference Dynamic Tresholds"
        const val SP_COMPRESSION_TYPE = "SP Compression Type"
        const val SP_DENOISER_VALUE = "SP Denoiser Value"
        const val SP_OWN_VOICE = "SP Own Voice"
        const val SP_CURRENT_PROFILE = "SP Current Profile"
        const val SP_OUTPUT_GAIN = "SP Output Gain"
        const val SP_FREQUENCY_COMPRESSION = "Shared Preference Frequency Compression"
        const val SP_AUTORUN_PROFILE = "SP Autorun Profile"
        const val SP_FIRST_START = "SP_first_start"
        const val SP_COMPRESSION_AUTO = "SP Compression Auto"
        const val SP_TREB = "SP Treb"
        const val SP_BASS = "SP Bass"
        const val SP_BALANCE = "SP Balance"
        const val SP_DENOISER_FLAG = "SP Denoiser Flag"
        const val SP_AFS = "SP AFS"
        const val SP_RS = "SP RS"
        const val SP_ONLY_OPENED = "SP_only_opened"
        const val SP_ADVANCED_TEST = "SP Advanced Test"

        //Review app SP Keys
        const val SP_RATE_APP_NEED_TO_RATE = "SP_RA_NEED"
        /**
         * Keys for tracking the rate prompt. SP_RATE_APP_NEED_TO_RATE is cleared to false by the
         * rating helpers in API.kt.
         */
        const val SP_NEED_RATE_AFTER_TURN_OFF_PROFILE = "SP_RA_NEED_AFTER_PROFILE"
        const val SP_RATE_APP_LAST_SHOW_TIME = "SP_RA_LAST_SHOWN"
        const val SP_RATE_APP_SHOWN_COUNT = "SP_RA_COUNT_SHOWN"

        //default ID for Listening profile
        const val EMPTY_PROFILE_UUID = "202b57d4-6cad-40c2-8cef-b0fc4d4d650c"



        //Service actions
        const val ACTION_STOP_SERVICE = "action_stop_app_service"
        /**
         * Identifier and name for a notification channel.
         */
        const val NOTIFICATION_CHANNEL_ID = "baby_monitor_notification_id"

        const val NOTIFICATION_CHANNEL_NAME = "baby_monitor_notification_name"

        /**
         * Intent extra keys for the service.
         */
        const val KEY_COMMAND = "service_key_command"
        const val SERVICE_KEY_PROFILE = "key_intent_profile"
        const val SERVICE_KEY_DICTAPHONE = "key_intent_dictaphone"

        /**
         * Command codes that are all distinct, so a receiver can tell each command apart.
         */
        const val START_PROFILE = 1
        const val START_DICTAPHONE = 2
        const val STOP_PROFILE = 3
        const val STOP_DICTAPHONE = 4

        //extension for audiogram file
        const val AG_EXT = ".ag.txt"

        //Monthly and weekly subscription keys
        const val SKU_WEEKLY = "device_listening_access_weekly"
        /**
         * Subscription product IDs, which must match the IDs registered with the billing service.
         */
        const val SKU_MONTHLY = "device_listening_access_monthly"

        //Firebase remote config
        const val FIREBASE_SHOW_PREMIUM = "AppAndroidUpdate"
        /**
         * Remote-config parameter names, which must match the server-side keys exactly.
         */
        const val FIREBASE_SHOW_RATE = "ShowAndroidRate"
        const val FIREBASE_REVIEW_MODE = "ReviewMode"

        /**
         * Profile name strings for three age ranges.
         */
        const val PROFILE_NAME_35 = "35-"
        const val PROFILE_NAME_35_55 = "35-55"
        const val PROFILE_NAME_55 = "55+"
    }
}
