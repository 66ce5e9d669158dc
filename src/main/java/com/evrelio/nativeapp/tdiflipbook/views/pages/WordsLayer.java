package com.evrelio.nativeapp.tdiflipbook.views.pages;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.evrelio.nativeapp.R;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.words.NoteItem;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.words.NoteManager;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.words.Word;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.words.WordList;
import com.evrelio.nativeapp.tdiflipbook.utils.FlipbookUtils;

import java.util.ArrayList;

/**
 * Transparent layer that places one WordButton per word of a page. A long press or double tap
 * turns select mode on or off, and in select mode the two cursors can be dragged to widen or
 * shrink a run of consecutive words.
 */
public class WordsLayer extends FrameLayout {
    private static final String TAG = "WordsLayer";

    // Where we started looking for active words
    private int startX, startY;
    // Current pointer coordinates
    private int currentX, currentY;
    // Current view dimensions - from onSizeChanged
    private int currentWidth, currentHeight;
    // Delegate for communication with the main activity
    private WordsLayerDelegate delegate;
    /**
     * Null until the first word list for a page has been rendered.
     */
    private WordButton buttons[];
    // Detects long presses and double taps
    private GestureDetector gestureDetector;
    // The cursor marking the beginning of selection
    private ImageView startCursor;
    // The cursor marking the end of the selection
    private ImageView endCursor;
    // The list of words currently selected
    private ArrayList<WordButton> currentSelection;
    //The page number and word list for this layer
    private int pageNumber;
    private WordList wordList;
    // Whether the layer is in the select mode
    private boolean selectMode = false;
    // Whether the current touch was within the allowed limit (on a cursor)
    private boolean allowDrag = false;
    // True if the first cursor is being dragged, false otherwise
    private boolean firstCursorDrag = false;
    // Member to hold the last index position when a cursor drag negates from the start
    private int lastStartPosition = 0;
    // Member to hold the last index position when a cursor drag negates from the end
    private int lastEndPosition = 0;

    public WordsLayer(Context context) {
        super(context);
        initCommon(context);
    }

