package com.bellatia.libjee.ui;

import android.content.Context;
import android.text.InputFilter;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

/**
 * The app's dialogs, each built with AlertDialog and answered through a listener.
 */
public class DialogUtils {

    public interface PermissionDialogListener {
        void onCancel();

        void onClickOkButton();
    }

    public interface ConfirmDialogListener {
        void onClickPositiveButton();

        void onClickNegativeButton();

        void onCancel();
    }

    public interface InputDialogListener {
        void onInput(String input);

        void onCancel();
    }

    /** A message with one button; dismissing it (when cancelable) counts as onCancel. */
    public static AlertDialog showMessageDialog(Context context, int titleId, int messageId, int okId,
                                                boolean cancelable, PermissionDialogListener listener) {
        return new AlertDialog.Builder(context)
                .setTitle(titleId)
                .setMessage(messageId)
                .setCancelable(cancelable)
                .setPositiveButton(okId, (dialog, which) -> listener.onClickOkButton())
                .setOnCancelListener(dialog -> listener.onCancel())
                .show();
    }

    /** A question with a positive and a negative button. */
    public static AlertDialog showConfirmDialog(Context context, String title, String message, String positive,
                                                String negative, boolean cancelable, ConfirmDialogListener listener) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(positive, (dialog, which) -> listener.onClickPositiveButton())
                .setNegativeButton(negative, (dialog, which) -> listener.onClickNegativeButton())
                .setOnCancelListener(dialog -> listener.onCancel())
                .show();
    }

    /**
     * A text field of at most maxLength characters holding text (all of it selected when
     * selectAll), with hint; onInput gets the text when it is not blank.
     */
    public static AlertDialog showInputDialog(Context context, String title, String message, String text,
                                              String hint, int maxLength, int inputType, boolean selectAll,
                                              String positive, String negative, boolean cancelable,
                                              InputDialogListener listener) {
        EditText editText = new EditText(context);
        editText.setInputType(inputType);
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        editText.setHint(hint);
        if (text != null) {
            editText.setText(text);
            if (selectAll) editText.selectAll();
        }
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setView(editText)
                .setCancelable(cancelable)
                .setPositiveButton(positive, (dialog, which) -> {
                    String input = editText.getText().toString().trim();
                    if (input.isEmpty()) {
                        listener.onCancel();
                    } else {
                        listener.onInput(input);
                    }
                })
                .setNegativeButton(negative, (dialog, which) -> listener.onCancel())
                .setOnCancelListener(dialog -> listener.onCancel())
                .show();
    }
}
