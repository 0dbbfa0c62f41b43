/*
 * Attaches an editor-action listener to one Encuesta.info that moves focus to the next entry after
 * it in the shared list that is both editable and focusable. The constructor does all the work,
 * and the list is read again on each action, so later changes to it are seen.
 */
package com.belmetor.carteradigital.libs.encuestaClasses;

import android.view.KeyEvent;
import android.widget.TextView;

import com.belmetor.carteradigital.libs.Encuesta;

import java.util.Iterator;
import java.util.List;

public class BtnNext {
    private Encuesta.info currentInfo;
    private List<Encuesta.info> infos;
    private boolean nextFocusable;

    public BtnNext(Encuesta.info info, List<Encuesta.info> list) {
        this.currentInfo = info;
        this.infos = list;
        info.setEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any action other than 5 returns false, which leaves the action unhandled here.
                if (actionId != 5) {
                    return false;
                }
                BtnNext.this.nextFocusable = false;
                Iterator it = BtnNext.this.infos.iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    Encuesta.info inf = (Encuesta.info) it.next();
                    // The focus test runs before the equality test, so the current entry is never
                    // chosen itself. If no later entry qualifies, nothing gets focus, but the
                    // action is still consumed.
                    if (BtnNext.this.nextFocusable && inf.isEditable() && inf.isFocusable()) {
                        inf.focus();
                        break;
                    } else if (inf.equals(BtnNext.this.currentInfo)) {
                        BtnNext.this.nextFocusable = true;
                    }
                }
                return true;
            }
        });
    }
}
