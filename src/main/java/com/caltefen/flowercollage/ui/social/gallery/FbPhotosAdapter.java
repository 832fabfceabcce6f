/*
 * Binds PhotoDescription items to square grid cells and, on a tap, downloads the full-size photo
 * into the app cache before handing it to the editor. Each cell loads its thumbnail through
 * Picasso at the preview size. The ViewHolder remembers which item it shows, so its click can
 * start an AsyncTask that streams the image URL into a cache file while a progress dialog tracks
 * it. On success the task casts the context to FacebookPhotoGallery and calls startPhotoEditor
 * with the file path, so the adapter must be created with that activity as its context.
 */
package com.caltefen.flowercollage.ui.social.gallery;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.caltefen.flowercollage.R;
import com.squareup.picasso.Picasso;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class FbPhotosAdapter extends RecyclerView.Adapter<FbPhotosAdapter.ViewHolder> {

    /**
     * Held by reference; after setPhotoList swaps it, the caller must call notifyDataSetChanged,
     * as the gallery does.
     */
    private ArrayList<PhotoDescription> mPhotoList;
    /**
     * Edge length of the square thumbnail, used both for each cell's layout params and for
     * Picasso's resize.
     */
    private int mPreviewSize;
    private Context mContext;


    FbPhotosAdapter(ArrayList<PhotoDescription> lists, int previewSize, Context context){
        mPhotoList = lists;
        mPreviewSize = previewSize;
        mContext = context;
    }

    public void setPhotoList(ArrayList<PhotoDescription> lists){
        mPhotoList = lists;
    }

    @Override
    public int getItemCount() {
        return mPhotoList.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if(position >= mPhotoList.size()){
            holder.image.setImageDrawable(mContext.getResources().getDrawable(R.drawable.empty_photo));
        }
        // Storing the item on the holder lets onClick know which photo to download, even after the
        // cell has been recycled and rebound.
        holder.photoDescr = mPhotoList.get(position);
        // Picasso shows the placeholder while loading and the error drawable if the thumbnail
        // fails; centerCrop fills the square without stretching.
        Picasso.with(mContext).load(holder.photoDescr.thumbUrl)
                .resize(mPreviewSize, mPreviewSize)
                .centerCrop()
                .placeholder(R.drawable.empty_photo)
                .error(R.drawable.fab_item_add)
                .into(holder.image);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.gallery_item, parent, false);
        return new ViewHolder(v);
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        ImageView image;
        PhotoDescription photoDescr;

        public ViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.gallery_item_image);
            // The image is forced to a square mPreviewSize on each side, with LinearLayout params
            // for its parent in the item layout.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(mPreviewSize, mPreviewSize);
            image.setLayoutParams(lp);
            image.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Each tap starts its own download, and every download writes to the same cache file.
            new AsyncTask<PhotoDescription, Integer, Boolean>(){

                ProgressDialog mProgressDialog;
                private String absFileName;

                @Override
                protected void onPreExecute() {
                    mProgressDialog = new ProgressDialog(mContext);
                    mProgressDialog.setTitle(R.string.fb_file_downloading_dlg_title);
                    mProgressDialog.setIndeterminate(false);
                    mProgressDialog.setMax(100);
                    mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    mProgressDialog.show();
                }

                @Override
                protected void onProgressUpdate(Integer... values) {
                    mProgressDialog.setProgress(values[0]);
                }

                @Override
                protected Boolean doInBackground(PhotoDescription... params) {
                    int count;
                    boolean success = false;
                    InputStream input = null;
                    OutputStream output = null;

                    try {
                        URL url = new URL(params[0].url);
                        URLConnection connection = url.openConnection();
                        connection.connect();

                        // determine the file size for a progress dialog
                        int fileLength = connection.getContentLength();

                        // A fixed name in the cache directory, so each download replaces the
                        // previous temporary photo.
                        File tempFile = new File(mContext.getCacheDir(),  "fb_photo_temp.jpg");
                        if(tempFile.exists()){
                            tempFile.delete();
                        }

                        absFileName = tempFile.getAbsolutePath();

                        // download the file
                        input = new BufferedInputStream(connection.getInputStream());
                        output = new FileOutputStream(tempFile);

                        byte data[] = new byte[1024];
                        long total = 0;
                        while ((count = input.read(data)) != -1) {
                            total += count;

                            // publishing the progress....
                            publishProgress((int)(total * 100 / fileLength));
                            output.write(data, 0, count);
                        }
                        output.flush();
                        // Success is set only after the whole stream is copied and flushed; any
                        // exception leaves it false.
                        success = true;

                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            if (output != null)
                                output.close();
                            if (input != null)
                                input.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    return success;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    mProgressDialog.dismiss();
                    // A failed download only closes the dialog; the editor starts only when the
                    // file was fully written.
                    if(result){
                        ((FacebookPhotoGallery)mContext).startPhotoEditor(absFileName);
                    }

                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, photoDescr);
        }
    }
}
