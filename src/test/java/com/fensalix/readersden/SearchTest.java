/*
 * Each test starts MainActivity against the Python server, keeps the search page and its result
 * list, and searches by typing, by the keyboard's search action, or by a voice or barcode result
 * fed back through Robolectric. The details tests search for a phrase that has one hit, open it
 * through Read more, and check the screen, its fallbacks and its share mail.
 */
package com.fensalix.readersden;

import static com.fensalix.readersden.ApiStub.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** Jobs 5 to 9: typed, voice and barcode search, a result's details screen and its share action. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    private MainActivity main;
    private View page;
    private ListView list;

    private void open() throws Exception {
        main = up();
        page = page(main, SearchBookFragment.class);
        // Both lookups depend on page being set on the line above.
        list = list(main, SearchBookFragment.class);
    }

    private void search(String words) {
        ((EditText) page.findViewById(R.id.book_search_string)).setText(words);
        // Tapping the button takes the same path a user takes.
        page.findViewById(R.id.bSearch).performClick();
    }

    private void awaitToast(String text) throws InterruptedException {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Taps the button and answers the app that it starts, as that app would. */
    private IntentForResult answer(int button, int resultCode, Intent result) {
        page.findViewById(button).performClick();
        IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(asked.intent, resultCode, result);
        return asked;
    }

    private Intent scan(String content, String format) {
        // The extras as a ZXing scanner returns them: the scanned content and its barcode format.
        return new Intent().putExtra("SCAN_RESULT", content).putExtra("SCAN_RESULT_FORMAT", format);
    }

    @Test
    public void typedSearchPutsEachFirstHitOnTop() throws Exception {
        open();
        search("salt ORCHARD");
        await(() -> list.getAdapter().getCount() == 1);
        View card = card(list, 0);
        assertEquals("The Salt Orchard", text(card, R.id.book_title));
        assertEquals("by Mara Lindqvist", text(card, R.id.book_author));
        assertEquals("Published on 2019-04-02", text(card, R.id.book_publish_date));
        await(() -> pixel(card, R.id.book_thumbnail) == COVER);

        EditText field = (EditText) page.findViewById(R.id.book_search_string);
        // An accented query, sent through the keyboard's search action instead of the button.
        field.setText("in\u00e9s");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        await(() -> list.getAdapter().getCount() == 2);
        assertEquals("Tide Keeper", text(card(list, 0), R.id.book_title));
        assertEquals("by Jonah Pell, In\u00e9s Ortega", text(card(list, 0), R.id.book_author));
        // The assertions expect "Published in" with a bare year and "Published on" with a full
        // date.
        assertEquals("Published in 2021", text(card(list, 0), R.id.book_publish_date));
        assertEquals("The Salt Orchard", text(card(list, 1), R.id.book_title));
        // Three hits: position 0's cover fails, and position 2's cover must have loaded by the
        // time that failure arrives.
        search("lantern");
        await(() -> list.getAdapter().getCount() == 3);
        assertRecycledCardKeepsItsCover(list, 0, 2);
    }

    @Test
    public void searchWithoutResultShowsWhy() throws Exception {
        open();
        // A query of only spaces is rejected at once with a toast, so no await is needed.
        search("   ");
        assertEquals("Enter valid data!", ShadowToast.getTextOfLatestToast());
        search("no such book");
        awaitToast("Not found!");
        // After down() the next search's request is refused.
        down();
        search("salt");
        awaitToast("No internet connection!");
        // A failed search leaves the list empty.
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void voiceSearchSearchesTheFirstPhrase() throws Exception {
        open();
        Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList("river atlas", "liver atlas")));
        IntentForResult asked = answer(R.id.bVoiceSearch, Activity.RESULT_OK, heard);
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.getAction());
        // The mask keeps the low 16 bits, which hold the fragment's own request code; the support
        // FragmentActivity puts the fragment's index in the high bits when a fragment starts an
        // activity for result.
        assertEquals(999, asked.requestCode & 0xffff);
        await(() -> list.getAdapter().getCount() == 1);
        assertEquals("river atlas", text(page, R.id.book_search_string));
        assertEquals("The River Atlas", text(card(list, 0), R.id.book_title));
    }

    @Test
    public void barcodeScanSearchesTheIsbn() throws Exception {
        open();
        IntentForResult asked = answer(R.id.bScan, Activity.RESULT_OK, scan("9780000000028", "EAN_13"));
        assertEquals("com.google.zxing.client.android.SCAN", asked.intent.getAction());
        // The same masking applies; the scan's own request code is 0.
        assertEquals(0, asked.requestCode & 0xffff);
        // Asks the ZXing scanner for product barcodes only.
        assertEquals("PRODUCT_MODE",
                asked.intent.getStringExtra("com.google.zxing.client.android.SCAN.SCAN_MODE"));
        await(() -> list.getAdapter().getCount() == 1);
        // An EAN_13 result goes into the field as an isbn: query.
        assertEquals("isbn:9780000000028", text(page, R.id.book_search_string));
        assertEquals("Tide Keeper", text(card(list, 0), R.id.book_title));
    }

    @Test
    public void barcodeScanRejectsOtherFormatsAndCancels() throws Exception {
        open();
        // A QR_CODE result is refused with a toast.
        answer(R.id.bScan, Activity.RESULT_OK, scan("https://example.org", "QR_CODE"));
        assertEquals("Not a valid Scan!", ShadowToast.getTextOfLatestToast());
        // A cancelled scan gets its own toast; in neither case is the field filled, so it stays
        // empty.
        answer(R.id.bScan, Activity.RESULT_CANCELED, null);
        assertEquals("No book scan data received!", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(page, R.id.book_search_string));
    }

    /**
     * Shared setup for the details tests: the phrase must give exactly one hit, whose Read more
     * intent builds SearchBookDetails, and the method returns once the content is visible.
     */
    private SearchBookDetails details(String words) throws Exception {
        open();
        search(words);
        await(() -> list.getAdapter().getCount() == 1);
        SearchBookDetails details = Robolectric.buildActivity(SearchBookDetails.class,
                readMore(main, list, 0)).setup().get();
        await(() -> details.findViewById(R.id.svAll).getVisibility() == View.VISIBLE);
        return details;
    }

    @Test
    public void readMoreShowsTheVolume() throws Exception {
        SearchBookDetails details = details("river atlas");
        View content = details.findViewById(R.id.svAll);
        assertEquals("The River Atlas", text(content, R.id.dBookTitle));
        assertEquals("4", text(content, R.id.dBookRating));
        assertEquals("9", text(content, R.id.dBookNumberRating));
        assertEquals("Tomas Reyes", text(content, R.id.dBookAuthor));
        assertEquals("Pages - 512", text(content, R.id.dBookPages));
        assertEquals("Publish on 2008-11", text(content, R.id.dBookPublishDate));
        assertEquals("Published by Fieldstone", text(content, R.id.dBookPublisher));
        assertEquals("Travel\nMaps", text(content, R.id.dBookCat));
        assertEquals("Every river of a continent, walked and drawn.", text(content, R.id.dBookSumm));
        await(() -> pixel(content, R.id.dBookThumb) == COVER);
        assertEquals(View.GONE, details.findViewById(R.id.pbLoad).getVisibility());

        previewThenUp(details, "https://books.example.com/preview/river-atlas");
    }

    @Test
    public void missingFieldsShowTheirFallbacks() throws Exception {
        SearchBookDetails details = details("quiet lantern");
        View content = details.findViewById(R.id.svAll);
        assertEquals("A Quiet Lantern", text(content, R.id.dBookTitle));
        // A volume with no rating fields shows 0 for both the rating and the number of ratings.
        assertEquals("0", text(content, R.id.dBookRating));
        assertEquals("0", text(content, R.id.dBookNumberRating));
        assertVolumeFallbacks(details);
    }

    @Test
    public void shareSendsTheResultAsMail() throws Exception {
        Intent mail = share(details("salt orchard"));
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertEquals("Reader's Den (The Salt Orchard)", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        // Unlike the best-seller mail, the body goes straight from the author to the summary, with
        // no rank or weeks line.
        assertTrue(text, text.contains("The Salt Orchard\nby Mara Lindqvist\n\nThree sisters inherit"));
    }
}
