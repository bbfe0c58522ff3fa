/*
 * Feeds a list of best-seller cards from seven parallel string lists that share one index, so
 * position pos reads element pos of each list. getView inflates a card only when no recycled one
 * is given, keeps its child views in a LayoutField tag, and fills the text. It loads the thumbnail
 * from the Volley cache or through ImageLoader, then wires Read more to open BestSellerBookDetails
 * with that book's values as extras.
 */
package com.fensalix.readersden;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Cache;
import com.android.volley.toolbox.ImageLoader;

import java.util.ArrayList;

public class BestSellerCardAdapter extends BaseAdapter {
	/**
	 * Held by reference as passed in; every list must be at least as long as bookTitle, whose size
	 * is the row count.
	 */
	ArrayList<String> bookIsbn;
	ArrayList<String> bookTitle;
	ArrayList<String> bookAuthor;
	ArrayList<String> bookRank;
	ArrayList<String> bookWeeksOnList;
	ArrayList<String> bookDescription;
	ArrayList<String> bookThumbUrl;
	LayoutInflater mInflater;
	Activity mAct;

	public BestSellerCardAdapter(ArrayList<String> bookIsbn,
			ArrayList<String> bookTitle, ArrayList<String> bookAuthor,
			ArrayList<String> bookRank, ArrayList<String> bookWeeksOnList, 
			ArrayList<String> bookDescription, ArrayList<String> bookThumbUrl, 
			Activity act) {
		this.bookIsbn = bookIsbn;
		this.bookTitle = bookTitle;
		this.bookAuthor = bookAuthor;
		this.bookRank = bookRank;
		this.bookWeeksOnList = bookWeeksOnList;
		this.bookDescription = bookDescription;
		this.bookThumbUrl = bookThumbUrl;
		this.mAct = act;
		mInflater = (LayoutInflater) mAct.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	@Override
	public int getCount() {
		// A null title list counts as zero rows.
		return bookTitle == null ? 0 : bookTitle.size();
	}

	@Override
	public Object getItem(int position) {

		// No item object or id is exposed: getItem always gives null and getItemId always gives 0.
		return null;
	}

	@Override
	public long getItemId(int position) {

		return 0;
	}

	@Override
	public View getView(final int pos, View convertView, ViewGroup parent) {
		LayoutField holder;  
        
        // A null convertView means no recycled card is available, so one is inflated and its child
        // lookups are stored in the tag; otherwise the stored lookups are reused.
        if (convertView == null) {        	        	
        	convertView = mInflater.inflate(R.layout.layout_card_best_seller, parent, false);
        	holder = new LayoutField();
        	holder.title = (TextView) convertView.findViewById(R.id.book_title);
        	holder.author = (TextView) convertView.findViewById(R.id.book_author);
        	holder.thumb = (ImageView) convertView.findViewById(R.id.book_thumbnail);
        	holder.rank = (TextView) convertView.findViewById(R.id.book_rank);
        	holder.weeksOnList = (TextView) convertView.findViewById(R.id.book_weeks_on_list);
        	holder.readMore = (Button) convertView.findViewById(R.id.bReadMore);
                   	
        	convertView.setTag(holder);
        } else {
            // get initialized ViewHolder
        	holder = (LayoutField) convertView.getTag();
        }
        holder.title.setText(bookTitle.get(pos));
        holder.author.setText(bookAuthor.get(pos));
        holder.rank.setText(bookRank.get(pos));
        holder.weeksOnList.setText(bookWeeksOnList.get(pos));
        String thumbUrl = bookThumbUrl.get(pos);        
        
        // A cached thumbnail is decoded directly. On a miss ImageLoader shows the loading
        // drawable, then noimage if the fetch fails. A recycled card first drops its previous
        // book's pending image.
        if (holder.image != null) holder.image.cancelRequest();
        Cache cache  = AppController.getInstance().getRequestQueue().getCache();
		Cache.Entry entry = cache.get(thumbUrl);
		if(entry != null){
		
			Bitmap data = BitmapFactory.decodeByteArray(entry.data, 0, entry.data.length);
			holder.thumb.setImageBitmap(data);
		
		}else{
			ImageLoader imageLoader = AppController.getInstance().getImageLoader();
			// Keeping the container lets the next bind of this card cancel the request.
			holder.image = imageLoader.get(thumbUrl, ImageLoader.getImageListener(holder.thumb, R.drawable.loading, R.drawable.noimage));
			
		}
        
        // The listener is replaced on every bind, and the final pos captures this bind's position,
        // so a recycled card opens the book it now shows.
        holder.readMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                Intent intent = new Intent(mAct, BestSellerBookDetails.class);
                // These keys must match the ones BestSellerBookDetails reads; there the rank and
                // wol values are cut by fixed character counts.
                intent.putExtra("title", bookTitle.get(pos).toString());
                intent.putExtra("author", bookAuthor.get(pos).toString());
                intent.putExtra("description", bookDescription.get(pos));
                intent.putExtra("thumb", bookThumbUrl.get(pos));
                intent.putExtra("rank", bookRank.get(pos));
                intent.putExtra("wol", bookWeeksOnList.get(pos));              
                intent.putExtra("isbn", bookIsbn.get(pos));
                mAct.startActivity(intent);
			}
        	
        });

		return convertView;
	}
	
	/**
	 * View holder stored as the card's tag; image is the last ImageLoader request made for this
	 * card, or null if none has been made.
	 */
	class LayoutField {        
		TextView title;
		TextView author;
		ImageView thumb;
		ImageLoader.ImageContainer image;
		TextView rank;
		TextView weeksOnList;
		Button readMore;
	}
	

}
