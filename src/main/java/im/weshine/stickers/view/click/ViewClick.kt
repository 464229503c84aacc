package im.weshine.stickers.view.click

import android.view.View
import java.text.DecimalFormat

private val decimalFormat = DecimalFormat("#0.00")

/***
 * 设置防抖点击事件
 * @param listener 点击回掉
 * */
fun View.setDebouncedClickListener(listener: (view: View) -> Unit){
    var lastClickTime = 0L
    setOnClickListener {
        val curTime = System.currentTimeMillis()
        // Drops clicks within 300 ms of the last accepted one; the first always passes.
        if (curTime - lastClickTime > 300){
            lastClickTime = curTime
            listener.invoke(this)
        }
    }
}

/** Same debounced listener, with the view passed as the first argument. */
@JvmName("setDebouncedClickListenerOf")
fun setDebouncedClickListener(view: View, listener: (view: View) -> Unit) = view.setDebouncedClickListener(listener)
