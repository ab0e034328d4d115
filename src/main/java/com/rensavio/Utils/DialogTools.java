/*
 * Shows alert dialogs on an AppCompatActivity: error dialogs titled "Error" and message dialogs
 * with a caller-supplied title, each with one or two buttons and a caller-chosen cancelable flag.
 * Every public method builds its dialog with the same style and gets a styled title view from
 * getView. It then ties the dialog to the activity lifecycle through setLifecycleObserver and
 * shows it only while the activity is not finishing. The observer dismisses a dialog that is still
 * visible when the activity is destroyed, and it is removed again once that dialog is dismissed.
 */
package com.rensavio.Utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.GenericLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.rensavio.R;

public class DialogTools {

    /**
     * A null title returns null, so the builder gets no custom title view. The title is wrapped in
     * an HTML font tag, and the text color is also set from a color resource before the text
     * appearance is applied.
     */
    private static View getView(Context context, String title) {
        if (title == null) return null;

        TextView textView = new TextView(context);
        textView.setText(Html.fromHtml("<font color='#FF3434'>" + title + "</font>"));
        textView.setPadding(40, 30, 20, 30);
        textView.setTextSize(20F);
        textView.setTextColor(ContextCompat.getColor(context, R.color.colorRed));
        textView.setTextAppearance(context, R.style.TextAppearance_Poppins_Light);
        return textView;
    }

    /**
     * Has a single OK button that only dismisses. With canCancel false, back presses and outside
     * touches do not close it, so that button is the way out.
     */
    public static void showError(AppCompatActivity activity, String message, boolean canCancel) {
        AlertDialog alertDialog =
                new AlertDialog.Builder(activity, R.style.VPNApplicationProgressDialog)
                        .setCancelable(canCancel)
                        .setCustomTitle(getView(activity, "Error"))
                        .setMessage(message)
                        .setPositiveButton("OK", (d, i) -> {
                            d.dismiss();
                        })
                        .create();
        // The observer is added before show, so a destroy that arrives while the dialog is up
        // dismisses it.
        setLifecycleObserver(alertDialog, activity);
        if (!activity.isFinishing())
            alertDialog.show();


    }

    /**
     * Has two buttons with caller labels and listeners. AlertDialog closes itself after either
     * button is clicked, so the listeners do not need to dismiss it.
     */
    public static void showError(AppCompatActivity activity, String message, String okLabel, DialogInterface.OnClickListener ok, String cancelLabel, DialogInterface.OnClickListener cancel, boolean canCancel) {
        AlertDialog alertDialog =
                new AlertDialog.Builder(activity, R.style.VPNApplicationProgressDialog)
                        .setCancelable(canCancel)
                        .setCustomTitle(getView(activity, "Error"))
                        .setMessage(message)
                        .setPositiveButton(okLabel, ok)
                        .setNegativeButton(cancelLabel, cancel)
                        .create();
        setLifecycleObserver(alertDialog, activity);
        if (!activity.isFinishing())
            alertDialog.show();
    }

    /**
     * A one-button variant where the caller supplies both the label and the click handler.
     */
    public static void showError(AppCompatActivity activity, String message, String label, DialogInterface.OnClickListener ok, boolean canCancel) {
        AlertDialog alertDialog =
                new AlertDialog.Builder(activity, R.style.VPNApplicationProgressDialog)
                        .setCancelable(canCancel)
                        .setCustomTitle(getView(activity, "Error"))
                        .setMessage(message)
                        .setPositiveButton(label, ok)
                        .create();

        setLifecycleObserver(alertDialog, activity);
        if (!activity.isFinishing())
            alertDialog.show();
    }

    /**
     * Like the error variants but with a caller title. A null title gives a dialog without the
     * custom title view.
     */
    public static void showMessage(AppCompatActivity activity, String message, String title, String label, DialogInterface.OnClickListener ok, boolean canCancel) {
        AlertDialog alertDialog =
                new AlertDialog.Builder(activity, R.style.VPNApplicationProgressDialog)
                        .setCancelable(canCancel)
                        .setCustomTitle(getView(activity, title))
                        .setMessage(message)
                        .setPositiveButton(label, ok)
                        .create();
        setLifecycleObserver(alertDialog, activity);
        if (!activity.isFinishing())
            alertDialog.show();
    }

    /**
     * A two-button message dialog; the button order and closing behaviour match the two-button
     * error variant.
     */
    public static void showMessage(AppCompatActivity activity, String message, String title, String okLabel, DialogInterface.OnClickListener ok, String cancelLabel, DialogInterface.OnClickListener cancel, boolean canCancel) {
        AlertDialog alertDialog =
                new AlertDialog.Builder(activity, R.style.VPNApplicationProgressDialog)
                        .setCancelable(canCancel)
                        .setCustomTitle(getView(activity, title))
                        .setMessage(message)
                        .setPositiveButton(okLabel, ok)
                        .setNegativeButton(cancelLabel, cancel)
                        .create();
        setLifecycleObserver(alertDialog, activity);
        if (!activity.isFinishing())
            alertDialog.show();
    }

    /**
     * The observer reacts only to ON_DESTROY and only dismisses a dialog that is still showing.
     * The dismiss listener removes the observer, so the activity's lifecycle stops holding a
     * dialog once it is gone; a dismiss triggered from ON_DESTROY also runs this listener.
     * setOnDismissListener replaces any dismiss listener set earlier on the same dialog.
     */
    private static void setLifecycleObserver(@NonNull Dialog dialog, @NonNull LifecycleOwner lifecycleOwner) {
        LifecycleObserver observer = (GenericLifecycleObserver) (source, event) -> {
            if (event == Lifecycle.Event.ON_DESTROY && dialog.isShowing()) {
                dialog.dismiss();
            }
        };
        lifecycleOwner.getLifecycle().addObserver(observer);
        dialog.setOnDismissListener(d -> lifecycleOwner.getLifecycle().removeObserver(observer));
    }

}
