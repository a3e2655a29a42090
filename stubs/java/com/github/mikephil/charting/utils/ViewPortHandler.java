// Stand-in for MPAndroidChart's ViewPortHandler (part of a chart renderer, not served here): only
// named in formatter signatures.
package com.github.mikephil.charting.utils;

public class ViewPortHandler {
}
