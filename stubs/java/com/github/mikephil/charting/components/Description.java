// Stand-in for MPAndroidChart's Description (part of a chart renderer, not served here): keeps its
// text.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
    private String text = "";

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
