/*
 * Stand-in for the phone's WebView provider in one call, for runs under Robolectric, whose WebView
 * has none: WebChromeClient.FileChooserParams.parseResult, which turns the file picker's answer
 * into the files handed to the page (none when cancelled). Registered in robolectric.properties.
 */
package stubs;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebChromeClient.FileChooserParams.class)
public class StinVyberu {

    @Implementation
    protected static Uri[] parseResult(int vysledek, Intent data) {
        if (vysledek != Activity.RESULT_OK || data == null) return null;
        ClipData vice = data.getClipData();
        if (vice != null && vice.getItemCount() > 0) {
            Uri[] soubory = new Uri[vice.getItemCount()];
            for (int i = 0; i < soubory.length; i++) soubory[i] = vice.getItemAt(i).getUri();
            return soubory;
        }
        return data.getData() == null ? null : new Uri[]{data.getData()};
    }
}
