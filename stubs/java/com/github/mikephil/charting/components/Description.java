// Stand-in for MPAndroidChart (not served here): the text at the chart's lower right corner;
// an empty text draws nothing.
package com.github.mikephil.charting.components;

public class Description {
    private String text = "";

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
