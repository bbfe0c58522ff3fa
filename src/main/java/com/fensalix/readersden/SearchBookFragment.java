/*
 * Runs the book search screen: the user types a query, speaks one, or scans a barcode, and each
 * path ends in a click on the search button. That click percent-encodes the query, calls the
 * Google Books volumes endpoint with Volley, and puts the first hit at the top of six parallel
 * lists. Those lists are shared with SearchBookCardAdapter, so notifyDataSetChanged is enough to
 * refresh the ListView. Voice and scan results come back through onActivityResult, matched on
 * request codes 999 and 0, which fill the text field and trigger the same search.
 */
package com.fensalix.readersden;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.speech.RecognizerIntent;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment holding the search field, three input buttons, and a result list whose rows are backed
 * by the parallel lists below.
 */
public class SearchBookFragment extends Fragment {
	
	/**
	 * The fragment argument representing the section number for a fragment.
	 */
	private static final String ARG_SECTION_NUMBER = "section_number";
	
	private EditText etBookSearchString;
	private ListView lvResult;
	/**
	 * Parallel lists read by the adapter; each new result is inserted at index 0, so the newest
	 * search shows first.
	 */
	private ArrayList<String> bookTitle, bookAuthor, bookPublishDate, bookThumb, bookSelfLink, bookDes;
	private SearchBookCardAdapter cards;
	private ImageButton bScanBook, bVoiceSearch, bQuickSearch;
	private ProgressBar pbScanBook;
	/**
	 * Returns a new instance of this fragment for the given section
	 * number.
	 */
	public static SearchBookFragment newInstance(int sectionNumber) {
		// The section number goes into the arguments bundle, so it is restored along with the
		// fragment rather than held in a field.
		SearchBookFragment fragment = new SearchBookFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_SECTION_NUMBER, sectionNumber);
		fragment.setArguments(args);
		return fragment;
	}
	//for closing keyboard
	public static void closeKeyboard(Context c, IBinder windowToken) {
		// Hides the soft keyboard attached to the given window token; flag 0 requests no special
		// hide conditions.
		InputMethodManager mgr = (InputMethodManager) c
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.hideSoftInputFromWindow(windowToken, 0);
	}
	
	public SearchBookFragment() {
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The result lists are created anew with each view, so earlier results are not carried
		// across view recreation.
		View rootView = inflater.inflate(R.layout.fragment_book_search, container, false);

		bookTitle = new ArrayList<String>();
		bookAuthor = new ArrayList<String>();
		bookPublishDate= new ArrayList<String>();
		bookThumb = new ArrayList<String>();
		bookSelfLink = new ArrayList<String>();
		bookDes = new ArrayList<String>();

		pbScanBook=(ProgressBar) rootView.findViewById(R.id.pbScanBook);
		pbScanBook.setVisibility(View.GONE);

		etBookSearchString = (EditText) rootView.findViewById(R.id.book_search_string);
		etBookSearchString.setHintTextColor(Color.parseColor("#d3d3d3"));

		etBookSearchString.setOnEditorActionListener(new EditText.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The keyboard's search action runs the same path as tapping the search button;
				// returning true consumes the event.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					bQuickSearch.performClick();
					closeKeyboard(getActivity(),etBookSearchString.getWindowToken());
					return true;
				}
				return false;
			}
		});

		lvResult = (ListView) rootView.findViewById(R.id.lvResult);
		// barcode scan button
		bScanBook=(ImageButton) rootView.findViewById(R.id.bScan);

		bScanBook.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Starts the ZXing scanner app in product mode; the result returns to
				// onActivityResult with request code 0.
				Intent intent = new Intent("com.google.zxing.client.android.SCAN");
				intent.putExtra("com.google.zxing.client.android.SCAN.SCAN_MODE", "PRODUCT_MODE");
				startActivityForResult(intent, 0);
			}
		});

		// get voice input button
		bVoiceSearch=(ImageButton) rootView.findViewById(R.id.bVoiceSearch);
		bVoiceSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Free-form speech recognition; the result returns with request code 999.
				Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
				intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
				intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Speek now");
				startActivityForResult(intent, 999);

			}
		});

		// get quick search button
		bQuickSearch=(ImageButton) rootView.findViewById(R.id.bSearch);
		bQuickSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				closeKeyboard(getActivity(),etBookSearchString.getWindowToken());
				String searchWords = etBookSearchString.getText().toString().trim();
				// Input that is blank after trimming only shows a toast and sends no request.
				if (searchWords.isEmpty()) {

					Toast toast = Toast.makeText(getActivity(), "Enter valid data!",
							Toast.LENGTH_SHORT);
					toast.show();
				}
				else{
					
					String searchStringForGet="";
					if(searchWords.contains(" ")){
						// Spaces become "+" and other reserved or non-ASCII characters are
						// percent-encoded, so "lord of the rings" becomes "lord+of+the+rings".
						searchStringForGet=Uri.encode(searchWords, " :").replace(" ", "+");
					}
					else {
						// Everything except ':' is encoded, so a scanned "isbn:9780…" keeps the
						// colon the query prefix needs.
						searchStringForGet=Uri.encode(searchWords, ":");
					}
					String bookSearchString="https://www.googleapis.com/books/v1/volumes?q="+searchStringForGet+"&key=YOUR_API_KEY";
					// Tag used to cancel the request
					String tag_json_obj = "json_obj_req";
					// The progress bar stays visible until the success or error listener hides it.
					pbScanBook.setVisibility(View.VISIBLE);
					JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET,bookSearchString, null, new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							try {
								JSONArray bookObjectArray=response.getJSONArray("items");
								// Only the first volume in "items" is used; a response without
								// "items" goes to the "Not found!" branch.
								JSONObject bookObject = bookObjectArray.getJSONObject(0);
								// get book self link
								try{
									// Without "selfLink" nothing is added to this list, while the
									// other lists still gain an entry.
									bookSelfLink.add(0, bookObject.getString("selfLink"));
								}
								catch(JSONException jse){
									jse.printStackTrace();
								}
								JSONObject volumeObject=bookObject.getJSONObject("volumeInfo");
								// getting the book name
								try{
									bookTitle.add(0, volumeObject.getString("title"));
								}
								catch(JSONException jse){
									bookTitle.add(0, "Book not found");
									jse.printStackTrace();
								}
								//description
								try{
									bookDes.add(0, volumeObject.getString("description"));
								}
								catch(JSONException jse){
									bookDes.add(0, "Description not found");
									jse.printStackTrace();
								}
								// join all authors
								StringBuilder authorBuild= new StringBuilder("");
								try{
									JSONArray authorArray=volumeObject.getJSONArray("authors");
									for (int a = 0; a < authorArray.length(); ++a)
									{
										if (a > 0)
											authorBuild.append(", ");

										authorBuild.append(authorArray.getString(a));
									}
									// Authors are joined with ", " and prefixed, so ["A","B"]
									// becomes "by A, B".
									bookAuthor.add(0, "by "+authorBuild.toString());
								}
								catch(JSONException je){
									bookAuthor.add(0, "Data not available");
									je.printStackTrace();
								}
								//for publish date
								try{
									String s=volumeObject.getString("publishedDate");
									// A full date such as "2004-05-01" (10 chars) reads "Published
									// on …"; "2004" reads "Published in 2004".
									if(s.length()>6) {
										bookPublishDate.add(0,"Published on "+s+"");
									}
									else {
										bookPublishDate.add(0,"Published in "+s+"");
									}

								}
								catch(JSONException je){
									bookPublishDate.add(0,"Data not available");
									je.printStackTrace();
								}

								//For thumbnail

								try{
									JSONObject imageInfo=volumeObject.getJSONObject("imageLinks");
									bookThumb.add(0,imageInfo.getString("thumbnail"));
								}
								catch(JSONException je){
									// The literal string "null" marks a missing thumbnail for the
									// adapter.
									bookThumb.add(0,"null");
									je.printStackTrace();
								}

								// The adapter holds these same list objects, so notifying it is
								// enough to redraw with the new first row.
								cards.notifyDataSetChanged();
								pbScanBook.setVisibility(View.GONE);
							} catch (JSONException e) {
								pbScanBook.setVisibility(View.GONE);
								Toast toast = Toast.makeText(getActivity(), "Not found!",
										Toast.LENGTH_SHORT);
								toast.show();
								e.printStackTrace();
							}

						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							pbScanBook.setVisibility(View.GONE);
							// Any Volley error, whether from the network or the server, is
							// reported to the user as a lost connection.
							Toast toast = Toast.makeText(getActivity(), "No internet connection!",
									Toast.LENGTH_SHORT);
							toast.show();

						}
					});
					// Adding request to volley request queue
					AppController.getInstance().addToRequestQueue(jsObjRequest, tag_json_obj);
				}
			}
		});
		
		// Built after the listeners are set, but before any click can happen, so the cards field
		// is set when a response arrives.
		cards= new SearchBookCardAdapter(bookSelfLink,bookTitle, bookAuthor, bookPublishDate, bookThumb,bookDes,getActivity());		
		lvResult.setAdapter(cards);
		return rootView;
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 999: {
			if (resultCode == Activity.RESULT_OK) {
				// Put the first recognized phrase into the search field and search
				ArrayList<String> res = data
						.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				// The search button path re-reads the field, so the recognized text goes through
				// the same trimming and encoding.
				etBookSearchString.setText(res.get(0));
				bQuickSearch.performClick();

			}
			break;
		}

		case 0:
		{
			if (resultCode == Activity.RESULT_OK)
			{
				String scanContent = data.getStringExtra("SCAN_RESULT");
				String scanFormat = data.getStringExtra("SCAN_RESULT_FORMAT");

				// Handle successful scan
				Log.i("zxingResult", "contents:"+scanContent + " format:"+scanFormat);

				// Only EAN-13 scans are accepted; the code is prefixed "isbn:", so 9780… becomes
				// "isbn:9780…", and the search runs at once.
				if(scanContent!=null && scanFormat!=null && scanFormat.equalsIgnoreCase("EAN_13")){
					String scanString="isbn:"+scanContent;
					etBookSearchString.setText(scanString);
					bQuickSearch.performClick();
				}
				else{
					Toast toast = Toast.makeText(getActivity().getApplicationContext(),
							"Not a valid Scan!", Toast.LENGTH_SHORT);
					toast.show();
				}

			}
			else
			{
				// A cancelled scan, or any result that is not OK, is reported with a toast.
				Toast toast = Toast.makeText(getActivity().getApplicationContext(),
						"No book scan data received!", Toast.LENGTH_SHORT);
				toast.show();
			}
		}
		}
	}

}
