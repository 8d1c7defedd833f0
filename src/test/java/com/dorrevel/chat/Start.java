/*
 * The starter: Robolectric stands in for Android as the host that builds MainActivity. It starts the
 * activity as a launcher would and prints what the app shows: the page its WebView loaded, or the
 * error panel's text. Run it with: mvn -q test -Dtest=Start
 */
package com.dorrevel.chat;

import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        android.view.View shown = root.getChildAt(root.getChildCount() - 1);
        System.out.println(shown instanceof WebView
                ? "The app shows " + shadowOf((WebView) shown).getLastLoadedUrl()
                : "The app shows the error panel: " + ((TextView) ((ViewGroup) shown).getChildAt(0)).getText());
    }
}
