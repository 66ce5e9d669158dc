package com.evrelio.dissuereader;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evrelio.dissuereader.LibraryController.TdiController;
import com.evrelio.dissuereader.LibraryController.TdiLibrary;

/**
 * Lists the saved libraries; tapping one removes it with its issues' files.
 */
public class LibraryDeleteFragment extends DialogFragment {

    /**
     * Receives the library tapped in the list.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(TdiLibrary library);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        RecyclerView list = new RecyclerView(requireContext());
        list.setLayoutManager(new LinearLayoutManager(requireContext()));
        // The adapter shares the controller's list, so a removal shows once it is notified.
        list.setAdapter(new LibraryDeleteAdapter(TdiController.getInstance().libraries, new OnListFragmentInteractionListener() {
            @Override
            public void onListFragmentInteraction(TdiLibrary library) {
                TdiController.getInstance().removeLibrary(library);
                list.getAdapter().notifyDataSetChanged();
            }
        }));
        return new AlertDialog.Builder(requireContext())
                .setTitle("Tap a library to remove it")
                .setView(list)
                .create();
    }
}
