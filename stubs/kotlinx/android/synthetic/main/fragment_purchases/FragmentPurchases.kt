// Stands in for kotlinx.android.synthetic.main.fragment_purchases, the view accessors that the
// Kotlin Android Extensions compiler plugin generated for res/layout/fragment_purchases.xml. No
// current Kotlin has that plugin, so each accessor here finds its view by the same id in the
// fragment's view, typed as the layout gives it (a missing view throws IllegalArgumentException).
package kotlinx.android.synthetic.main.fragment_purchases

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import com.jalbevex.listeningdevice.R

val Fragment.tv_premium: TextView
    get() = ViewCompat.requireViewById(requireView(), R.id.tv_premium)

val Fragment.tv_for_your: TextView
    get() = ViewCompat.requireViewById(requireView(), R.id.tv_for_your)

val Fragment.tv_better_hearing: TextView
    get() = ViewCompat.requireViewById(requireView(), R.id.tv_better_hearing)

val Fragment.progress_purchases_unavailable_one: ProgressBar
    get() = ViewCompat.requireViewById(requireView(), R.id.progress_purchases_unavailable_one)

val Fragment.progress_purchases_unavailable_two: ProgressBar
    get() = ViewCompat.requireViewById(requireView(), R.id.progress_purchases_unavailable_two)

val Fragment.btn_buy_week: AppCompatButton
    get() = ViewCompat.requireViewById(requireView(), R.id.btn_buy_week)

val Fragment.btn_buy_month: AppCompatButton
    get() = ViewCompat.requireViewById(requireView(), R.id.btn_buy_month)

val Fragment.tv_30_percent: TextView
    get() = ViewCompat.requireViewById(requireView(), R.id.tv_30_percent)

val Fragment.view_back_percent: View
    get() = ViewCompat.requireViewById(requireView(), R.id.view_back_percent)

val Fragment.pb_purchasing: ProgressBar
    get() = ViewCompat.requireViewById(requireView(), R.id.pb_purchasing)

val Fragment.iv_close: ImageView
    get() = ViewCompat.requireViewById(requireView(), R.id.iv_close)

val Fragment.tv_continue_with_free: TextView
    get() = ViewCompat.requireViewById(requireView(), R.id.tv_continue_with_free)

val Fragment.iv_banner_continue: ImageView
    get() = ViewCompat.requireViewById(requireView(), R.id.iv_banner_continue)

val Fragment.tv_privacy_policy: TextView
    get() = ViewCompat.requireViewById(requireView(), R.id.tv_privacy_policy)

val Fragment.tv_terms_of_use: TextView
    get() = ViewCompat.requireViewById(requireView(), R.id.tv_terms_of_use)
