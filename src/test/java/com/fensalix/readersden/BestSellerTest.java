/*
 * Each test starts MainActivity against the Python server and waits for the best-seller list's
 * three books. It then checks the cards, the details screen built from a card's Read more intent,
 * and that screen's share action; two tests call down() to make requests fail. open fills main and
 * list, and the helpers read them.
 */
package com.fensalix.readersden;

import static com.fensalix.readersden.ApiStub.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2 to 4: the best-seller list, its details screen and its share action. */
@RunWith(RobolectricTestRunner.class)
public class BestSellerTest {

    private MainActivity main;
    private ListView list;

    /** Starts the app against the stand-in and waits for the list's three books. */
    private void open() throws Exception {
        main = up();
        list = list(main, BestSellerFragment.class);
        // The adapter fills asynchronously, so the count is polled.
        await(() -> list.getAdapter().getCount() == 3);
    }

    private BestSellerBookDetails details(Intent readMore) {
        // The details screen is built from the intent that Read more started, with the extras the
        // card put into it.
        return Robolectric.buildActivity(BestSellerBookDetails.class, readMore).setup().get();
    }

    @Test
    public void listShowsOneCardPerBookInRankOrder() throws Exception {
        open();
        View card = card(list, 0);
        assertEquals("The Salt Orchard", text(card, R.id.book_title));
        assertEquals("by Mara Lindqvist", text(card, R.id.book_author));
        assertEquals("Rank 1", text(card, R.id.book_rank));
        assertEquals("Weeks on list 12", text(card, R.id.book_weeks_on_list));
        // Covers load after the texts, so the pixel is polled instead of read at once.
        await(() -> pixel(card, R.id.book_thumbnail) == COVER);
        assertEquals("Rank 3", text(card(list, 2), R.id.book_rank));
        // Position 2's cover fails, and position 0's cover is cached because of the wait two lines
        // above.
        assertRecycledCardKeepsItsCover(list, 2, 0);
    }

    @Test
    public void serverDownShowsNoConnection() throws Exception {
        // down() runs before the activity exists, so the activity's first request already fails.
        down();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> "No internet connection!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, list(main, BestSellerFragment.class).getAdapter().getCount());
        // After the failure the progress bar is hidden rather than left showing.
        assertEquals(View.GONE, page(main, BestSellerFragment.class).findViewById(R.id.pbBestSeller).getVisibility());
    }

    @Test
    public void readMoreShowsTheBookFromBothRequests() throws Exception {
        open();
        BestSellerBookDetails details = details(readMore(main, list, 0));
        View content = details.findViewById(R.id.svAll);
        // The scroll view stays hidden until the details are shown, so the assertions below wait
        // for it.
        await(() -> content.getVisibility() == View.VISIBLE);

        assertEquals("The Salt Orchard", text(content, R.id.dBookTitle));
        assertEquals("by Mara Lindqvist", text(content, R.id.dBookAuthor));
        assertEquals("1", text(content, R.id.dBookRank));
        assertEquals("12", text(content, R.id.dBookWeeksOnChart));
        assertEquals("Pages - 336", text(content, R.id.dBookPages));
        assertEquals("Publish on 2019-04-02", text(content, R.id.dBookPublishDate));
        assertEquals("Published by Harbor House", text(content, R.id.dBookPublisher));
        // Categories are shown one per line.
        assertEquals("Fiction\nFamily Life", text(content, R.id.dBookCat));
        assertEquals("Three sisters inherit an orchard by the sea and the secrets buried under it.",
                text(content, R.id.dBookSumm));
        await(() -> pixel(content, R.id.dBookThumb) == COVER);
        assertEquals(View.GONE, details.findViewById(R.id.pbLoad).getVisibility());

        previewThenUp(details, "https://books.example.com/preview/salt-orchard");
    }

    @Test
    public void missingFieldsShowTheirPlaceholders() throws Exception {
        open();
        View card = card(list, 2);
        // Waits for the card's fallback image before opening the details screen for the same book.
        await(() -> pixel(card, R.id.book_thumbnail) == NOIMAGE);

        BestSellerBookDetails details = details(readMore(main, list, 2));
        View content = details.findViewById(R.id.svAll);
        await(() -> content.getVisibility() == View.VISIBLE);
        assertEquals("Book not found", text(content, R.id.dBookDescription));
        assertVolumeFallbacks(details);
    }

    @Test
    public void detailsWithoutVolumeStillShowTheExtras() throws Exception {
        open();
        Intent readMore = readMore(main, list, 0);
        // new Intent(readMore) copies the intent, so replacing isbn with "0" leaves readMore
        // unchanged for the second check.
        assertShowsExtras(details(new Intent(readMore).putExtra("isbn", "0")));
        // The second run keeps the real isbn, but no server is listening, so the volume request
        // fails instead.
        down();
        assertShowsExtras(details(readMore));
    }

    /**
     * Passes when the screen becomes visible with its progress bar hidden and the title still
     * shown, whatever happened to the volume request.
     */
    private void assertShowsExtras(BestSellerBookDetails details) throws InterruptedException {
        View content = details.findViewById(R.id.svAll);
        await(() -> content.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, details.findViewById(R.id.pbLoad).getVisibility());
        assertEquals("The Salt Orchard", text(content, R.id.dBookTitle));
    }

    @Test
    public void shareSendsTheBookAsMail() throws Exception {
        open();
        Intent mail = share(details(readMore(main, list, 0)));
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertEquals("Reader's Den (The Salt Orchard)", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        // contains rather than equals, so nothing after the start of the summary is checked.
        assertTrue(text, text.contains("The Salt Orchard\nby Mara Lindqvist\nNew York Times Best Seller #1\n"
                + "Weeks on List : 12\n\nThree sisters inherit"));
    }
}
