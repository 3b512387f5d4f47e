/*
 * Checks that Help's PDF entry opens PDFBasicActivity showing the tutorial text, and that a read
 * error swaps the PDF container for the no-PDF text. The viewer is built from the exact intent
 * Help started, so any extras Help puts on it reach the viewer.
 */
package it.synonor.ciesign.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import it.synonor.ciesign.AppStart;
import it.synonor.ciesign.R;
import it.synonor.ciesign.help.HelpActivity;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PDFBasicActivityTest {

    @Test
    public void showsTheTutorialOrItsNoPdfText() {
        // Help's PDF entry opens the tutorial.
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        help.findViewById(R.id.pdfShow).performClick();
        Intent open = shadowOf(help).getNextStartedActivity();
        assertEquals(PDFBasicActivity.class.getName(), open.getComponent().getClassName());
        PDFBasicActivity tutorial = Robolectric.buildActivity(PDFBasicActivity.class, open).setup().get();
        // visibleTexts appends the text shown under the PDF view to the builder. The assertion
        // prints that text as its failure message.
        String shown = AppStart.visibleTexts(tutorial.findViewById(R.id.pdfView), new StringBuilder()).toString();
        assertTrue(shown, shown.contains("Guida rapida"));
        // Before any error, the fallback text stays hidden.
        assertEquals(View.GONE, tutorial.findViewById(R.id.noPdf).getVisibility());

        // What the view reports when the document cannot be read.
        tutorial.onError(new IOException("damaged"));
        // onError is called directly on the test thread, so its visibility changes are checked
        // right away without idling.
        assertEquals(View.GONE, tutorial.findViewById(R.id.pdfContainer).getVisibility());
        assertEquals(View.VISIBLE, tutorial.findViewById(R.id.noPdf).getVisibility());
    }
}
