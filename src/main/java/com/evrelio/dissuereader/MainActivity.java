package com.evrelio.dissuereader;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;

import com.evrelio.dissuereader.LibraryController.TdiController;
import com.evrelio.dissuereader.services.search.SearchActivity;

/**
 * Launcher and deep-link target hosting the library screen. Its menu opens the search, filters the
 * issues by title, removes a library and refreshes the libraries.
 */
public class MainActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        ((SearchView) menu.findItem(R.id.action_filter_issues).getActionView()).setOnQueryTextListener(this);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_open_search) {
            startActivity(new Intent(this, SearchActivity.class));
        } else if (id == R.id.action_remove_library) {
            new LibraryDeleteFragment().show(getSupportFragmentManager(), "libraries");
        } else if (id == R.id.action_refresh) {
            TdiController.getInstance().userRefreshLibraries();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    /**
     * Narrows the rows to issues whose title contains the text; an empty text shows all again.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        TdiController.getInstance().filterPublicationsWithString(newText);
        return true;
    }
}
