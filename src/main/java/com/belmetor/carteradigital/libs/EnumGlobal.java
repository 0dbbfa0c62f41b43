/*
 * Maps file extensions to a drawable icon and a MIME type, with lookups that fall back to a
 * generic file icon. Constant names are the lowercase extensions, so the lookups lowercase their
 * input and resolve it with valueOf.
 */
package com.belmetor.carteradigital.libs;

import com.belmetor.carteradigital.R;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class EnumGlobal {

    public enum MimeTypeDoc {
        pdf(R.drawable.file_pdf, "application/pdf"),
        txt(R.drawable.file_txt, "text/plain"),
        csv(R.drawable.file_csv, "text/csv"),
        doc(R.drawable.file_doc, "application/msword"),
        docx(R.drawable.file_doc, "application/vnd.openxmlformats-officedocument.wordprocessingml.document"),
        xls(R.drawable.file_xls, "application/vnd.ms-excel"),
        xlsx(R.drawable.file_xls, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"),
        ;

        private int img;
        private String mimeType;

        MimeTypeDoc(int img, String mimeType) {
            this.img = img;
            this.mimeType = mimeType;
        }

        public int getIco() {
            return img;
        }

        public String getMimeType() {
            return mimeType;
        }
    }

    /**
     * EnumSet iterates in declaration order, so the list starts with pdf and ends with xlsx.
     */
    static List<MimeTypeDoc> getMineTypeDoc() {
        EnumSet<MimeTypeDoc> allSet = EnumSet.allOf(MimeTypeDoc.class);
        List<MimeTypeDoc> List = new ArrayList<>(allSet);
        return List;
    }

    /**
     * An unknown extension makes valueOf throw, and null makes toLowerCase throw; both return
     * e_file. For example, "PDF" becomes pdf and returns file_pdf.
     */
    static int getIcoMineTypeDoc (String ext) {
        try {
            return MimeTypeDoc.valueOf(ext.toLowerCase()).getIco();
        } catch (Exception e) {
            return R.drawable.e_file;
        }
    }

    /**
     * Uses the text after the last dot, so "a.tar.DOCX" gives docx and file_doc. With no dot,
     * lastIndexOf is -1, so the whole name is tried, and "README" falls back to e_file.
     */
    static int getIcoMineTypeDocByName (String name) {
        try {
            return getIcoMineTypeDoc (name.substring(name.lastIndexOf(".") + 1));
        }catch (Exception e){
            return R.drawable.e_file;
        }
    }

}
