/*
 * Binds a click on a child view to a file-attachment listener. One constructor carries a photo
 * holder and photo listener, the other a document holder and document listener. Each click
 * forwards the clicked child, the outer view and the stored holder.
 */
package com.belmetor.carteradigital.libs.btn;

import android.view.View;

import com.belmetor.carteradigital.libs.file.PhoneDoc;
import com.belmetor.carteradigital.libs.file.PhonePhoto;

public class BtnAddFile {

    private PhonePhoto photo;
    private PhoneDoc doc;
    private View view;
    private BtnListener listener;
    private BtnListenerDoc docListener;

    /**
     * Photo variant: doc and docListener stay null.
     */
    public BtnAddFile(PhonePhoto photo, View view, int id, BtnListener listener){
        this.photo = photo;
        this.view= view;
        this.listener = listener;
        view.findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BtnAddFile.this.listener.onClick(view,BtnAddFile.this.view,BtnAddFile.this.photo);
            }
        });

    }
    /**
     * Document variant: photo and listener stay null. A tap therefore only ever reaches the
     * listener type given here.
     */
    public BtnAddFile(PhoneDoc doc, View view, int id, BtnListenerDoc listener){
        this.doc = doc;
        this.view= view;
        this.docListener = listener;
        view.findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BtnAddFile.this.docListener.onClick(view,BtnAddFile.this.view,BtnAddFile.this.doc);
            }
        });

    }

    public interface BtnListener{
        void onClick(View action, View view,PhonePhoto photo);
    }
    public interface BtnListenerDoc{
        void onClick(View action, View view,PhoneDoc doc);
    }
}
