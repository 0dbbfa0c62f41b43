/*
 * Static helpers for the app's screens: casing text for labels and names, hiding the soft
 * keyboard, coloring a substring, wiring the keyboard's done key to a button, and posting a
 * notification that reopens Home. The methods share no state. The only shared values are the two
 * constants, which serve as the notification channel's name and description; the first is also the
 * notification title.
 */
package com.belmetor.carteradigital.libs.tool;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import com.belmetor.carteradigital.Home;
import com.belmetor.carteradigital.R;

public class General {

    /**
     * Lowercases the whole text, then uppercases only the first character, e.g. "hOLA MUNDO"
     * becomes "Hola mundo"; an empty string comes back empty.
     */
    public static String standardText(String text) {
        char caracteres[] = text.toLowerCase().toCharArray();
        if (caracteres.length>0)
            caracteres[0] = Character.toUpperCase(caracteres[0]);
        return new String(caracteres);
    }

    /**
     * Title-cases a name. The first character and each character after a space are uppercased,
     * except a single letter that is followed by another space. For example, "juan y pedro"
     * becomes "Juan y Pedro", while a final "o" after a space still becomes "O".
     */
    public static String standardTextName(String text) {
        char caracteres[] = text.toLowerCase().toCharArray();
        for (int i=0;i<caracteres.length;i++) {
            if (i==0) {
                caracteres[0] = Character.toUpperCase(caracteres[0]);
            } else {
                if (String.valueOf(caracteres[i]).equals(" ")) {
                    if ((i+1)<caracteres.length) {
                        if ((i+2)<caracteres.length) {
                            if (!String.valueOf(caracteres[i+2]).equals(" ")) {
                                caracteres[i+1] = Character.toUpperCase(caracteres[i+1]);
                            }
                        } else {
                            caracteres[i+1] = Character.toUpperCase(caracteres[i+1]);
                        }
                    }
                }
            }
        }
        return new String(caracteres);
    }

    /**
     * Does nothing when there is no activity or no focused view, since the window token comes from
     * the focused view.
     */
    public static void hideKeyboard(Activity activity) {
        if (activity == null)return;
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static SpannableString getColorText(int color,String text,String rest) {
        SpannableString spannableText = new SpannableString(text);
        // Lowercasing both strings makes the match case-insensitive, and split treats rest as a
        // regular expression. The -1 limit keeps a trailing empty piece, so a match at the very
        // end still yields two pieces. For "Hola Mundo" and "mundo" the pieces are "hola " and "",
        // so characters 5 to 10 are colored; only the first match is colored.
        String[] words = text.toLowerCase().split(rest.toLowerCase(), -1);
        if (words.length>1) {
            int start = words[0].length();
            int end = start + rest.length();
            spannableText.setSpan(new ForegroundColorSpan(color), start, end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannableText;
    }

    public static void setImeActionDone(TextView textView,View btnOk) {
        textView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME_NULL covers the Enter key. Returning false still lets the view run its
                // default handling after the click.
                if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_DONE){
                    btnOk.performClick();
                }
                return false;
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.O)
    private static void createNotificationChannel(String CHANNEL_ID, NotificationManager notificationManager) {
        // Create the NotificationChannel, but only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(descripcion);
            notificationManager.createNotificationChannel(channel);
        }
    }
    private final static String title = "Cartera Digital";
    private final static String descripcion = "description";
    public static void createNotification(Context context, String msg) {
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            String CHANNEL_ID = "1";
            // The channel must exist before notify on API 26+, so it is created first on every
            // call.
            createNotificationChannel(CHANNEL_ID, notificationManager);
            Intent notificationIntent = new Intent(context, Home.class);
            // Tapping the notification brings an existing Home to the top instead of stacking a
            // new one.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setAutoCancel(true)
                    .setSmallIcon(R.drawable.logo_not)
                    .setContentTitle(title)
                    .setContentText(msg)
                    .setContentIntent(pendingIntent)
                    .setOngoing(true)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT);
            // The fixed id 1 makes each call replace the previous notification rather than add
            // another; any failure is only printed.
            notificationManager.notify(1, builder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
