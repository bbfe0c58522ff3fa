/*
 * Shows the full details of one book chosen from the search results. onCreate reads the title,
 * author, description and self link from the launching intent's extras, builds the share text from
 * them, and sends a Volley GET to the self link. The response listener fills each view from the
 * returned "volumeInfo" object, using a fallback text whenever a key is missing, then swaps the
 * progress bar for the scroll view. onCreateOptionsMenu later attaches a share intent built from
 * the text prepared in onCreate, so that text must be ready before the menu is created.
 */
package com.fensalix.readersden;

import android.support.v7.app.ActionBar;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.ShareActionProvider;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Cache;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen holding one book's details, filled in asynchronously from a Volley JSON request and
 * shareable through the action bar.
 */
public class SearchBookDetails extends ActionBarActivity  {
	ActionBar actionBar;
	private TextView dBookTitle, dBookAuthor, dBookRating, dBookNumberReviews, dBookPublisher, dBookPublishDate, dBookPages, dBookSumm, dBookCat;
	private ImageView dThumbImg;
	/**
	 * Set from "imageLinks.thumbnail"; it is the key for both the Volley cache lookup and the
	 * ImageLoader fetch.
	 */
	private String bookThumbUrl;
	private String bookTitle;
	Button bWebLink;
	/**
	 * Preview URL read when the button is clicked, not when the listener is attached, so it holds
	 * whatever the last response stored.
	 */
	String webLinkUrl;
	ProgressBar pbLoad;
	ScrollView svAll;
	Bundle b;
	Intent intent;
	/**
	 * Starts with an opening bold tag so that the title appended in onCreate is closed by "</b>"
	 * and shows in bold.
	 */
	String emailText="<b>";
	/**
	 * Tag under which the request is queued, letting queued requests be grouped or cancelled by
	 * tag.
	 */
	String tag_json_obj = "json_obj_req";
	private ShareActionProvider mShareActionProvider;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		// Content starts in the loading state: the progress bar is visible and the scroll view is
		// hidden until the response arrives.
		setContentView(R.layout.search_book_details_book);
		pbLoad = (ProgressBar) findViewById(R.id.pbLoad);
		pbLoad.setVisibility(View.VISIBLE);
		svAll = (ScrollView) findViewById(R.id.svAll);
		svAll.setVisibility(View.GONE);
		dBookTitle=(TextView) findViewById(R.id.dBookTitle);
		dBookAuthor=(TextView) findViewById(R.id.dBookAuthor);
		dThumbImg=(ImageView) findViewById(R.id.dBookThumb);
		dBookRating=(TextView) findViewById(R.id.dBookRating);
		dBookNumberReviews=(TextView) findViewById(R.id.dBookNumberRating);
		dBookPublisher=(TextView) findViewById(R.id.dBookPublisher);
		dBookPublishDate=(TextView) findViewById(R.id.dBookPublishDate);
		dBookPages=(TextView) findViewById(R.id.dBookPages);
		dBookSumm=(TextView) findViewById(R.id.dBookSumm);
		dBookCat=(TextView) findViewById(R.id.dBookCat);
		bWebLink=(Button) findViewById(R.id.bWebLink);
		intent=getIntent();
		b=intent.getExtras();
		String bookSelfLink=b.getString("bookSelfLink");
		bookTitle=b.getString("bookTitle");
		String bookAutor=b.getString("bookAutor");
		String bookDetails=b.getString("bookDesc");
		// Builds the HTML share body from the extras, for example "<b>Dune</b><br>Frank
		// Herbert<br><br>…"; this uses the values passed in, not the fetched details.
		emailText=emailText+bookTitle+"</b><br>"+bookAutor+"<br><br>"+bookDetails+"";
		
		JsonObjectRequest newJsObjRequest = new JsonObjectRequest(Request.Method.GET,
				bookSelfLink, null, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {

						try {
							
							// Every field below comes from this object; if it is missing, the
							// outer catch skips all the view updates.
							JSONObject newBookObject=response.getJSONObject("volumeInfo");
							
							//thumbnail image
							try{
								JSONObject imageInfo=newBookObject.getJSONObject("imageLinks");
								bookThumbUrl=imageInfo.getString("thumbnail");
								Cache cache = AppController.getInstance().getRequestQueue().getCache();
								// Uses the raw bytes Volley already cached for this URL when
								// present, avoiding a second network fetch.
								Cache.Entry entry = cache.get(bookThumbUrl);
								if(entry != null) {
									// fetch the data from cache
									Bitmap data =BitmapFactory.decodeByteArray(entry.data, 0, entry.data.length);
									dThumbImg.setImageBitmap(data);

								} else {
								ImageLoader imageLoader = AppController.getInstance().getImageLoader();
								// Otherwise the ImageLoader fetches the image, showing the loading
								// drawable meanwhile and the noimage drawable on error.
								imageLoader.get(bookThumbUrl, ImageLoader.getImageListener(dThumbImg,
												R.drawable.loading, R.drawable.noimage));
								}
							}
							catch(JSONException jse){
								// A missing "imageLinks" or "thumbnail" leaves the image view
								// unchanged and does not stop the remaining fields.
								jse.printStackTrace();
							}
							
							//Book title
							try{
								dBookTitle.setText(newBookObject.getString("title"));
							}
							catch(JSONException jse){
								// Each field has its own try block, so one missing key only swaps
								// in that field's fallback text.
								dBookTitle.setText("Not Found");
								jse.printStackTrace();
							}
							//Reviews
							try{
								dBookRating.setText(newBookObject.getString("averageRating"));
							}
							catch(JSONException jse){
								dBookRating.setText("0");
								jse.printStackTrace();
							}
							try{
								dBookNumberReviews.setText(newBookObject.getString("ratingsCount"));
							}
							catch(JSONException jse){
								dBookNumberReviews.setText("0");
								jse.printStackTrace();
							}
							//THE AUTHOR
							StringBuilder authorBuild= new StringBuilder("");
							// Authors are joined with ", ", so ["A","B"] becomes "A, B"; a missing
							// array leaves the author view empty.
							try{
								JSONArray authorArray=newBookObject.getJSONArray("authors");
								for (int a = 0; a < authorArray.length(); ++a)
								{
									if (a > 0)
										authorBuild.append(", ");

									authorBuild.append(authorArray.getString(a));
								}
								dBookAuthor.setText(authorBuild);
							}
							catch(JSONException je){
								dBookAuthor.setText(authorBuild);
								je.printStackTrace();
							}
							//preview link
							try{
								webLinkUrl=newBookObject.getString("previewLink");
								// The click handler opens the preview in whatever app handles
								// ACTION_VIEW for that URL; without "previewLink" no handler is
								// attached.
								bWebLink.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View arg0) {
										Intent i = new Intent(android.content.Intent.ACTION_VIEW);
										i.setData(Uri.parse(webLinkUrl));
										startActivity(i);

									}
								});
							}
							catch(JSONException jse){
								jse.printStackTrace();
							}
							
