/*
 * Named folder whose document list is created on its first read or add. getFolderDoc therefore
 * never returns null, and it returns the folder's own list, so changes to that list are changes to
 * the folder.
 */
package com.belmetor.carteradigital.libs.file;

import com.belmetor.carteradigital.libs.DB;

import java.util.ArrayList;
import java.util.List;

public class PhoneDocFolder extends DB.HP {
    private List<PhoneDoc> foldeDoc;
    private String name;

    public String getName() {
        return this.name;
    }

    public void setName(String name2) {
        this.name = name2;
    }

    public List<PhoneDoc> getFolderDoc() {
        if (this.foldeDoc == null) {
            this.foldeDoc = new ArrayList();
        }
        return this.foldeDoc;
    }

    public void addDoc(PhoneDoc doc) {
        if (this.foldeDoc == null) {
            this.foldeDoc = new ArrayList();
        }
        this.foldeDoc.add(doc);
    }
}
