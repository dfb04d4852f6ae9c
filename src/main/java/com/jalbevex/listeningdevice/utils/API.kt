/*
 * Gathers app-wide helpers and integer codes: the private storage path, ear codes, screen width,
 * time formatting, a fixed frequency table and the rate-the-app flow. The two rating dialogs hand
 * off to reviewApp, which opens the store page, or to sendMail, which opens a feedback email. The
 * star dialog and reviewApp clear SP_RATE_APP_NEED_TO_RATE in the default shared preferences.
 * Helpers that take no Context read App.context, so App.context must be set before they run.
 */
package com.jalbevex.listeningdevice.utils

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import com.jalbevex.listeningdevice.App
import com.jalbevex.listeningdevice.R
import com.jalbevex.listeningdevice.models.profile.Profile
import com.jalbevex.listeningdevice.utils.Constants.Companion.APP_FOLDER
import com.jalbevex.listeningdevice.utils.Constants.Companion.SP_RATE_APP_NEED_TO_RATE
import java.util.Locale

//denoiser states
internal const val DENOISER_0 = 0
internal const val DENOISER_1 = 1
internal const val DENOISER_2 = 2
internal const val DENOISER_3 = 3
internal const val DENOISER_4 = 4

//age groups
internal const val AGE_35 = 0
internal const val AGE_35_55 = 1
internal const val AGE_55 = 2

internal const val NO = 0
internal const val SOFT = 1
internal const val NORMAL = 2
internal const val HARD = 3
internal const val AUTO = 4
internal const val BOOST = 6

internal const val DECTONE = 5
//formula
internal const val NAL = 1
internal const val BERGER = 2
internal const val POGO = 3
internal const val PETRALEX = 4



/**
 * Returns the absolute path of a private directory named APP_FOLDER; getDir creates the directory
 * if it does not exist yet.
 */
fun getApplicationStorage() = ContextWrapper(App.context).getDir(APP_FOLDER, Context.MODE_PRIVATE).toString()

/**
 * Gives 0 for left ear only, 1 for right ear only and 2 for any other TestedEars value.
 */
fun earIntFrom(ear: Profile.TestedEars) = when (ear) {
    Profile.TestedEars.ONLY_LEFT -> 0
    Profile.TestedEars.ONLY_RIGHT -> 1
    else -> 2
}

/**
 * getIdentifier returns 0 when no drawable has this name, so callers must treat 0 as "not found".
 */
fun getResourceIdByName(name: String) = App.context.resources.getIdentifier(name, "drawable", App.context.packageName)

/**
 * getSize fills the Point with the default display size, and only its width in pixels is returned.
 */
