/*
 * Adds input behaviour to EditText: a typing mask that inserts literal characters, key listeners
 * that limit the allowed characters, a Done or Enter action hook and a live IP check. Each
 * function attaches its own listener or setting, and none of them share state.
 */
package io.brivenia.bondapp.shared.extensions

import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.text.method.DigitsKeyListener
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.EditText

/**
 * Inserts the mask's literal (non-'#') characters as the user types.
 */
inline fun EditText.addMaskTextWatcher(mask: String): TextWatcher {
    // isRunning stops the watcher from reacting to its own append or insert, which would otherwise
    // fire afterTextChanged again. isDeleting is set in beforeTextChanged when more characters are
    // removed than added, and it skips masking so that a backspace over a literal is not undone at
    // once.
    var isRunning = false
    var isDeleting = false
    val textWatcher = object : TextWatcher {
        override fun afterTextChanged(editable: Editable) {
            if (isRunning || isDeleting) {
                return
            }
            isRunning = true

            val editableLength = editable.length
            if (editableLength < mask.length) {
                // With mask ##-## and text 12, position 2 is the literal -, so it is appended to
                // give 12-.
                if (mask[editableLength] != '#') {
                    editable.append(mask[editableLength])
                } else if (editableLength > 0 && mask[editableLength - 1] != '#') {
                    editable.insert(editableLength - 1, mask, editableLength - 1, editableLength)
                }
            } else {
                // When the text is exactly the mask length, this deletes an empty range and leaves
                // the text unchanged.
                editable.delete(mask.length - 1, editableLength -1)
            }
            isRunning = false
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            isDeleting = count > after
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    }
    addTextChangedListener(textWatcher)
    // Returns the watcher so the caller can later remove it with removeTextChangedListener.
    return textWatcher
}

fun EditText.acceptNumbersAndDots() {
    inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
    keyListener = DigitsKeyListener.getInstance("0123456789.")
}

/**
 * Holds 63 ASCII characters: a to z, A to Z, 0 to 9 and a space. Accented letters and punctuation
 * are rejected.
 */
private val LETTERS_NUMBERS_AND_SPACES = (('a'..'z') +
 ('A'..'Z') +
 ('0'..'9')).joinToString("") + " "

fun EditText.acceptLettersNumbersAndSpaces() {
    // setKeyListener replaces the input type with the listener's own, so the old type is saved
    // first. It is restored afterwards with setRawInputType, which keeps the keyboard style
    // without replacing the new listener.
    val inputType = this.inputType
    keyListener = DigitsKeyListener.getInstance(LETTERS_NUMBERS_AND_SPACES)
    setRawInputType(inputType)
}

/**
 * Runs the given lambda when the user presses the Done action button or the Enter key.
 */
fun EditText.onActionDone(callback: () -> Boolean) {
    // Setting IME_ACTION_DONE makes the soft keyboard show a Done key.
    imeOptions = EditorInfo.IME_ACTION_DONE
    setOnEditorActionListener { _, actionId, event ->
        when {
            actionId == EditorInfo.IME_ACTION_DONE -> callback.invoke()
            // An Enter key reports IME_NULL along with a key event. Only ACTION_DOWN runs the
            // callback, so a single press does not fire it twice. The callback's Boolean tells the
            // system whether the action was handled.
            actionId == EditorInfo.IME_NULL && event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_ENTER -> callback.invoke()
            else -> false
        }
    }
}

fun EditText.isValidIP(callback: (isValid: Boolean) -> Unit) =
    this.addTextChangedListener(object : TextWatcher {
        override fun onTextChanged(
            s: CharSequence?,
            start: Int,
            before: Int,
            count: Int,
        ) {}

        override fun beforeTextChanged(
            s: CharSequence?,
            start: Int,
            count: Int,
            after: Int,
        ) {}

        override fun afterTextChanged(editable: Editable) {
            // Runs on every change, including a programmatic setText, and passes whether the whole
            // current text satisfies isValidIPAddress.
            callback(editable.toString().isValidIPAddress())
        }
    })