    public WordsLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initCommon(context);
    }

    private void initCommon(final Context context) {

        // No page number is set yet
        pageNumber = -1;

        // Initially the view size is 0
        currentWidth = 0;
        currentHeight = 0;

        // GestureDetector for long and double taps
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            // Claiming the down event keeps the rest of the gesture coming here, so a tap or a
            // swipe the pager takes over cancels the pending long press.
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                handleLongPress(e, "Long Press");
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                handleLongPress(e, "Double Tap");
                return true;
            }

            // A tap on a word of an annotation shows its comment
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                Rect tapRect = new Rect();
                for (WordButton button : buttons != null ? buttons : new WordButton[0]) {
                    button.getHitRect(tapRect);
                    if (tapRect.contains(Math.round(e.getX()), Math.round(e.getY())) && button.getNote() != null && button.getNote().getComment() != null) {
                        Toast.makeText(context, button.getNote().getComment(), Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return false;
            }
        });

        // Initial values
        currentX = startX+20;
        currentY = startY+20;

        currentSelection = new ArrayList<>();

        startCursor = new ImageView(context);
        endCursor = new ImageView(context);

        startCursor.setBackgroundColor(Color.TRANSPARENT);
        endCursor.setBackgroundColor(Color.TRANSPARENT);

        startCursor.setImageResource(R.drawable.baseline_duo_black_48);
        endCursor.setImageResource(R.drawable.baseline_duo_black_48);
        // Mirrored horizontally so the end cursor faces the opposite way to the start cursor.
        endCursor.setScaleX(-1);
    }

    /**
     * Updates the layer with the collection of words on the given page,
     * removing the current word buttons.
     *
     * @param pageNumber
     * @param filesUrl
     * @param tdiAuthToken
     */
    public void update(int pageNumber, String filesUrl, String tdiAuthToken) {

        // Remove current word buttons
        if (buttons != null) {
            // Old buttons go as soon as a new page is requested, so the layer stays empty until
            // the new list arrives.
            for (WordButton button : buttons) {
                removeView(button);
            }
            buttons = null;
        }

        this.pageNumber = pageNumber;

        // Create the word list for this page
        wordList = new WordList(pageNumber, filesUrl, tdiAuthToken);

        // Start the wordlist loading
        wordList.loadWithCallback(new WordList.WordListCallback() {
            @Override
            public void WordListLoaded(WordList wordList) {

                // Ignores a late result when update() has been called again for another page since
                // this load started.
                if (wordList.getPageNumber() == WordsLayer.this.pageNumber) {

                    renderWords(wordList.getWords());
                }
            }

            @Override
            public void WordListFailed(WordList wordList) {
            }
        });
    }

    /**
     * Render the given words on the current layer
     *
     * @param words
     */
    private void renderWords(Word[] words) {

        // Initialise the buttons array
        buttons = new WordButton[words.length];
        for (int i = 0; i < words.length; i++) {
            Word word = words[i];
            WordButton button = new WordButton(getContext(), word);
            buttons[i] = button;
            addView(button);
        }

        // Position them
        updateUIPositions();
        showNotes();
    }

    /**
     * Ends a selection, if any, and marks the words of the page's notes.
     */
    public void showNotes() {
        if (selectMode) {
            allowExternalTouches();
            selectMode = false;
            cancelSelection();
        }
        if (buttons == null || delegate == null || delegate.getNoteManager() == null) {
            return;
        }
        for (NoteItem note : delegate.getNoteManager().notesForPage(pageNumber)) {
            for (WordButton button : buttons) {
                for (int position : note.getPositions()) {
                    if (button.getWord().getPosition() == position) {
                        button.setNote(note);
                    }
                }
            }
        }
    }

    /**
     * Update the position and dimensions of each of the words according to
     * the given width and height
     */
    private void updateUIPositions() {

        if (buttons != null) {
            for (WordButton button : buttons) {

                Word word = button.getWord();
                ViewGroup.LayoutParams parameters = button.getLayoutParams();
                // The cast holds because buttons are added with addView() on this FrameLayout,
                // which gives them FrameLayout.LayoutParams.
                FrameLayout.LayoutParams frameParameters = (FrameLayout.LayoutParams)parameters;

                // Word bounds are percentages of the layer size. For example, a left of 25 on an
                // 800 px wide layer gives 200 px. Until onSizeChanged runs, width and height are
                // 0, so every button gets zero size at the origin.
                float newLeft = currentWidth * (word.getLeft() / 100f);
                float newTop = currentHeight * (word.getTop() / 100f);
                float newWidth = currentWidth * (word.getWidth() / 100f);
                float newHeight = currentHeight * (word.getHeight() / 100f);

                frameParameters.width = Math.round(newWidth);
                frameParameters.height = Math.round(newHeight);
                button.setLayoutParams(frameParameters);
                button.setX(newLeft);
                button.setY(newTop);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        currentWidth = w;
        currentHeight = h;

        updateUIPositions();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Outside select mode only the gesture detector sees the event, and its result decides
        // whether the touch is consumed.
        if (!selectMode) {

            // Pass the touch event to the gesture detector, once the page's words are there
            return buttons != null && gestureDetector.onTouchEvent(event);
        }

        switch (event.getAction()) {

            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_SCROLL:

                // Only a touch that began on a cursor drags it.
                if (!allowDrag) {
                    break;
                }

                // Gets the coordinates of the pointer triggering this event
                currentX = Math.round(event.getX());
                currentY = Math.round(event.getY());

                // Only the movement since the previous event is applied, because startX/startY are
                // reset below. A move from x=100 to x=112 shifts the cursor by 12 px.
                float displacementX = currentX - startX;
                float displacementY = currentY - startY;

                // Moves whichever cursor was last hit on ACTION_DOWN.
                if (firstCursorDrag) {
                    startCursor.setX(startCursor.getX() + displacementX);
                    startCursor.setY(startCursor.getY() + displacementY);
                } else {
                    endCursor.setX(endCursor.getX() + displacementX);
                    endCursor.setY(endCursor.getY() + displacementY);
                }

                startX = currentX;
                startY = currentY;

                detectSelection();
                break;

            case MotionEvent.ACTION_DOWN:
                endFloatingActions();
                // Gets the coordinates of the pointer triggering this event
                currentX = Math.round(event.getX());
                currentY = Math.round(event.getY());

                startX = currentX;
                startY = currentY;

                // Check to see what kind of touch it is
                Rect startRect = new Rect();
                startCursor.getHitRect(startRect);

                Rect endRect = new Rect();
                endCursor.getHitRect(endRect);

                // The start cursor is tested first, so where the two hit rects overlap it wins. A
                // touch on neither leaves both flags as they were.
                if (startRect.contains(startX, startY)) {

                    allowDrag = true;
                    firstCursorDrag = true;
                } else if (endRect.contains(startX, startY)) {

                    allowDrag = true;
                    firstCursorDrag = false;
                }

                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:

                // After the drag, both cursors snap back to the edges of the selected words.
                allowDrag = false;
                relocateCursors();
                break;
        }

        // In select mode the detector is still fed, so a long press or double tap can turn select
        // mode off.
        gestureDetector.onTouchEvent(event);
        return true;
    }

    /**
     * Normalises the cursor drag and calls for an update
     * to the current words selected
     */
    private void detectSelection() {

        // -1 means neither cursor currently lies over a word.
        int firstActiveWord = -1;
        int lastActiveWord = -1;


        // The previous selection bounds are remembered so that a cursor resting between words
        // keeps its last word.
        if (currentSelection.size() > 0) {
            WordButton firstSelectedWordButton = currentSelection.get(0);
            lastStartPosition = firstSelectedWordButton.getWord().getPosition();

            WordButton lastSelectedWordButton = currentSelection.get(currentSelection.size()-1);
            lastEndPosition = lastSelectedWordButton.getWord().getPosition();
        }

        currentSelection.removeAll(currentSelection);

        Rect buttonRect = new Rect();

        for (WordButton button : buttons) {

            button.getHitRect(buttonRect);

            // The start cursor sits left of its word, so its right edge is probed. The end cursor
            // sits right of its word, so its left edge is probed. Because of the else-if, a button
            // hit by the start probe is never tested against the end probe.
            if (buttonRect.contains(Math.round(startCursor.getX() + startCursor.getLayoutParams().width), Math.round(startCursor.getY()))) {
                firstActiveWord = button.getWord().getPosition();
            } else if (buttonRect.contains(Math.round(endCursor.getX()), Math.round(endCursor.getY()))) {
                lastActiveWord = button.getWord().getPosition();
            }
        }

        if (firstActiveWord < 0) {
            firstActiveWord = lastStartPosition;
        }

        if (lastActiveWord < 0) {
            lastActiveWord = lastEndPosition;
        }

        // If the first word is after the last word normalise the two
        if (firstActiveWord > lastActiveWord) {
            firstActiveWord = lastActiveWord;
        }

        for (WordButton button : buttons) {

            int position = button.getWord().getPosition();

            // The selection is always a contiguous range of word positions, added in the order of
            // the buttons array.
            if (position < firstActiveWord || position > lastActiveWord) {
                button.setActive(false);
            } else {
                currentSelection.add(button);
                button.setActive(true);
            }
        }
    }

    /**
     * Handles a long or double touch event and determines what happens to the cursors
     * and the selection look
     *
     * @param event
     * @param gestureName
     */
    private void handleLongPress(MotionEvent event, String gestureName) {

        // Toggles select mode. The word under the first pointer becomes the initial selection.
        Log.i(TAG, gestureName + " detected.");

        if (!selectMode) {

            Log.i(TAG, "Enabling select mode");

            MotionEvent.PointerCoords pointerCoordinates = new MotionEvent.PointerCoords();
            event.getPointerCoords(0, pointerCoordinates);

            disableExternalTouches();
            // Cursors from an earlier selection are detached before the new one is built.
            removeView(startCursor);
            removeView(endCursor);
            selectMode = true;
            currentSelection.removeAll(currentSelection);

            // Select the word under the tap, deselect all others
            for (WordButton button : buttons) {
                Rect tapRect = new Rect();
                button.getHitRect(tapRect);

                if (tapRect.contains(Math.round(pointerCoordinates.x), Math.round(pointerCoordinates.y))) {
                    button.setActive(true);
                    currentSelection.add(button);
                } else {
                    button.setActive(false);
                }
            }

                // If no word was under the tap, the selection is empty: relocateCursors()
                // cancels it and select mode ends, leaving the page as it was.
                relocateCursors();
                if (currentSelection.isEmpty()) {
                    allowExternalTouches();
                    selectMode = false;
                }
        } else {

            allowExternalTouches();
            selectMode = false;
            cancelSelection();

            Log.i(TAG, "Disabling select mode");
        }
    }

    /**
     * Sets the proper placements for both cursors
     */
    private void relocateCursors() {

        // width in density pixels
        float densityWidth = 24f;

        // so all density pixels look the same on screen
        densityWidth = FlipbookUtils.densityPixelsToPixels(getContext(), densityWidth);

        if (currentSelection.size() > 0) {

            WordButton firstWord = currentSelection.get(0);
            WordButton lastWord = currentSelection.get(currentSelection.size()-1);

            // Added only once, because addView() throws for a view that already has a parent.
            if (startCursor.getParent() == null) {
                addView(startCursor, new FrameLayout.LayoutParams(Math.round(densityWidth), Math.round(densityWidth)));
            }
            // The start cursor goes just left of the first word's bottom edge, and the end cursor
            // just right of the last word's bottom edge.
            startCursor.setX(firstWord.getX() - densityWidth);
            startCursor.setY(firstWord.getY() + firstWord.getLayoutParams().height);

            if (endCursor.getParent() == null) {
                addView(endCursor, new FrameLayout.LayoutParams(Math.round(densityWidth), Math.round(densityWidth)));
            }
            endCursor.setX(lastWord.getX() + lastWord.getLayoutParams().width);
            endCursor.setY(lastWord.getY() + lastWord.getLayoutParams().height);

            startFloatingActions();
        } else {
            cancelSelection();
        }
    }


    /**
     * Cancels the selection and removes the cursors
     */
    private void cancelSelection() {

        removeView(startCursor);
        removeView(endCursor);

        for (WordButton button : currentSelection) {
            button.setActive(false);
        }

        currentSelection.removeAll(currentSelection);

        endFloatingActions();
    }

    private void allowExternalTouches() {

        Log.i(TAG, "Allowing external touches");
        // getParent() is only non-null while the view is attached.
        getParent().requestDisallowInterceptTouchEvent(false);
        if (delegate != null) {
            delegate.enableExternalTouches();
        } else {
            Log.e(TAG, "Delegate not set for allow external touches");
        }
    }

    private void disableExternalTouches() {

        Log.i(TAG, "Preventing external touches");
        getParent().requestDisallowInterceptTouchEvent(true);
        if (delegate != null) {
            delegate.disableExternalTouches();
        } else {
            Log.e(TAG, "Delegate not set for disallow external touches");
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        final Context context = getContext();

        // The delegate is the hosting Context. Attaching inside any Context that does not
        // implement WordsLayerDelegate throws.
        if (context instanceof WordsLayerDelegate) {
            delegate = (WordsLayerDelegate) context;
            // Words rendered before the layer had its delegate get their notes now.
            showNotes();
        } else {
            throw new RuntimeException("The current activity should implement the WordsLayerDelegate interface");
        }
    }

    private void startFloatingActions() {

        if(delegate != null) {

            StringBuilder wordsStringBuilder = new StringBuilder();

            // wordIds holds word positions in selection order. The text is joined with single
            // spaces, so "the" and "cat" give "the cat".
            int[] wordIds = new int[currentSelection.size()];

            for (int i = 0; i < currentSelection.size(); i++) {

                WordButton wordButton = currentSelection.get(i);

                wordIds[i] = wordButton.getWord().getPosition();

                wordsStringBuilder.append(wordButton.getWord().getText());

                if (i < currentSelection.size() - 1) {
                    wordsStringBuilder.append(" ");
                }
            }

            delegate.startFloatingActions(wordsStringBuilder.toString(), wordIds, pageNumber);
        }
    }

    private void endFloatingActions() {

        if (delegate != null) {
            delegate.endFloatingActions();
        }
    }

    public interface WordsLayerDelegate {

        void enableExternalTouches();

        void disableExternalTouches();

        void startFloatingActions(String wordsSelected, int[] wordIds, int pageNumber);

        void endFloatingActions();

        NoteManager getNoteManager();
    }
}
