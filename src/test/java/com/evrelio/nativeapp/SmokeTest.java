package com.evrelio.nativeapp;

import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.TextView;

import com.evrelio.AppDriver;
import com.evrelio.ContentServer;
import com.evrelio.dissuereader.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SmokeTest {
    @Test
    public void opensBook() throws Exception {
        ContentServer content = new ContentServer();
        MainActivity library = AppDriver.startLibrary(content.url("library.json"), "Issue 1");
        Intent intent = AppDriver.tapIssue(library, "Issue 1");
        FlipbookActivity reader = AppDriver.openReader(intent).get();
        TextView counter = reader.findViewById(R.id.page_counter);
        System.out.println("COUNTER " + counter.getText() + " pages " + reader.getBookInfo().getNumPages());
    }
}