fun getScreenWidth() = Point().let { point ->
        (App.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getSize(point)
        point.x

}

const val freeApp = false

/**
 * Splits a count of seconds into h:mm:ss; for example, 3725 gives 1 hour, 2 minutes and 5 seconds,
 * formatted as "1:02:05". Hours are not padded and have no upper limit.
 */
fun getStringFromTime(seconds: Int): String {
    val hours = seconds / 3600
    val minutes = (seconds % 3600) / 60
    val secs = seconds % 60

    return java.lang.String.format(
        Locale.getDefault(),
        "%d:%02d:%02d",
        hours,
        minutes,
        secs
    )
}

/**
 * Eight test frequencies in Hz, in ascending order; the frequencies property returns this same
 * array.
 */
val FREQUENCIES = doubleArrayOf(125.0, 250.0, 500.0, 1000.0, 2000.0, 3000.0, 4000.0, 8000.0)

val frequencies: DoubleArray
    get() = FREQUENCIES

/**
 * Yes opens the store page through reviewApp, while No only closes the dialog and leaves the rate
 * flag unchanged.
 */
fun askReviewApp(context: Context) {
    val dialog: AlertDialog = AlertDialog.Builder(context).create()
    val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    val convertView = inflater.inflate(R.layout.dialog_rate_app, null)
    val yesButton: AppCompatButton = convertView.findViewById(R.id.btn_leave_review)
    val noButton: AppCompatButton = convertView.findViewById(R.id.btn_no)
    dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    dialog.setView(convertView)
    yesButton.setOnClickListener {
        reviewApp(context)
        dialog.cancel()
    }
    noButton.setOnClickListener { dialog.cancel() }
    // Tapping outside the dialog does not dismiss it, so the user must press a button.
    dialog.setCanceledOnTouchOutside(false)
    dialog.show()
}

fun askReviewAppWithStars(context: Context) {
    val dialog: AlertDialog = AlertDialog.Builder(context).create()
    val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    val convertView = inflater.inflate(R.layout.dialog_rate_app_stars, null)
    val imageViews = arrayOf<ImageView>(
        convertView.findViewById(R.id.iv_star1),
        convertView.findViewById(R.id.iv_star2),
        convertView.findViewById(R.id.iv_star3),
        convertView.findViewById(R.id.iv_star4),
        convertView.findViewById(R.id.iv_star5)
    )
    // Fills every star up to and including the tapped one and empties the rest. A star is filled
    // while no match has been found, and the match is recorded after painting, so the tapped star
    // itself stays filled.
    val starClickListener = View.OnClickListener { view ->
        var selectedStarIndex = -1
        for ((index, imageView) in imageViews.withIndex()) {
            if (selectedStarIndex == -1) {
                imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.svg_rate_star_fill))
            } else {
                imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.svg_rate_star_empty))
            }
            if (view.id == imageView.id) selectedStarIndex = index
        }
        // Turns the zero-based index into a rating from 1 to 5; tapping the third star gives 3.
        selectedStarIndex++

        val handler = Handler(Looper.getMainLooper())
        // After 100 ms on the main thread, clears the need-to-rate flag. A rating of 4 or 5 then
        // opens the store page, and a rating of 1 to 3 opens the feedback email.
        handler.postDelayed({
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(SP_RATE_APP_NEED_TO_RATE, false).apply()
            if (selectedStarIndex > 3) {
                reviewApp(context)
            } else {
                sendMail(context, selectedStarIndex)
                PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putBoolean(SP_RATE_APP_NEED_TO_RATE, false).apply()
            }
            dialog.cancel()
        }, 100)

    }
    imageViews.forEach { it.setOnClickListener(starClickListener) }
    val noButton: AppCompatButton = convertView.findViewById(R.id.btn_no)
    noButton.setOnClickListener { dialog.cancel() }
    dialog.setCanceledOnTouchOutside(false)
    dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    dialog.setView(convertView)
    dialog.show()
}

/**
 * Opens this package's store listing and shows a toast if no activity handles the market URI. The
 * need-to-rate flag is cleared in either case.
 */
private fun reviewApp(context: Context) {
    val uri = Uri.parse(String.format("market://details?id=%s", context.packageName))
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, uri))
    } catch (ex: ActivityNotFoundException) {
        Toast.makeText(context, context.getString(R.string.unable_to_open_app), Toast.LENGTH_SHORT).show()
    }
    PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(SP_RATE_APP_NEED_TO_RATE, false).apply()
}

/**
 * Opens an email chooser addressed to R.string.email. The body holds the rating only when rate is
 * positive; otherwise the body is empty.
 */
fun sendMail(context: Context, rate: Int) {
    val rateString = if (rate > 0) "rate = $rate\n\n" else ""
    val subject = context.getString(R.string.feedback_subject_review, context.getString(R.string.app_name))
    val emailIntent = Intent(Intent.ACTION_SENDTO)
    emailIntent.data = Uri.parse("mailto:")
    emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(context.getString(R.string.email)))
    emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
    emailIntent.putExtra(Intent.EXTRA_TEXT, rateString)
    context.startActivity(Intent.createChooser(emailIntent, context.getString(R.string.feedback_choose_email_client)))
}

/**
 * Bounds value to the range from min to max; when min is greater than max, the min check runs
 * first.
 */
fun clampf(value: Float, min: Float, max: Float) = if (value < min) min else if (value > max) max else value
