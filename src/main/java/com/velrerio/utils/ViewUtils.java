/*
 * Static helpers for Android views: showing and hiding the soft keyboard through
 * InputMethodManager, converting between booleans and visibility constants, posting adapter
 * refreshes to the main thread through the handler from Core, resetting password field fonts, and
 * building and showing alert dialogs. buildAlertDialogOKCancel passes its arguments to
 * buildAlertDialog with fixed OK and Cancel labels.
 */
package com.velrerio.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;

import com.velrerio.app.liveshare.R;
import com.velrerio.core.shared.Core;

public class ViewUtils {
    /**
     * The keyboard is hidden for whatever window v is attached to, so any view in that window will
     * do.
     */
    public static void hideSoftKeyboard(final Context context, final View v) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    public static void showSoftKeyboard(final Context context, final EditText e) {
        // Focus is requested and the text selected before the keyboard is asked for, because
        // showSoftInput acts on the focused view; selecting everything lets the first keystroke
        // replace the existing text.
        e.requestFocus();
        e.selectAll();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(e, 0);
    }

    /**
     * Only VISIBLE gives true, so INVISIBLE and GONE both give false, and
     * boolToVis(visToBool(View.INVISIBLE)) yields GONE rather than INVISIBLE.
     */
    public static boolean visToBool(int vis) {
        return vis == View.VISIBLE ? true : false;
    }

    public static int boolToVis(boolean visible) {
        return visible ? View.VISIBLE : View.GONE;
    }

    /**
     * The refresh is posted instead of run directly, so it runs on the main thread even when
     * called from another thread. A null adapter is ignored.
     */
    public static void safeNotifyDataSetChanged(BaseAdapter adapter) {
        if (adapter != null) {
            Core.getMainThreadHandler().post(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();

                }
            });
        }
    }

    /**
     * Giving the field Typeface.DEFAULT replaces whatever font it had. A null field is ignored.
     */
    public static void fixPasswordBoxFont(EditText e) {
        if (e != null) {
            e.setTypeface(Typeface.DEFAULT);
        }
    }
    
    public static void fixPasswordBoxFont(Activity activity, int editTextResId) {
        // If findViewById finds no view with this id, e is null and the overload below changes
        // nothing. The id must name an EditText, or the cast fails.
        EditText e = (EditText)activity.findViewById(editTextResId);
        fixPasswordBoxFont(e);
    }

    /**
     * The dialog can be cancelled, and its OK button only dismisses it. A title of 0 shows none.
     */
    public static void buildAlertDialogOK(Context context, int titleResID_or_0, CharSequence name) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (titleResID_or_0 != 0) {
            builder.setTitle(titleResID_or_0);
        }
        builder.setMessage(name).setCancelable(true).setPositiveButton(
                R.string.alertdialog_button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public static void buildAlertDialogOKCancel(Context context,
                                                int title,
                                                int message,
                                                DialogInterface.OnClickListener ok,
                                                DialogInterface.OnClickListener cancel) {
        buildAlertDialog(context,
                         title,
                         message, 
                         R.string.alertdialog_button_ok, ok,
                         R.string.alertdialog_button_cancel, cancel);
    }

    /**
     * Unlike buildAlertDialogOK, this dialog cannot be cancelled, so it closes only through one of
     * its two buttons. The title and message are resource ids, and both button labels are looked
     * up with getString.
     */
    public static void buildAlertDialog(Context context,
                                        int title,
                                        int message,
                                        int positiveButtonId,
                                        DialogInterface.OnClickListener ok,
                                        int negativeButtonId,
                                        DialogInterface.OnClickListener cancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title).setMessage(message).setCancelable(false).setPositiveButton(
                context.getString(positiveButtonId), ok).setNegativeButton(context.getString(negativeButtonId),
                                                                              cancel);
        AlertDialog alert = builder.create();
        alert.show();
    }
}
