/*
 * Turns seven parallel string lists into search-result cards for a ListView, one row per index.
 * Each row shows title, author, date and a thumbnail. The thumbnail is decoded from Volley's cache
 * when it is there and otherwise fetched through the shared ImageLoader. The row's button opens
 * SearchBookDetails with that book's link, title, author and description. Each list must hold an
 * entry at every index below the thumbnail list's size.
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

/**
 * A search result book card adapter.
 */
public class SearchBookCardAdapter extends BaseAdapter {

    /**
     * Kept by reference, not copied, so entries the caller adds show up after
     * notifyDataSetChanged.
     */
    ArrayList<String> bookSelfLink;
    ArrayList<String> bookTitle;
    ArrayList<String> bookAuthor;
    ArrayList<String> bookPublishDate;
    ArrayList<String> bookThumb;
    ArrayList<String> bookDes;

    Activity mAct;
    LayoutInflater mInflater;

    public SearchBookCardAdapter(ArrayList<String> bookSelfLink, ArrayList<String> bookTitle,
                                 ArrayList<String> bookAutor, ArrayList<String> bookPublishDate, ArrayList<String> bookThumb,
                                 ArrayList<String> bookDes, Activity mAct) {
        this.bookSelfLink = bookSelfLink;
        this.bookTitle = bookTitle;
        this.bookAuthor = bookAutor;
        this.bookPublishDate = bookPublishDate;
        this.bookThumb = bookThumb;
        this.bookDes = bookDes;
        this.mAct = mAct;
        mInflater = (LayoutInflater) mAct.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // The row count comes only from the thumbnail list; a null list gives zero rows.
        return bookThumb == null ? 0 : bookThumb.size();
    }

    @Override
    public Object getItem(int position) {
        // No item object or stable id is offered; rows are addressed only by position.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int pos, View view, ViewGroup viewGroup) {
        LayoutField holder;

        // Recycles row views: the holder stored in the tag saves repeated findViewById lookups
        // when a row is reused.
        if(view == null)
        {
            view = mInflater.inflate(R.layout.layout_card_book_search, viewGroup, false);
            holder = new LayoutField();
            holder.title = (TextView)view.findViewById(R.id.book_title);
            holder.thumb = (ImageView) view.findViewById(R.id.book_thumbnail);
            holder.author = (TextView) view.findViewById(R.id.book_author);
            holder.publishDate = (TextView) view.findViewById(R.id.book_publish_date);
            holder.readMore = (Button) view.findViewById(R.id.bReadMore);


            view.setTag(holder);
        } else {
            holder = (LayoutField) view.getTag();
        }
        holder.title.setText(bookTitle.get(pos));
        holder.author.setText(bookAuthor.get(pos));
        holder.publishDate.setText(bookPublishDate.get(pos));

        String url = bookThumb.get(pos);

        Cache cache = AppController.getInstance().getRequestQueue().getCache();
        // A hit in Volley's cache is decoded synchronously from the stored bytes. On a miss,
        // ImageLoader fetches the image, showing the loading drawable meanwhile and noimage on
        // error. A recycled row first drops its previous book's pending image.
        if (holder.image != null) holder.image.cancelRequest();
        Cache.Entry entry = cache.get(url);
        if(entry != null){
            // Uses the raw cached bytes as the image, with no scaling.
            Bitmap data = BitmapFactory.decodeByteArray(entry.data, 0, entry.data.length);
            holder.thumb.setImageBitmap(data);
        } else {
            ImageLoader imageLoader = AppController.getInstance().getImageLoader();
            holder.image = imageLoader.get(url, ImageLoader.getImageListener(holder.thumb,
                    R.drawable.loading, R.drawable.noimage));
        }
        // A new listener is attached on every bind so the click uses this row's current pos, not
        // the one from before the view was recycled.
        holder.readMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mIntent = new Intent(mAct, SearchBookDetails.class);
                mIntent.putExtra("bookSelfLink", bookSelfLink.get(pos).toString());
                mIntent.putExtra("bookTitle", bookTitle.get(pos).toString());
                // The extra keys, including "bookAutor", have to match those read by
                // SearchBookDetails.
                mIntent.putExtra("bookAutor", bookAuthor.get(pos).toString());
                mIntent.putExtra("bookDesc", bookDes.get(pos).toString());
                mAct.startActivity(mIntent);
            }
        });

        return view;
    }

    /**
     * Holds the child views of one row, plus the pending image request that the next bind cancels.
     */
    class LayoutField
    {
        TextView title;
        TextView author;
        TextView publishDate;
        ImageView thumb;
        ImageLoader.ImageContainer image;
        Button readMore;
    }

}
