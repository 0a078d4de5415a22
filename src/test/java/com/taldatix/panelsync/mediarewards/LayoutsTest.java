package com.taldatix.panelsync.mediarewards;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;

/**
 * Every layout inflates under the app theme (the one the manifest gives the application), and
 * every view the code looks up in it is there with the type the code casts it to
 * (layout-views.txt, one line a view, taken from the code's findViewById calls and casts).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class LayoutsTest {

    private final String layout;
    private final List<String[]> views;

    public LayoutsTest(String layout, List<String[]> views) {
        this.layout = layout;
        this.views = views;
    }

    @Parameters(name = "{0}")
    public static List<Object[]> layouts() throws Exception {
        Map<String, List<String[]>> byLayout = new LinkedHashMap<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                LayoutsTest.class.getResourceAsStream("layout-views.txt"), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (line.startsWith("#")) continue;
                String[] f = line.split(" ");
                byLayout.computeIfAbsent(f[0], k -> new ArrayList<>()).add(f);
            }
        }
        List<Object[]> out = new ArrayList<>();
        byLayout.forEach((layout, views) -> out.add(new Object[]{layout, views}));
        return out;
    }

    @Test
    public void inflatesWithEveryLookedUpView() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        int id = R.layout.class.getField(layout).getInt(null);
        View root = activity.getLayoutInflater().inflate(id, new FrameLayout(activity), false);

        for (String[] view : views) {
            View v = view[1].equals("-") ? root : root.findViewById(R.id.class.getField(view[1]).getInt(null));
            assertNotNull(layout + ": no " + view[1], v);
            String typeName = view[2];
            Object checked = v;
            for (; typeName.startsWith("^"); typeName = typeName.substring(1)) {
                checked = checked instanceof View ? ((View) checked).getParent() : ((ViewParent) checked).getParent();
            }
            assertTrue(layout + ": " + view[1] + " is " + checked.getClass().getName() + ", not " + view[2],
                    Class.forName(typeName).isInstance(checked));
        }
    }
}
