/*
 * Shows one best-seller entry. onCreate first fills title, author, rank, weeks on list,
 * description and thumbnail from the launching intent's extras. It then looks the ISBN up in the
 * Google Books API with two chained Volley requests: the first response's first item supplies a
 * selfLink, and the second response's volumeInfo fills pages, publish date, publisher, categories,
 * summary and the preview button. The progress bar gives way to the scroll view when that second
 * parse finishes or when a request errors. onCreate also builds emailText, which getDefaultIntent
 * turns into the share intent attached in onCreateOptionsMenu.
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
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Cache;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BestSellerBookDetails extends ActionBarActivity {

	/**
	 * Views filled first from the extras and later from the Google Books volume; all are bound in
	 * onCreate before any request is queued.
	 */
	private TextView dBookTitle, dBookAuthor, dBookDescription, dBookRank, dBookWOL, dBookPublisher, dBookPublishDate,
					 dBookPages, dBookSumm, dBookCat;
	private ImageView dThumbImg;
	/**
	 * rank and wol hold the shortened extras shown on screen; bookSelfLink is the URL used by the
	 * second request.
	 */
	private String bookThumbUrl, rank, wol, des, isbn13, bookSelfLink;
	String webLinkUrl;
	// Defining actionbar
	ActionBar actionBar;
	Intent intent;
	Bundle extras;
	/**
	 * HTML fragment built line by line in onCreate; it starts with an open bold tag that the title
	 * line closes, and getDefaultIntent reads it for sharing.
	 */
	String emailText = "<b>";
	Button bWebLink;
	private ShareActionProvider mShareActionProvider;
	ScrollView svAll;
	ProgressBar pbLoad;	
	String tag_json_obj = "json_obj_req";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// ActionBar
		actionBar = getSupportActionBar();
		// Turns on the up arrow, whose click reaches onOptionsItemSelected as android.R.id.home.
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.best_seller_details_book);
		
		// Progress bar		
		pbLoad = (ProgressBar) this.findViewById(R.id.pbLoad);
		// The spinner stays visible and the content stays hidden until the second request fills
		// the volume fields, or until a request fails or finds no volume.
		pbLoad.setVisibility(View.VISIBLE);
		
		// ScrollView
		svAll = (ScrollView) this.findViewById(R.id.svAll);
		svAll.setVisibility(View.GONE);

		dBookTitle = (TextView) this.findViewById(R.id.dBookTitle);
		dBookAuthor = (TextView) this.findViewById(R.id.dBookAuthor);
		dBookDescription = (TextView) this.findViewById(R.id.dBookDescription);
		dThumbImg = (ImageView) this.findViewById(R.id.dBookThumb);
		dBookRank = (TextView) this.findViewById(R.id.dBookRank);
		dBookWOL = (TextView) this.findViewById(R.id.dBookWeeksOnChart);
		dBookPublisher = (TextView) this.findViewById(R.id.dBookPublisher);
		dBookPublishDate = (TextView) this.findViewById(R.id.dBookPublishDate);
		dBookPages = (TextView) this.findViewById(R.id.dBookPages);
		dBookSumm = (TextView) this.findViewById(R.id.dBookSumm);
		dBookCat = (TextView) this.findViewById(R.id.dBookCat);
		bWebLink = (Button) this.findViewById(R.id.bWebLink);

		intent = this.getIntent();
		// Each extra below is cast to String and used with no null check, so the launching intent
		// must carry title, author, rank, wol, thumb, description and isbn.
		extras = intent.getExtras();

		dBookTitle.setText((String) extras.get("title"));
		emailText = emailText + (String) extras.get("title") + "</b><br>";
		dBookAuthor.setText((String) extras.get("author"));
		emailText = emailText + (String) extras.get("author") + "<br>";

		rank = (String) extras.get("rank");
		// Keeps everything after the first five characters: a 7-character value leaves its last 2,
		// and a value shorter than five throws.
		rank = rank.substring(5);
		emailText = emailText + "New York Times Best Seller #" + rank + "<br>";
		dBookRank.setText(rank);

		wol = (String) extras.get("wol");
		// Likewise drops the first fourteen characters of the weeks-on-list extra, so the extra
		// must be at least that long.
		wol = wol.substring(14);
		emailText = emailText + "Weeks on List : " + wol + "<br>";
		dBookWOL.setText(wol);

		// Load book thumbnail
		bookThumbUrl = extras.getString("thumb");
		Cache cache  = AppController.getInstance().getRequestQueue().getCache();
		// A Volley cache hit holds the raw image bytes, which are decoded here without a network
		// trip; on a miss ImageLoader shows the loading drawable and swaps in noimage if the fetch
		// fails.
		Cache.Entry entry = cache.get(bookThumbUrl);
		if(entry != null){
		
			Bitmap data = BitmapFactory.decodeByteArray(entry.data, 0, entry.data.length);
			dThumbImg.setImageBitmap(data);
		
		}else{
			ImageLoader imageLoader = AppController.getInstance().getImageLoader();
			imageLoader.get(bookThumbUrl, ImageLoader.getImageListener(dThumbImg, R.drawable.loading, R.drawable.noimage));
			
		}
		// Load description
		des = (String) extras.get("description");
		des = des.trim();
		dBookDescription.setText(des);
		
		// Get ISBN13
		isbn13 = (String) extras.get("isbn");
		// Searches Google Books by ISBN; only the first match in items is used.
		String bookSearchString = "https://www.googleapis.com/books/v1/volumes?q=isbn:" + isbn13
				+ "&key=YOUR_API_KEY";
		
		JsonObjectRequest jsObjRequest = new JsonObjectRequest
				(Method.GET, bookSearchString, null, new Response.Listener<JSONObject>() {

		    @Override
		    public void onResponse(JSONObject response) {
		        try {
		        	// With no "items" the details from the extras are shown without the volume.
		        	JSONObject res = response.getJSONArray("items").getJSONObject(0);
		            // Parsing json object response
		            // response will be a json object
					try {
						// selfLink is the URL of that one volume's full record, fetched next for
						// its volumeInfo.
						bookSelfLink = res.getString("selfLink");	
						JsonObjectRequest newJsObjRequest = new JsonObjectRequest
								(Method.GET, bookSelfLink, null, new Response.Listener<JSONObject>() {

						    @Override
						    public void onResponse(JSONObject response) {
						        try {
						        	JSONObject res = response.getJSONObject("volumeInfo");
						            // Parsing json object response
						            // response will be a json object
									try {
										
										// Without previewLink the button gets no click listener
										// and does nothing when pressed.
										webLinkUrl = res.getString("previewLink");
										bWebLink.setOnClickListener( new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												Intent i = new Intent(Intent.ACTION_VIEW);
												i.setData(Uri.parse(webLinkUrl));
												startActivity(i);
											}
							        		
							        	});
										
									} catch (JSONException e) {
										e.printStackTrace();
									}
									
									// Each volumeInfo field sits in its own try, so a missing key
									// only swaps that one view's text for a not-found message
									// while the other fields still fill.
									try {
										dBookPages.setText("Pages - " + res.getString("pageCount"));
									} catch (JSONException e) {
										dBookPages.setText("Pages not found");
										e.printStackTrace();
									}
									try {
										String publishDate = res.getString("publishedDate");
										// A value under six characters, such as a bare four-digit
										// year, reads "Publish in"; a full year-month-day value
										// reads "Publish on".
										if (publishDate.length() < 6) {
											dBookPublishDate.setText("Publish in " + publishDate);
										} else {
											dBookPublishDate.setText("Publish on " + publishDate);
										}
									
									} catch (JSONException e) {
										dBookPublishDate.setText("Publish date not found");
										e.printStackTrace();
									}
									try {
										dBookPublisher.setText("Published by " + res.getString("publisher"));
									} catch (JSONException e) {
										dBookPublisher.setText("Publisher not found");
										e.printStackTrace();
									}
									
									StringBuilder catBuild = new StringBuilder("");
									try {
										JSONArray catArray = res.getJSONArray("categories");
										// Joins the categories one per line, so an array of
										// Fiction and Thriller shows as two lines; an empty array
										// leaves the view blank.
										for (int i = 0; i < catArray.length(); i++) { 
											if(i > 0)
												catBuild.append("\n");
											catBuild.append(catArray.getString(i));
											
								        }
										dBookCat.setText(catBuild.toString());
									} catch (JSONException e) {
										dBookCat.setText("Categories not found");
										e.printStackTrace();
									}
									
									try {
										String summ = res.getString("description");
										// The description may contain HTML markup; Html.fromHtml
										// renders it and toString keeps only the plain text.
										summ = Html.fromHtml(summ).toString();
										dBookSumm.setText(summ);
									} catch (JSONException e) {
										dBookSumm.setText("Summary not found");
										e.printStackTrace();
									}
									
									// Set visibility for gone view later
									pbLoad.setVisibility(View.GONE);
									// Reached when volumeInfo parsed.
									svAll.setVisibility(View.VISIBLE);
									
						            
						        } catch (JSONException e) {
						            e.printStackTrace();
						            
						           
						        }
						    }
						}, new Response.ErrorListener() {
						    // On a network error the details from the extras are shown.
						    @Override
						    public void onErrorResponse(VolleyError error) {
						        // hide the progress bar
						    	pbLoad.setVisibility(View.GONE);
						    	svAll.setVisibility(View.VISIBLE);
						    }
						});
				
				
				// Queued only after the first response parses, so the two requests always run one
				// after the other.
				AppController.getInstance().addToRequestQueue(newJsObjRequest, tag_json_obj);
			} catch (JSONException e) {
				
				e.printStackTrace();
			}
		    
		        } catch (JSONException e) {
		            e.printStackTrace();
		            pbLoad.setVisibility(View.GONE);
		            svAll.setVisibility(View.VISIBLE);
		        }
		    }
		}, new Response.ErrorListener() {
		    // On a network error the details from the extras are shown.
		    @Override
		    public void onErrorResponse(VolleyError error) {
		        // hide the progress bar
		    	pbLoad.setVisibility(View.GONE);
		    	svAll.setVisibility(View.VISIBLE);
		    }
		});

		// Queuing returns at once; the listeners above run later on the main thread, after
		// onCreate has returned.
		AppController.getInstance().addToRequestQueue(jsObjRequest, tag_json_obj);
				
		
	}

    
    /**
     * Puts the share action in the action bar and hands it the intent from getDefaultIntent, built
     * from whatever emailText and the description view hold at that moment.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate menu resource file.
        getMenuInflater().inflate(R.menu.action_bar_share_menu, menu);

        // Locate MenuItem with ShareActionProvider
        MenuItem item = menu.findItem(R.id.menu_item_share);
        // Fetch and store ShareActionProvider
        mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(item);
        // Connect the dots: give the ShareActionProvider its Share Intent
        mShareActionProvider.setShareIntent(getDefaultIntent());
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home id comes from the up arrow enabled in onCreate; finishing returns to the
        // previous activity.
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    
    
    private Intent getDefaultIntent() {
    	 	
    	// Wraps emailText and the description between an app header and footer as one HTML string.
    	String bookDetailsForMail = "<b>Reader's Den</b> - Android book search application <br><br>" + emailText
    			+ "<br>" + dBookDescription.getText().toString() + "<br><br>Download Reader's Den on play store!";
    	Log.i("email", bookDetailsForMail);
    	
        Intent intent = new Intent(Intent.ACTION_SEND);
        
        // message/rfc822 steers the share chooser toward email apps, and the HTML is converted to
        // styled text for the body.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_SUBJECT, "Reader's Den (" + (String) extras.get("title") + ")");
        intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(bookDetailsForMail));        
        return intent;
    }

}
