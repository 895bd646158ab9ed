package text

import app.text.ToastUtil

/** Shows text in a short toast. */
fun showToast(text: CharSequence) = ToastUtil.showShortToast(text)
