/*
 * A Robolectric test that ClickableText underlines the whole given text of a TextView and calls
 * the click callback with that same view.
 */
package app.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import kotlin.Unit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClickableTextTest {
    @Test
    public void underlinesAndClicks() {
        TextView view = new TextView(RuntimeEnvironment.getApplication());
        List<View> clicked = new ArrayList<>();
        ClickableText.setClickableText(view, "Privacy", v -> {
            clicked.add(v);
            // The callback is a Kotlin function returning Unit, so the Java lambda must return
            // Unit.INSTANCE.
            return Unit.INSTANCE;
        });
        Spanned text = (Spanned) view.getText();
        UnderlineSpan[] spans = text.getSpans(0, text.length(), UnderlineSpan.class);
        assertEquals(1, spans.length);
        // The single underline ends at 7, the length of "Privacy".
        assertEquals(7, text.getSpanEnd(spans[0]));
        view.performClick();
        assertEquals(1, clicked.size());
        assertSame(view, clicked.get(0));
    }
}
