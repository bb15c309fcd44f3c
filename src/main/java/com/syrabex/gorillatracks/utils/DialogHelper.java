package com.syrabex.gorillatracks.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.app.gorillasafety.R;
import com.syrabex.gorillatracks.services.eld.EldService;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;
import com.syrabex.gorillatracks.services.rules.RulesHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Alert, confirmation and selection dialogs. A Runnable given for a button runs when that button
 * is pressed; a null one just closes the dialog.
 */
public class DialogHelper {

    public interface OnSelect<T> {
        void onSelect(T value);
    }

    public static void showAlert(Context context, String title, String message) {
        showAlert(context, title, message, (Runnable) null);
    }

    public static void showAlert(Context context, String title, String message, Runnable onOk) {
        showAlert(context, title, message, context.getString(R.string.btn_ok), onOk);
    }

    public static void showAlert(Context context, String title, String message, String okText, Runnable onOk) {
        build(context, title, message, okText, onOk).show();
    }

    public static void showAlert(Context context, String title, String message, String okText, String cancelText, Runnable onOk) {
        showAlert(context, title, message, okText, cancelText, onOk, null);
    }

    public static void showAlert(Context context, String title, String message, String okText, String cancelText,
                                 Runnable onOk, Runnable onCancel) {
        build(context, title, message, okText, onOk).setNegativeButton(cancelText, run(onCancel)).show();
    }

    /**
     * Can't be dismissed without an answer, so one of the two actions always runs.
     */
    public static void askConfirm(Context context, String title, String message, String confirmText, String cancelText,
                                  Runnable onConfirm, Runnable onCancel) {
        build(context, title, message, confirmText, onConfirm)
                .setNegativeButton(cancelText, run(onCancel))
                .setCancelable(false)
                .show();
    }

    /**
     * Can't be dismissed without the button, so onOk always runs.
     */
    public static void showError(Context context, String title, String message, String okText, Runnable onOk) {
        build(context, title, message, okText, onOk)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setCancelable(false)
                .show();
    }

    /**
     * Lists the map's labels in its iteration order; picking one closes the dialog and hands its
     * key to onSelect. The item whose key equals selected is checked (none for null).
     */
    @SuppressWarnings("unchecked")
    public static <T> void showSelect(Context context, String title, Map<? super T, String> items, T selected,
                                      final OnSelect<T> onSelect) {
        final List<Object> keys = new ArrayList<>(items.keySet());
        String[] labels = new String[keys.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = items.get(keys.get(i));
        }
        showSelect(context, title, labels, keys.indexOf(selected), (dialog, which) -> {
            dialog.dismiss();
            onSelect.onSelect((T) keys.get(which));
        });
    }

    public static void showSelect(Context context, String title, String[] labels, int selected,
                                  DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setSingleChoiceItems(labels, selected, listener)
                .show();
    }

    /**
     * Offers to correct the OBD2 odometer, which the ELD counts from speed: the driver enters the
     * dashboard's odometer and the difference to the ELD's last one is kept as the offset.
     * Invalid input keeps the dialog open.
     */
    public static void showOdometerSuggestionDialog(final Activity activity, boolean cancelable) {
        RulesHolder.getInstance().setOBD2OdometerSuggestionShown(true);
        final View view = activity.getLayoutInflater().inflate(R.layout.dialog_odometer, null);
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(view)
                .setPositiveButton(R.string.btn_ok, null)
                .setNegativeButton(R.string.btn_cancel, null)
                .setCancelable(cancelable)
                .show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String text = ((EditText) view.findViewById(R.id.odometer_prompt_text)).getText().toString().trim();
            if (!text.matches("[0-9]{1,7}") || Integer.parseInt(text) == 0) {
                Toast.makeText(activity, R.string.fragment_inspection_dialog_error_invalid_odometer_message, Toast.LENGTH_SHORT).show();
                return;
            }
            new PreferencesHelper(activity).setOBD2OdometerOffset(
                    Integer.parseInt(text) - EldService.getLastData(activity).getOdometer());
            RulesHolder.getInstance().setOBD2OffsetUpdated(true);
            dialog.dismiss();
        });
    }

    private static AlertDialog.Builder build(Context context, String title, String message, String okText, Runnable onOk) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(okText, run(onOk));
    }

    private static DialogInterface.OnClickListener run(final Runnable action) {
        return (dialog, which) -> {
            if (action != null) action.run();
        };
    }
}
