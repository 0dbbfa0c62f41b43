/*
 * A LinearLayout that can start other Activities, run a delayed callback and check form fields.
 * validate walks the given views in order and stops at the first problem: it shows a message
 * through Home, moves the user to that field and returns false. The message comes from a "hint:"
 * entry in the field's tag when there is one, and from a default text otherwise.
 */
package com.belmetor.carteradigital.libs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.belmetor.carteradigital.Home;

public class InteractiveZone extends LinearLayout{
    private static final String STRING_TEXT_VALIDATE = "Complete todos los campos";
    private static final String STRING_EMAIL_VALIDATE = "Introdusca una direción de correo válida";
    private static final String STRING_CELLPHONE_VALIDATE = "Introdusca un número de telefono válido";

    private Context context;

    public InteractiveZone(Context context) {
        super(context);
        this.context = context;
        setTag(0);
    }

    public void redirect(Class activity) {
        Intent intent = new Intent(context, activity);
        context.startActivity(intent);
    }

    /**
     * When finish is true, the context must be an Activity, which is closed after the new one
     * starts.
     */
    public void redirect(Class activity, Boolean finish) {
        Intent intent = new Intent(context, activity);
        context.startActivity(intent);
        if(finish) ((Activity)context).finish();
    }

    public interface OnCustomEventListener {
        void onEvent(LinearLayout ll);
    }

    /**
     * The no-argument Handler binds to the Looper of the calling thread, so call this from a
     * thread that has one; the listener always receives null.
     */
    public static void setTimeout(int ms, OnCustomEventListener onCustomEvent) {
        new Handler().postDelayed(getRunnable(onCustomEvent), ms);
    }

    private static Runnable getRunnable(OnCustomEventListener onCustomEvent) {
        return new Runnable() {
            @Override
            public void run() {
                onCustomEvent.onEvent(null);
            }
        };
    }


    // Validate
    public boolean validate (Object[] views) {
        // EditText is tested before TextView because EditText extends TextView; in the other order
        // every EditText would get only the plain empty-text check and skip the email and phone
        // rules.
        for (Object view : views) {
            if (view instanceof EditText) {
                EditText editText = (EditText) view;
                if (editText.getText().toString().equals("")) {
                    Home.getInstance.showMessege(getHint(editText.getTag(), STRING_TEXT_VALIDATE));
                    editText.requestFocus();
                    return false;
                } else if (editText.getInputType() == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS || editText.getInputType() == InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS || editText.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)) {
                    if (editText.getText().toString().equals("")) {
                        Home.getInstance.showMessege(getHint(editText.getTag(), STRING_EMAIL_VALIDATE));
                        editText.requestFocus();
                        return false;
                    } else if (editText.getText().toString().split("@").length == 1 || editText.getText().toString().split("\\.").length == 1) {
                        Home.getInstance.showMessege("Formato de correo electrónico no válido");
                        editText.requestFocus();
                        return false;
                    }
                } else if (editText.getInputType() == InputType.TYPE_CLASS_PHONE) {
                    if (editText.getText().toString().equals("")) {
                        Home.getInstance.showMessege(getHint(editText.getTag(), STRING_CELLPHONE_VALIDATE));
                        editText.requestFocus();
                        return false;
                    } else if (editText.getText().toString().length() < 8) {
                        Home.getInstance.showMessege("Número de telefono no válido");
                        editText.requestFocus();
                        return false;
                    }
                }
            } else if (view instanceof Spinner) {
                Spinner spinner = (Spinner) view;
                // Position 0 counts as no choice; performClick opens the spinner so the user can
                // pick an item.
                if (spinner.getSelectedItemPosition() == 0) {
                    Home.getInstance.showMessege(getHint(spinner.getTag(), STRING_TEXT_VALIDATE));
                    spinner.performClick();
                    return false;
                }
            } else if (view instanceof TextView) {
                TextView textView = (TextView) view;
                if (textView.getText().toString().equals("")){
                    Home.getInstance.showMessege(getHint(textView.getTag(), STRING_TEXT_VALIDATE));
                    textView.callOnClick();
                    return false;
                }
            } else if (view instanceof AddFiles) {
                AddFiles addFiles = (AddFiles) view;
                // An empty file list fails, and the AddFiles view's click handler is triggered.
                if (addFiles.getFiles().size() == 0){
                    Home.getInstance.showMessege(getHint(addFiles.getTag(), STRING_TEXT_VALIDATE));
                    addFiles.callOnClick();
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Reads a tag of comma-separated key:value pairs, so "hint:Nombre,max:5" gives "Nombre". A
     * "hint" entry with no colon throws on val[1] and falls back to the default. Text after a
     * second colon is dropped, so "hint:a:b" gives "a". A null tag, or one with no hint entry,
     * also gives the default.
     */
    private String getHint (Object object, String string) {
        if (object != null) {
            String[] tags = object.toString().split(",");
            for (String value : tags) {
                String val[] = value.split(":");
                if (val[0].equals("hint")) {
                    try {
                        return val[1];
                    } catch (Exception e) {
                        return string;
                    }
                }
            }
        }
        return string;
    }
}