							//Number of pages
							try{
								dBookPages.setText("Pages - "+newBookObject.getString("pageCount"));
							}
							catch(JSONException jse){
								dBookPages.setText("Pages not found");
								jse.printStackTrace();
							}

							//publish date
							try{
								String s=newBookObject.getString("publishedDate");
								// A short value such as "2004" (4 chars) reads "Publish in 2004";
								// a full date such as "2004-05-01" reads "Publish on 2004-05-01".
								if(s.length()<6) {
									dBookPublishDate.setText("Publish in "+s+"");
								}
								else {
									dBookPublishDate.setText("Publish on "+s+"");
								}

							}
							catch(JSONException jse){
								dBookPublishDate.setText("Publish date not found");
								jse.printStackTrace();
							}

							//publisher
							try{
								dBookPublisher.setText("Published by "+newBookObject.getString("publisher"));
							}
							catch(JSONException jse){
								dBookPublisher.setText("Publisher not found");
								jse.printStackTrace();
							}
							//Categories
							StringBuilder catBuild= new StringBuilder("");
							try{
								JSONArray catArray=newBookObject.getJSONArray("categories");
								// Categories are joined with newlines, giving one category per
								// line.
								for (int a = 0; a < catArray.length(); ++a)
								{
									if (a > 0)
										catBuild.append("\n");

									catBuild.append(catArray.getString(a));
								}
								dBookCat.setText(catBuild.toString());
							}
							catch(JSONException je){
								dBookCat.setText("Categories not found");
								je.printStackTrace();
							}

							//Book description
							try{
								String str=newBookObject.getString("description");
								// The description may contain HTML markup; fromHtml parses it and
								// toString keeps only the plain text.
								str=Html.fromHtml(str).toString();
								dBookSumm.setText(str);
							}
							catch(JSONException jse){
								dBookSumm.setText("Summary not found");
								jse.printStackTrace();
							}


							// The details are revealed only once every field has been set.
							pbLoad.setVisibility(View.GONE);
							svAll.setVisibility(View.VISIBLE);

						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// On a network error only the progress bar is hidden; the scroll view
						// stays hidden.
						pbLoad.setVisibility(View.GONE);

					}
				});
		// Adding request to volley request queue
		AppController.getInstance().addToRequestQueue(newJsObjRequest, tag_json_obj);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate menu resource file.
		getMenuInflater().inflate(R.menu.action_bar_share_menu, menu);

		// Locate MenuItem with ShareActionProvider
		MenuItem item = menu.findItem(R.id.menu_item_share);

		// Fetch and store ShareActionProvider
		mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(item);
		// Attaches the share intent as soon as the menu exists, so the share item is ready without
		// extra handling on click.
		mShareActionProvider.setShareIntent(getDefaultIntent());

		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			// The up/home button closes this screen and returns to the caller.
			finish();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}
	/**
	 * Returns a share intent
	 */
	private Intent getDefaultIntent() {
	    String bookDetailsForMail=emailText;

	    Intent intent = new Intent(Intent.ACTION_SEND);
	    // Wraps the book text with an app header and a closing line; fromHtml below turns the tags
	    // into styled text.
	    bookDetailsForMail="<b>Reader's Den</b> - Android book search application <br><br>"+bookDetailsForMail+"<br><br>Download Reader's Den on play store!";
	    // The "message/rfc822" MIME type limits the share chooser to apps that handle email-style
	    // messages.
	    intent.setType("message/rfc822");
	    // Subject includes the title, for example "Reader's Den (Dune)".
	    intent.putExtra(Intent.EXTRA_SUBJECT, "Reader's Den"+" ("+bookTitle+")");
	    intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(bookDetailsForMail));
	    return intent;
	}

}
