/*
 * Shows a drawing surface in an alert dialog and, on save, renders it over white into a PNG in the
 * app's private files directory. The file URI is given to PreferencesHelper as the current
 * signature, and a package-restricted broadcast lets registered receivers react. Save is refused
 * while nothing has been drawn, and a failed write keeps the dialog open with an error toast.
 */
package com.syrabex.gorillatracks.driverscreens.setuprules.dialogs;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.app.gorillasafety.R;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Lets the driver draw a signature, saves it as a PNG file, stores its file URI as the current
 * signature and broadcasts the change to the receivers registered with registerLIstener.
 */
public class DialogSignature extends DialogFragment {

    /**
     * A custom action that is sent with setPackage and received only through non-exported
     * registrations, so only this app's receivers get it.
     */
    private static final String ACTION_SIGNATURE_CHANGED = "com.app.gorillafleetintelligence.ACTION_SIGNATURE_CHANGED";
    /**
     * A fixed name, so each save overwrites the previous signature file.
     */
    private static final String SIGNATURE_FILE = "signature.png";

    private SignatureView mSignatureView;

    /** Registers on the context given, which is where the receiver must be unregistered. */
    public static void registerLIstener(Context context, BroadcastReceiver receiver) {
        ContextCompat.registerReceiver(context, receiver, new IntentFilter(ACTION_SIGNATURE_CHANGED),
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mSignatureView = new SignatureView(requireContext());
        // One third of the screen height, for example 640 px on a display 1920 px tall.
        mSignatureView.setMinimumHeight(getResources().getDisplayMetrics().heightPixels / 3);
        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setTitle(R.string.menu_signature)
                .setView(mSignatureView)
                .setPositiveButton(R.string.save_button_title, null)
                .setNegativeButton(R.string.btn_cancel, null)
                .create();
        // The save button's own listener keeps the dialog open while nothing is drawn.
        dialog.setOnShowListener(d -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            if (mSignatureView.mPath.isEmpty()) {
                Toast.makeText(getActivity(), R.string.signature_empty_message, Toast.LENGTH_SHORT).show();
            } else if (saveSignature()) {
                // Reached only when the file was written and the broadcast sent; a failed write
                // leaves the dialog open for another try.
                dismiss();
            }
        }));
        return dialog;
    }

    private boolean saveSignature() {
        Context context = requireContext();
        File file = new File(context.getFilesDir(), SIGNATURE_FILE);
        // Sized to the view as it is laid out now. ARGB_8888 starts transparent, hence the white
        // fill before the view draws its black path.
        Bitmap bitmap = Bitmap.createBitmap(mSignatureView.getWidth(), mSignatureView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        mSignatureView.draw(canvas);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.e("SIGN", "Can't save the signature: " + e.getMessage());
            Toast.makeText(context, R.string.error, Toast.LENGTH_SHORT).show();
            return false;
        }
        // Stored as a file URI, not as a bare path.
        new PreferencesHelper(context).setCurrentSignature("file://" + file.getAbsolutePath());
        context.sendBroadcast(new Intent(ACTION_SIGNATURE_CHANGED).setPackage(context.getPackageName()));
        return true;
    }

    /**
     * Collects every stroke into one Path and redraws it whole on each invalidate.
     */
    private static class SignatureView extends View {
        private final Path mPath = new Path();
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        SignatureView(Context context) {
            super(context);
            mPaint.setColor(Color.BLACK);
            mPaint.setStyle(Paint.Style.STROKE);
            // 5 dp converted to pixels: 10 px at density 2.
            mPaint.setStrokeWidth(5 * context.getResources().getDisplayMetrics().density);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawPath(mPath, mPaint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // A down event starts a new subpath so that separate strokes are not joined; move, up
            // and any other action extend the current line.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                mPath.moveTo(event.getX(), event.getY());
            } else {
                mPath.lineTo(event.getX(), event.getY());
            }
            invalidate();
            // Returning true claims the gesture, so the view keeps receiving its move events.
            return true;
        }
    }
}
