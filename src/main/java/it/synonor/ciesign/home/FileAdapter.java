/*
 * RecyclerView adapter over a fixed array of files. Each row is inflated from file_cell, shows the
 * file name and an icon picked from the name's extension, and reports taps to the
 * FileClickListener given at construction. The array is kept by reference, so the item count is
 * its length at each query.
 */
package it.synonor.ciesign.home;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import it.synonor.ciesign.R;
import it.synonor.ciesign.ViewIds;
import it.synonor.ciesign.util.IoUtils;
import it.synonor.ciesign.widget.CustomTextView;

import java.io.File;

import kotlin.jvm.internal.Intrinsics;

public final class FileAdapter extends RecyclerView.Adapter<FileAdapter.FileViewHolder> {
    private final File[] files;
    private final FileClickListener listener;

    public FileAdapter(File[] myDataset, FileClickListener listItemClickListener) {
        super();
        Intrinsics.checkNotNullParameter(myDataset, "myDataset");
        Intrinsics.checkNotNullParameter(listItemClickListener, "listItemClickListener");
        files = myDataset;
        listener = listItemClickListener;
    }

    /**
     * Static accessor that the row click handlers use to reach the listener.
     */
    public static final FileClickListener getListener(FileAdapter adapter) {
        return adapter.listener;
    }

    @Override
    public int getItemCount() {
        return files.length;
    }

    @Override
    public void onBindViewHolder(FileViewHolder holder, int position) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        File file = files[position];
        CustomTextView fileNameView = holder.getView().findViewById(ViewIds.fileName);
        Intrinsics.checkNotNullExpressionValue(fileNameView, "holder.view.fileName");
        fileNameView.setText(file.getName());
        // Only an extension exactly equal to "pdf" gets the PDF icon; any other result, null
        // included, gets the p7m icon.
        if (Intrinsics.areEqual(IoUtils.getFileExtension(file.getName()), "pdf")) {
            ((ImageView) holder.getView().findViewById(ViewIds.fileIcon)).setImageResource(R.drawable.pdf_icon);
        } else {
            ((ImageView) holder.getView().findViewById(ViewIds.fileIcon)).setImageResource(R.drawable.p7m_icon);
        }

        // The click listener is replaced on every bind and captures this position's file. A
        // recycled row therefore reports the file it currently shows, not the one it was first
        // bound to.
        holder.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                FileAdapter.getListener(FileAdapter.this).onFileSelected(file);
            }
        });
    }

    @Override
    public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        // attachToRoot is false because RecyclerView attaches the row itself; parent is passed
        // only so the layout params are resolved.
        View cellView = LayoutInflater.from(parent.getContext()).inflate(R.layout.file_cell, parent, false);
        Intrinsics.checkNotNullExpressionValue(cellView, "textView");
        return new FileViewHolder(cellView);
    }

    public static final class FileViewHolder extends RecyclerView.ViewHolder {
        private final View itemView;

        public FileViewHolder(View view) {
            super(view);
            Intrinsics.checkNotNullParameter(view, "view");
            itemView = view;
        }

        public final View getView() {
            return itemView;
        }
    }
}
