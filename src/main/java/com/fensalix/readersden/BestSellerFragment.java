/*
 * Builds a list of best-selling books from one network request and shows each book as a card.
 * onCreateView sets up the views and seven parallel string lists, queues a Volley GET for the JSON
 * list, and then binds an adapter to those same lists. When the response comes in, the listener
 * adds one entry per book to every list and tells the adapter to redraw. A spinner is shown while
 * the request is pending; on failure it is hidden and a toast is shown.
 */
package com.fensalix.readersden;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
 * A best seller fragment containing book cards.
 */
public class BestSellerFragment extends Fragment {
    /**
     * The fragment argument representing the section number for a fragment.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * Parallel lists that the adapter reads by index: the entries at position i in every list
     * describe the same book, so each book must add exactly one entry to every list, even when a
     * field is missing.
     */
    private ArrayList<String> bookIsbn, bookTitle, bookAuthor, bookRank, bookWeeksOnList, bookDescription, bookThumbUrl;
    /**
     * Assigned only after the request is queued. The listener reads it later, once Volley posts
     * the response to the main thread after this method has returned.
     */
    private BestSellerCardAdapter cards;
    private ListView lvResult;
    private ProgressBar pbBestSeller;
    private TextView tvNYTBS;

    /**
     * Returns a new instance of this fragment for the given section number.
     */
    public static BestSellerFragment newInstance(int sectionNumber) {
        BestSellerFragment fragment = new BestSellerFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    public BestSellerFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_best_seller, container, false);

        lvResult = (ListView) rootView.findViewById(R.id.lvResult);
        pbBestSeller = (ProgressBar) rootView.findViewById(R.id.pbBestSeller);
        // Both views start hidden. The spinner is shown just before the request is queued, and the
        // heading appears only after the first book has been parsed.
        pbBestSeller.setVisibility(View.GONE);
        tvNYTBS = (TextView) rootView.findViewById(R.id.tvNYTBS);
        tvNYTBS.setVisibility(View.GONE);

        // These lists are created empty here and filled only by the response listener, so the
        // adapter built below starts with no rows.
        bookIsbn = new ArrayList<>();
        bookTitle = new ArrayList<>();
        bookAuthor = new ArrayList<>();
        bookRank = new ArrayList<>();
        bookWeeksOnList = new ArrayList<>();
        bookDescription = new ArrayList<>();
        bookThumbUrl = new ArrayList<>();

        String tag_json_obj = "json_obj_req";
        String bookSearchString = "http://api.nytimes.com/svc/books/v2/lists/trade-fiction-paperback.json?&api-key=YOUR_API_KEY";
        pbBestSeller.setVisibility(View.VISIBLE);

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET,
                bookSearchString, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONArray bookArray = response.getJSONArray("results");

                            JSONObject bookObject;
                            JSONObject bookInfo;

                            // Reads a fixed 20 entries. If "results" holds fewer, getJSONObject
                            // throws, the outer catch ends the loop, and the books already added
                            // stay in the lists.
                            for(int i=0;i<20;i++){
                                bookObject = bookArray.getJSONObject(i);
                                // Only the first element of "book_details" is used. Title, author,
                                // ISBN, description and image come from it, while rank and weeks
                                // on the list come from the outer result object.
                                bookInfo = bookObject.getJSONArray("book_details").getJSONObject(0);

                                // Each field has its own try so that a missing key adds a
                                // placeholder instead of skipping that book. Skipping would shift
                                // the positions of the parallel lists against each other.
                                try {
                                    bookIsbn.add(bookInfo.getString("primary_isbn13"));
                                }catch(JSONException ex){
                                    bookIsbn.add("ISBN not found");
                                    ex.printStackTrace();
                                }
                                try {
                                    bookTitle.add(bookInfo.getString("title"));
                                }catch(JSONException ex){
                                    bookTitle.add("Book not found");
                                    ex.printStackTrace();
                                }
                                try {
                                    bookAuthor.add("by "+bookInfo.getString("author"));
                                }catch(JSONException ex){
                                    bookAuthor.add("not found");
                                    ex.printStackTrace();
                                }
                                try{
                                    bookRank.add("Rank "+bookObject.getString("rank"));
                                }catch(JSONException ex){
                                    bookRank.add("Book not found");
                                    ex.printStackTrace();
                                }
                                try {
                                    bookWeeksOnList.add("Weeks on list "+bookObject.getString("weeks_on_list"));
                                }catch(JSONException ex){
                                    bookWeeksOnList.add("Book not found");
                                    ex.printStackTrace();
                                }
                                try {
                                    String des = bookInfo.getString("description");

                                    // A description of three characters or fewer, such as "" or
                                    // "...", is replaced with a fixed message.
                                    if(des.length()>3){
                                        bookDescription.add(des);
                                    }
                                    else {
                                        bookDescription.add("Short description not found");
                                    }
                                }catch(JSONException ex){
                                    bookDescription.add("Book not found");
                                    ex.printStackTrace();
                                }
                                try {
                                    bookThumbUrl.add(bookInfo.getString("book_image").replaceAll("\\\\",""));
                                }catch(JSONException ex){
                                    bookThumbUrl.add("null");
                                    ex.printStackTrace();
                                }
                                // Runs once per book inside the loop, so rows appear one at a
                                // time. The spinner and heading are also updated on every pass.
                                cards.notifyDataSetChanged();
                                pbBestSeller.setVisibility(View.GONE);
                                tvNYTBS.setVisibility(View.VISIBLE);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the lists stay empty and the heading stays hidden; the toast shows
                // the same text whatever the cause of the error.
                pbBestSeller.setVisibility(View.GONE);
                Toast toast = Toast.makeText(getActivity(), "No internet connection!",
                        Toast.LENGTH_SHORT);
                toast.show();
            }
        });

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsObjRequest, tag_json_obj);

        // The adapter receives the same list objects that the listener fills, which is why
        // notifyDataSetChanged alone is enough to show new books.
        cards = new BestSellerCardAdapter(bookIsbn, bookTitle, bookAuthor, bookRank, bookWeeksOnList,
                bookDescription, bookThumbUrl, getActivity());
        lvResult.setAdapter(cards);

        return rootView;
    }
}
