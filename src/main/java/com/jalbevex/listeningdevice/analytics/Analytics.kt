/*
 * Every public function is a one-line wrapper that hands a fixed snake_case literal to report, so
 * the event names AppMetrica receives are exactly these strings, and changing a literal changes
 * the name recorded for that action.
 */
package com.jalbevex.listeningdevice.analytics

import com.yandex.metrica.YandexMetrica

/**
 * User actions reported to AppMetrica, one named event each. App activates YandexMetrica before
 * any screen can call here.
 */
object Analytics {

    fun showMainScreen() = report("show_main_screen")

    fun pressOnCreateProfile() = report("press_on_create_profile")

    fun pressOnActivateProfile() = report("press_on_activate_profile")

    fun pressOnDenoiserButton() = report("press_on_denoiser_button")

    fun pressOnSuperBoostButton() = report("press_on_super_boost_button")

    fun onShowBanner() = report("show_banner")

    fun onPressButtonSubscribeMonth() = report("press_button_subscribe_month")

    fun onPressButtonSubscribeWeek() = report("press_button_subscribe_week")

    fun clickOnContinueWithFreeFeatures() = report("click_on_continue_with_free_features")

    fun startDictaphone() = report("start_dictaphone")

    fun playRecord() = report("play_record")

    /**
     * Sends the bare name with no attributes; nothing here keeps state between calls.
     */
    private fun report(eventName: String) {
        YandexMetrica.reportEvent(eventName)
    }
}
