/*
 * Reformats an EditText's text after every edit. In mask mode (tipo 0, which the mask-string
 * constructors leave in place) each typed char is checked against a mask where '#' takes a digit,
 * '&' a letter, '?' an ASCII letter or digit, and any other mask char is inserted as a literal;
 * then the result is upper-cased, lower-cased or passed to a General helper. In mode 1 only
 * letters and spaces are kept and General.standardTextName is applied. To write the new text
 * without re-entering itself, the watcher removes itself, sets the text and registers a fresh
 * instance that carries `last`, the text it must ignore. It also switches the keyboard between
 * numeric and text to match the next open mask position.
 */
package com.belmetor.carteradigital.libs;

import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.EditText;

import com.belmetor.carteradigital.Home;
import com.belmetor.carteradigital.libs.tool.General;

public class MaskFormat implements TextWatcher
{
    private String mask;
    private char[] maskChars;
    private String maskOriginal;
    private EditText maskedField;
    /**
     * Position in maskChars while one edit is processed; it can run ahead of the input index when
     * literals are inserted.
     */
    private int index;
    private char[] currentChars;
    private int tipo;
    /**
     * Text for which afterTextChanged does nothing; set by setLast.
     */
    private String last;
    /**
     * Read by callers through getMinLength; this class never checks it.
     */
    private int minLength;
    // 0 default 1 uppercase 2 lowercase 3 standardText 4 standardTextName
    private int caseMode;



    /**
     * Leaves mask unset, so it suits mode 1, which never reads the mask.
     */
    public MaskFormat(int tipo, EditText editText){
        this.tipo=tipo;
        this.maskedField=editText;
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
    }
    private MaskFormat(int tipo, EditText editText, String last){
        this.tipo=tipo;
        this.maskedField=editText;
        this.last=last;
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
    }

    public MaskFormat(String maskOriginal, EditText editText){
        this.maskOriginal=maskOriginal;
        // split takes a regex, so the pipe is escaped to match literally.
        String[] options=maskOriginal.split("\\|");

        if (options.length>1){
            // For the named case modes the minimum is the mask's own length.
            minLength=options[1].length();
            switch (options[0]) {
                case "toUpperCase":
                    caseMode=1;
                    break;
                case "toLowerCase":
                    caseMode=2;
                    break;
                case "standardText":
                    caseMode=3;
                    break;
                case "standardTextName":
                    caseMode=4;
                    break;
                case "MinMax":
                    caseMode=0;
                    try{
                        // "MinMax|##########|7" gives a ten-digit mask with minimum 7; a missing
                        // or non-numeric third part throws and sets 0.
                        minLength=Integer.valueOf(options[2]);
                    }catch (Exception e) {
                        minLength=0;
                    }
                    break;
                // Unknown mode words still use options[1] as the mask but leave case unchanged.
                default:
                    caseMode=0;
                    break;
            }
            mask=options[1];
        }else{
            // No pipe: the whole string is the mask and its length the minimum.
            mask=maskOriginal;
            minLength=maskOriginal.length();
        }

        this.maskedField=editText;
        maskChars=mask.toCharArray();
        // Treats the current text length as the mask position to pick the first keyboard.
        setTypeKeyboard(editText.getText().length());
    }
    /**
     * Same parsing as the public mask constructor plus the carried `last`; only afterTextChanged
     * calls it, when the watcher re-registers.
     */
    private MaskFormat(String maskOriginal, EditText editText, String last){
        this.last=last;
        this.maskOriginal=maskOriginal;
        String[] options=maskOriginal.split("\\|");

        if (options.length>1){
            minLength=options[1].length();
            switch (options[0]) {
                case "toUpperCase":
                    caseMode=1;
                    break;
                case "toLowerCase":
                    caseMode=2;
                    break;
                case "standardText":
                    caseMode=3;
                    break;
                case "standardTextName":
                    caseMode=4;
                    break;
                case "MinMax":
                    caseMode=0;
                    try{
                        minLength=Integer.valueOf(options[2]);
                    }catch (Exception e) {
                        minLength=0;
                    }
                    break;
                default:
                    caseMode=0;
                    break;
            }
            mask=options[1];
        }else{
            mask=maskOriginal;
            minLength=maskOriginal.length();
        }

        this.maskedField=editText;
        maskChars=mask.toCharArray();
        setTypeKeyboard(editText.getText().length());


    }

    public int getMinLength() {
        return minLength;
    }


    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Returns before the listener is removed, so this instance stays registered.
        if(editable.toString().equals("")||editable.toString().equals(last)){
            return;
        }

