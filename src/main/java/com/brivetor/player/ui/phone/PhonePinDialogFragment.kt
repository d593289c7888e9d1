package com.brivetor.player.ui.phone

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.brivetor.player.R
import com.brivetor.player.data.I18n
import com.brivetor.player.data.ParentalControl
import kotlin.jvm.internal.Ref

/**
 * Telefon için tam ekrana yakın, sayı tuşlu PIN sorma / oluşturma diyaloğu.
 */
object PhonePinDialogFragment {

    /** Bir PIN'in girileceği mod. */
    const val MODE_SET = "set"        // Yeni PIN oluştur
    const val MODE_VERIFY = "verify"  // Mevcut PIN'i doğrula

    /** Otomatik doğrulama gecikmesi (ms). */
    private const val EVAL_DELAY_MS = 300L
    private const val RESET_DELAY_MS = 300L
    /** PIN uzunluğu — dört nokta. */
    private const val PIN_LENGTH = 4
    /** Diyalog yan boşluğu (dp). */
    private const val SIDE_MARGIN_DP = 28

    /**
     * @param activity aktif activity (diyalog sahibi).
     * @param mode MODE_SET → yeni PIN oluştur; MODE_VERIFY → sadece doğrula.
     * @param onDone (başarılı mı, girilen PIN)
     */
    fun show(
        activity: Activity,
        mode: String,
        title: String,
        desc: String,
        onDone: (success: Boolean, pin: String) -> Unit
    ) {
        // The application context is used for settings and density; inflation uses the activity so
        // its theme applies.
        val ctx = activity.applicationContext
        // 28 dp to pixels, for example density 2.75 gives 77 px.
        val sideMargin = (SIDE_MARGIN_DP * ctx.resources.displayMetrics.density).toInt()

        // Each dialog gets its own Handler, so removeCallbacksAndMessages(null) later drops only
        // this dialog's posted work.
        val handler = Handler(Looper.getMainLooper())
        val view = View.inflate(activity, R.layout.dialog_phone_pin, null)
        I18n.apply(view)

        val dialog = Dialog(activity).apply {
            requestWindowFeature(android.view.Window.FEATURE_NO_TITLE)
            setContentView(view)
            setCanceledOnTouchOutside(false)
        }

        val titleTv = view.findViewById<TextView>(R.id.pinTitle)
        val descTv = view.findViewById<TextView>(R.id.pinDesc)
        val errorTv = view.findViewById<TextView>(R.id.pinError)
        // Fallback mesaj — "Çok fazla hatalı deneme" banner'ı geçici olduğunda geri dönmek için
        val defaultErrorText = errorTv.text

        // Dört haneli göstergeyi tutan kutular (dolu/boş renkle)
        val dotIds = listOf(R.id.pinDot1, R.id.pinDot2, R.id.pinDot3, R.id.pinDot4)
        val dots = dotIds.map { view.findViewById<View>(it) }

        titleTv.text = title
        descTv.text = desc

        var currentInput = ""
        // One-way flag: once set, no key, timer or listener acts again, so onDone runs at most
        // once.
        val finished = Ref.BooleanRef()
        // Lockout geri sayım komutu — her dialog için kendi başına döner.
        val lockTicker = Ref.ObjectRef<Runnable?>()

        fun stopLockTicker() = stopLockTicker(handler, lockTicker)

        /** True döndürürse kilit (cooldown) sürüyor demektir; false döndürülürse kilit yok. */
        fun syncLockoutBanner(): Boolean {
            // Lockout applies only to verification; creating a PIN is never blocked.
            if (mode != MODE_VERIFY) return false
            val ms = ParentalControl.lockoutRemainingMs(ctx)
            if (ms <= 0L) {
                // Cooldown bitti: banner'ı temizle, yalnız o durumda geri al
                stopLockTicker()
                // The "locked" tag marks text written by the lockout banner, so only that text is
                // cleared when the cooldown ends and an ordinary wrong-PIN message is left alone.
                if (errorTv.tag == "locked") {
                    errorTv.tag = null
                    errorTv.text = defaultErrorText
                    errorTv.visibility = View.GONE
                }
                return false
            }
            // Rounds up so a partial second still shows, for example 1001 ms shows 2 sn and 1000
            // ms shows 1 sn, and the banner never reads 0 while still locked.
            val secs = ((ms + 999) / 1000).toInt()
            errorTv.tag = "locked"
            errorTv.text = "Çok fazla hatalı deneme ($secs sn)"
            errorTv.visibility = View.VISIBLE
            // At most one ticker runs per dialog. It re-posts itself every second while locked,
            // and stops once syncLockoutBanner() returns false, which also clears lockTicker.
            if (lockTicker.element == null) {
                lockTicker.element = object : Runnable {
                    override fun run() {
                        if (finished.element) return
                        val stillLocked = syncLockoutBanner()
                        if (stillLocked) handler.postDelayed(this, 1000L)
                    }
                }
                handler.postDelayed(lockTicker.element!!, 1000L)
            }
            return true
        }

        /** Göstergeleri, girilen uzunluğa göre doldur/boşalt. */
        fun updateDots() {
            dots.forEachIndexed { index, dot ->
                dot.setBackgroundResource(
                    if (index < currentInput.length) R.drawable.bg_category_active
                    else R.drawable.bg_search_view
                )
            }
        }

        // Hata satırını gösterip kısa gecikmeyle tüm göstergeleri boşalt (yanlış PIN'den sonra).
        fun showError() {
            // Kilit banner'ı yoksa varsayılan hata metnini göster.
            if (!syncLockoutBanner()) {
                errorTv.tag = null
                errorTv.text = defaultErrorText
                errorTv.visibility = View.VISIBLE
            }
            // The full row of dots stays visible for RESET_DELAY_MS before clearing; skipped if
            // the dialog has already closed.
            handler.postDelayed({
                if (finished.element) return@postDelayed
                currentInput = ""
                updateDots()
            }, RESET_DELAY_MS)
        }

        /** Otomatik doğrula: SET → kaydet, VERIFY → kayıtlı PIN ile karşılaştır. */
        fun submit() {
            if (finished.element || currentInput.length < PIN_LENGTH) return
            val code = currentInput
            if (mode == MODE_SET) {
                val ok = ParentalControl.setPin(ctx, code)
                if (ok) {
                    finished.element = true
                    dialog.dismiss()
                    onDone(true, code)
                } else {
                    // A failed save is handled like a wrong PIN: error shown and input cleared.
                    showError()
                }
            } else {
                val ok = ParentalControl.verifyPin(ctx, code)
                if (ok) {
                    // Only verify mode marks the session unlocked; set mode just stores the new
                    // PIN.
                    ParentalControl.setUnlocked(true)
                    finished.element = true
                    dialog.dismiss()
                    onDone(true, code)
                } else {
                    showError()
                }
            }
        }

        val submitTask = Runnable { submit() }
        // Sayı tuşları: basınca sona ekle; PIN_LENGTH haneye gelince kısa gecikmeyle otomatik doğrula.
        val numberKeys = listOf(
            R.id.pinKey0 to "0", R.id.pinKey1 to "1", R.id.pinKey2 to "2",
            R.id.pinKey3 to "3", R.id.pinKey4 to "4", R.id.pinKey5 to "5",
            R.id.pinKey6 to "6", R.id.pinKey7 to "7", R.id.pinKey8 to "8",
            R.id.pinKey9 to "9"
        )
        numberKeys.forEach { (id, digit) ->
            view.findViewById<TextView>(id).setOnClickListener {
                // Presses are ignored during a cooldown, and the check also refreshes the
                // countdown text.
                if (finished.element || syncLockoutBanner()) return@setOnClickListener
                if (currentInput.length >= PIN_LENGTH) return@setOnClickListener
                currentInput += digit
                errorTv.visibility = View.GONE
                updateDots()
                // PIN_LENGTH dolunca gecikmeli doğrula: submit() kendi finished/length kontrolünü yapıyor,
                // böylece hızlı ardışık tuşlarda da güvenle çalışıyor.
                if (currentInput.length == PIN_LENGTH) {
                    // One pending submit at a time: a refill within the delay replaces the earlier one.
                    handler.removeCallbacks(submitTask)
                    handler.postDelayed(submitTask, EVAL_DELAY_MS)
                }
            }
        }
        view.findViewById<TextView>(R.id.pinBackspace).setOnClickListener {
            if (finished.element) return@setOnClickListener
            if (currentInput.isNotEmpty()) {
                currentInput = currentInput.dropLast(1)
                errorTv.visibility = View.GONE
                updateDots()
            }
        }

        view.findViewById<TextView>(R.id.pinCancel).setOnClickListener(DispatchingClickListener(3, finished, dialog, onDone))

        dialog.setOnCancelListener {
            stopLockTicker()
            handler.removeCallbacksAndMessages(null)
            // Back or cancel after the cancel key already finished the dialog must not call onDone
            // a second time.
            if (finished.element) return@setOnCancelListener
            finished.element = true
            onDone(false, "")
        }
        dialog.setOnDismissListener(PinDismissListener(lockTicker, handler))

        updateDots()
        // Açılışta kilitli mi? Göster + geri sayımı başlat.
        syncLockoutBanner()

        dialog.show()
        // Şeffaf arka plan + tam genişlik (MATCH_PARENT).
        dialog.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // Arkadaki ekranı karart
            addFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            attributes = attributes?.apply {
                width = android.view.WindowManager.LayoutParams.MATCH_PARENT
                height = android.view.WindowManager.LayoutParams.WRAP_CONTENT
                dimAmount = 0.85f
            }
            // İç yatay boşluğu uygula
            view.setPadding(sideMargin, 0, sideMargin, 0)
        }
    }

    private fun stopLockTicker(handler: Handler, lockTicker: Ref.ObjectRef<Runnable?>) {
        lockTicker.element?.let { handler.removeCallbacks(it) }
        lockTicker.element = null
    }

    /** The cancel key (DispatchingClickListener): closes the dialog as a failure. */
    @JvmStatic fun onCancelClicked(finished: Ref.BooleanRef, dialog: Dialog, onDone: Function2<*, *, *>, view: View) {
        if (finished.element) return
        finished.element = true
        dialog.dismiss()
        @Suppress("UNCHECKED_CAST")
        (onDone as (Boolean, String) -> Unit)(false, "")
    }

    /** Dismissal (PinDismissListener): stops the countdown tick and any pending work. */
    @JvmStatic fun onDialogDismissed(handler: Handler, lockTicker: Ref.ObjectRef<Runnable?>, dialog: DialogInterface?) {
        stopLockTicker(handler, lockTicker)
        handler.removeCallbacksAndMessages(null)
    }
}
