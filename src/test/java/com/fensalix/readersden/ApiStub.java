/*
 * Helpers shared by the Robolectric tests. up starts the Python server in stubs/books_api.py once
 * per JVM and sets the readersden.api property that AppController reads on each request; down
 * points that property at a closed port. await drives the main looper until a condition holds,
 * because Volley delivers its answers there. The other helpers find pages, cards, texts and
 * pixels, and replay taps on Read more, preview, Up and share, returning the intents those taps
 * start.
 */
package com.fensalix.readersden;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.ShareActionProvider;
import android.view.Menu;
import android.view.SubMenu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

/** Runs the app against stubs/books_api.py, started once, and drives what the tests share. */
final class ApiStub {
    /**
     * Expected ARGB colours of the pixel that pixel() samples: one for a loaded cover, one for the
     * no-image fallback.
     */
    static final int COVER = 0xFF00796B, NOIMAGE = 0xFF8D6E63;
    /**
     * Set once and kept for the life of the JVM, so later tests reuse the server that is already
     * running.
     */
    private static String address;

    /** Starts the stand-in server on a free port, if it isn't running, and points the app at it. */
    static MainActivity up() throws IOException {
        if (address == null) {
            // The port argument 0 lets the server choose a free port; stderr is discarded, so only
            // stdout is read.
            Process server = new ProcessBuilder("python3", "stubs/books_api.py", "0")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
            address = line.substring(line.indexOf("http://"));
            // The hook kills the server when the test JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        }
        // Set on every call, not only the first, because an earlier down() may have pointed the
        // property elsewhere.
        System.setProperty("readersden.api", address);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Points the app at a local port where nothing listens. */
    static void down() throws IOException {
        // Binds a free loopback port and closes the socket when the try block ends, leaving an
        // address where connections are refused.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("readersden.api", "http://127.0.0.1:" + closed.getLocalPort());
        }
    }

    /**
     * Runs the main looper, its clock going on as time passes, until what Volley posts to it
     * makes done true.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        // A wall-clock deadline of 10 seconds, because the network threads run in real time.
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // idleFor moves the main looper's clock 10 ms forward and runs whatever is due,
            // including Volley's posted deliveries; the sleep gives the network threads real time
            // to finish.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    static View page(MainActivity main, Class<? extends Fragment> type) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                // The first matching fragment wins; its view is null if it has not created one
                // yet.
                return fragment.getView();
            }
        }
        throw new AssertionError(type + " not shown");
    }

    static ListView list(MainActivity main, Class<? extends Fragment> type) {
        return (ListView) page(main, type).findViewById(R.id.lvResult);
    }

    static View card(ListView list, int position) {
        // A null convertView makes the adapter inflate a fresh card on every call.
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Binds two new cards to a book whose cover fails, then recycles the first for a book whose
     * cover is cached: the late failure reaches the second card alone.
     */
    static void assertRecycledCardKeepsItsCover(ListView list, int coverless, int cached)
            throws InterruptedException {
        View recycled = card(list, coverless), other = card(list, coverless);
        // Passing recycled as convertView rebinds it, as ListView does when scrolling, while its
        // first cover request may still be pending.
        list.getAdapter().getView(cached, recycled, list);
        // Waiting for other shows that the failure has been delivered, so the check on the next
        // line sees the final state.
        await(() -> pixel(other, R.id.book_thumbnail) == NOIMAGE);
        assertEquals(COVER, pixel(recycled, R.id.book_thumbnail));
    }

    /** Taps a card's Read more and returns the intent that it starts. */
    static Intent readMore(MainActivity main, ListView list, int position) {
        card(list, position).findViewById(R.id.bReadMore).performClick();
        // Robolectric removes the intent from its queue, so each call returns the next one
        // started.
        return shadowOf(main).getNextStartedActivity();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static int pixel(View root, int id) {
        BitmapDrawable image = (BitmapDrawable) ((ImageView) root.findViewById(id)).getDrawable();
        // Returns 0 when no drawable is set; otherwise it samples pixel (1,1), and a drawable that
        // is not a BitmapDrawable fails the cast.
        return image == null ? 0 : image.getBitmap().getPixel(1, 1);
    }

    /** The texts that a details screen shows for a volume with none of its fields; no preview. */
    static void assertVolumeFallbacks(ActionBarActivity details) {
        View content = details.findViewById(R.id.svAll);
        assertEquals("Pages not found", text(content, R.id.dBookPages));
        assertEquals("Publish date not found", text(content, R.id.dBookPublishDate));
        assertEquals("Publisher not found", text(content, R.id.dBookPublisher));
        assertEquals("Categories not found", text(content, R.id.dBookCat));
        assertEquals("Summary not found", text(content, R.id.dBookSumm));
        content.findViewById(R.id.bWebLink).performClick();
        // A volume with no preview link starts nothing when the button is tapped.
        assertNull(shadowOf(details).getNextStartedActivity());
    }

    /** Taps the preview button, which opens link in a browser, then Up, which closes the screen. */
    static void previewThenUp(ActionBarActivity details, String link) {
        details.findViewById(R.id.bWebLink).performClick();
        Intent preview = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, preview.getAction());
        assertEquals(link, preview.getDataString());

        // android.R.id.home is the id of the Up arrow.
        details.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(details.isFinishing());
    }

    /** Picks a mail app from the activity's share action and returns the intent that it is sent. */
    static Intent share(ActionBarActivity activity) {
        ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Compose");
        IntentFilter rfc822 = new IntentFilter(Intent.ACTION_SEND);
        try {
            // addDataType throws a checked exception for a malformed type, so it is wrapped here
            // and the helper needs no throws clause.
            rfc822.addDataType("message/rfc822");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        // Registers a mail activity that accepts ACTION_SEND for message/rfc822, so the share
        // provider has an app to list.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(mail);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(mail, rfc822);

        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        ShareActionProvider provider = (ShareActionProvider)
                MenuItemCompat.getActionProvider(menu.findItem(R.id.menu_item_share));
        SubMenu apps = menu.addSubMenu("apps");
        // onPrepareSubMenu adds one item per resolved app, with ids counted from 0, so
        // performIdentifierAction(0, 0) picks the first app, which then receives the share intent.
        provider.onPrepareSubMenu(apps);
        apps.performIdentifierAction(0, 0);
        return shadowOf(activity).getNextStartedActivity();
    }
}
