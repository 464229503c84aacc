/*
 * A text-entry dialog. Confirm hands the trimmed text to the listener. Cancel, back and a touch
 * outside each report onCancel once. Text given through setWord before the view exists is kept and
 * put into the field when the view is created; after that it is written straight into the field.
 */
package im.weshine.stickers.ui.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import im.weshine.gif.R;
import im.weshine.stickers.util.ToastUtils;

/**
 * Asks for the text of a magic picture. Confirm hands the trimmed, non-empty text to the
 * listener; cancel, back or a touch outside reports onCancel.
 */
public class MagicDialog extends BaseDialog implements View.OnClickListener {
    private String word;
    private MagicDialogListener listener;
    private EditText wordEdit;

    public void setWord(String word) {
        this.word = word;
        // Before onCreateView there is no field yet, so the word is only stored and applied when
        // the view is built.
        if (wordEdit != null) {
            wordEdit.setText(word);
        }
    }

    public void setListener(MagicDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_magic, container, false);
        wordEdit = (EditText) view.findViewById(R.id.edit_word);
        if (!TextUtils.isEmpty(word)) {
            wordEdit.setText(word);
            // Puts the cursor after the preset text so the user can keep typing. Text set later
            // through setWord does not move the cursor.
            wordEdit.setSelection(word.length());
        }
        view.findViewById(R.id.btn_cancel).setOnClickListener(this);
        view.findViewById(R.id.btn_confirm).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                // A plain dismiss() does not trigger onCancel(DialogInterface), so the listener is
                // called here by hand, exactly once.
                dismiss();
                if (listener != null) {
                    listener.onCancel();
                }
                break;
            case R.id.btn_confirm:
                String text = wordEdit.getText().toString().trim();
                // A whitespace-only entry such as "   " trims to empty. It only shows a toast and
                // leaves the dialog open for another try.
                if (text.isEmpty()) {
                    ToastUtils.show(R.string.web_magic_empty);
                    return;
                }
                dismiss();
                if (listener != null) {
                    listener.onConfirm(text);
                }
                break;
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null) {
            listener.onCancel();
        }
    }

    public interface MagicDialogListener {
        void onCancel();

        void onConfirm(String text);
    }
}