        StringBuilder newText = new StringBuilder ();
        // Without this, setText, clear and append below would call afterTextChanged again; a new
        // instance replaces this one at the end.
        maskedField.removeTextChangedListener (this);
        currentChars=editable.toString().toCharArray();
        switch (tipo){
            case 0:
                // Reset so each edit re-reads the whole text against the mask from its start.
                index=0;
                for (int i = 0; i < currentChars.length; i++) {
                    checkMask(i, newText);
                    index++;
                }
                switch (caseMode){
                    case 1:
                        maskedField.setText(newText.toString().toUpperCase());
                        break;
                    case 2:
                        maskedField.setText(newText.toString().toLowerCase());
                        break;

                    case 3:
                        maskedField.setText(General.standardText(newText.toString()));
                        break;

                    case 4:
                        maskedField.setText(General.standardTextName(newText.toString()));
                        break;

                    default:
                        maskedField.setText(newText);
                        break;
                }

                // Cursor goes to the end, using the length before the case change.
                maskedField.setSelection(newText.length());
                setTypeKeyboard(index);
                setLast(newText.toString());
                maskedField.addTextChangedListener (new MaskFormat( maskOriginal, maskedField,last));
                break;
            case 1:
                editable.clear();
                for (char c:currentChars){
                    if(isName(c)){
                        newText.append(c);
                    }
                }
                char[] charArray=General.standardTextName(newText.toString()).toCharArray();
                for(char c:charArray){
                    editable.append(c);
                }
                // last comes from the filtered text before standardTextName was applied.
                setLast(newText.toString());
                maskedField.addTextChangedListener(new MaskFormat(tipo, maskedField,last));
                break;
        }
    }

    /**
     * "Juan Pe" splits into two words, so last becomes "Juan "; text without a space is kept
     * whole.
     */
    private void setLast(String newText) {
        String[] words2=newText.split(" ");
        if(words2.length>1) {
            StringBuilder builder = new StringBuilder();
            for (int h = 0; h < words2.length - 1; h++) {
                builder.append(words2[h]);
                builder.append(" ");
            }
            last = builder.toString();
        }else{
            last= newText;
        }
    }

    /**
     * Mask "##-##" with input "123": '1' and '2' fill the two '#', then at '3' the literal '-' is
     * added, '3' differs so index moves to 3 and '3' fills that '#', giving "12-3". A rejected
     * char is dropped but still uses up its mask position, and input beyond the mask is dropped.
     */
    private void checkMask(int i, StringBuilder newText){
        if (index >= mask.length ()){
            return;
        }

        if (maskChars[index] == '#'){
            if (isNumber(currentChars[i])){
                newText.append (currentChars[i]);
            }
        }
        else if (maskChars[index] == '&'){
            if (isAlphabet (currentChars[i])){
                newText.append (currentChars[i]);
            }
        }else if (maskChars[index] == '?'){
            if (isAlphabetNumeric (currentChars[i])){
                newText.append (currentChars[i]);
            }
        }
        else{
            newText.append (maskChars[index]);
            // If the user typed the literal itself, only the mask's copy is kept; otherwise the
            // same typed char is tried at the next position, which chains over runs of literals
            // like "-(" .
            if (maskChars[index] != currentChars[i]){
                index++;
                checkMask(i, newText);
            }
        }
    }

    /**
     * Mask "##/##" after "12": index 2 is '/', so it recurses to 3, finds '#' and shows the
     * numeric keyboard.
     */
    private void setTypeKeyboard(int index){
        // Past the end of the mask the keyboard is left as it is.
        if(maskChars.length<=index){
            if(Home.debug){Home.Log("setTypeKeyboard empty");}
            return;
        }
        if(maskChars[index]=='#'){
            maskedField.setInputType(InputType.TYPE_CLASS_NUMBER);
        }else if(maskChars[index] == '?'||maskChars[index] == '&'){
            maskedField.setInputType(InputType.TYPE_CLASS_TEXT);
        }else{
            setTypeKeyboard(index+1);
        }
    }

    private boolean isNumber (char chars){
        return String.valueOf(chars).matches("[0-9]");
    }
    private boolean isAlphabet (char chars){
        return String.valueOf(chars).matches("[a-z\u00f1\u00e1\u00e9\u00ed\u00f3\u00fa\u00fcA-Z\u00d1\u00c1\u00c9\u00cd\u00d3\u00da\u00dc]");
    }
    private boolean isAlphabetNumeric (char chars){
        // Unlike isAlphabet, accepts ASCII letters only, so '?' positions reject the extra escaped
        // letters.
        return String.valueOf(chars).matches("[a-zA-Z0-9]");
    }
    private boolean isName (char chars){
        // isAlphabet's set plus the space char.
        return String.valueOf(chars).matches("[a-z\u00f1\u00e1\u00e9\u00ed\u00f3\u00fa\u00fcA-Z\u00d1\u00c1\u00c9\u00cd\u00d3\u00da\u00dc ]");
    }

}
