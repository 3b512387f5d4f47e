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

import kotlin.p.d.g_2;

/**
 * Shows one row per File with its name and an icon chosen by extension.
 */
public final class FileAdapter extends RecyclerView.f_2<FileAdapter.FileViewHolder> {
    /**
     * Stored as given, not copied, so the row count is always the array length passed in.
     */
    private final File[] files;
    private final FileClickListener listener;

    public FileAdapter(File[] myDataset, FileClickListener listItemClickListener) {
        super();
        g_2.e(myDataset, "myDataset");
        g_2.e(listItemClickListener, "listItemClickListener");
        files = myDataset;
        listener = listItemClickListener;
    }

    /**
     * Static accessor used by the row click listener to reach the listener field.
     */
    public static final FileClickListener getListener(FileAdapter adapter) {
        return adapter.listener;
    }

    @Override
    public int c() {
        return files.length;
    }

    @Override
    public void j(FileViewHolder holder, int position) {
        g_2.e(holder, "holder");
        File file = files[position];
        CustomTextView fileNameView = holder.getView().findViewById(ViewIds.fileName);
        g_2.d(fileNameView, "holder.view.fileName");
        fileNameView.setText(file.getName());
        // Only an extension equal to "pdf" gets the PDF icon. Every other file gets the p7m icon.
        if (g_2.a(IoUtils.getFileExtension(file.getName()), "pdf")) {
            ((ImageView) holder.getView().findViewById(ViewIds.fileIcon)).setImageResource(R.drawable.pdf_icon);
        } else {
            ((ImageView) holder.getView().findViewById(ViewIds.fileIcon)).setImageResource(R.drawable.p7m_icon);
        }

        // A new listener is set on every bind, so a recycled row always reports the file it
        // currently shows.
        holder.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                FileAdapter.getListener(FileAdapter.this).onFileSelected(file);
            }
        });
    }

    @Override
    public FileViewHolder l(ViewGroup parent, int viewType) {
        g_2.e(parent, "parent");
        // attachToRoot is false because the RecyclerView attaches the cell itself. The parent is
        // passed only for layout params.
        View cellView = LayoutInflater.from(parent.getContext()).inflate(R.layout.file_cell, parent, false);
        g_2.d(cellView, "textView");
        return new FileViewHolder(cellView);
    }

    public static final class FileViewHolder extends RecyclerView.c0 {
        private final View itemView;

        public FileViewHolder(View view) {
            super(view);
            g_2.e(view, "view");
            itemView = view;
        }

        public final View getView() {
            return itemView;
        }
    }
}
