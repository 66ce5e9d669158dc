/*
 * Builds a dialog that previews a captured bitmap next to the link for its book page, and offers
 * save-to-gallery, share, print and copy-link actions. The constructor inflates the layout, wires
 * every listener and creates the AlertDialog, but nothing appears until show() is called. Save and
 * share check write-storage permission on each click; without it they hand the bitmap to the
 * CallBack and request the permission, and that click neither saves nor shares. Print and
 * copy-link need no permission.
 */
package com.evrelio.nativeapp.tdiflipbook.features.panels.clippingtool;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.print.PrintHelper;

import com.evrelio.nativeapp.FlipbookActivityPanelHelper;
import com.evrelio.nativeapp.R;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Displays the clipped image in a dialog with Share, Save and Print buttons.
 */
public class ClippingDialog
{
	/**
	 * Created at the end of the constructor; show() and the Done button both act on this single
	 * instance.
	 */
	private AlertDialog aDialog;

	public ClippingDialog( final Activity context, BookInfo bookInfo, int pageNumber, final Bitmap snapshot,
						   CallBack callBack )
	{
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder( context );
		LayoutInflater inflater = context.getLayoutInflater();
		View dialogView = inflater.inflate( R.layout.clipping_capture_dialog, null );

		ImageButton btnshare = dialogView.findViewById( R.id.btn_share );
		ImageButton btnsave = dialogView.findViewById( R.id.btn_save );
		ImageButton btnprint = dialogView.findViewById( R.id.btn_print );
		final Button btndone = dialogView.findViewById( R.id.button2 );
		final ImageView snapshotImage = dialogView.findViewById( R.id.snap_image );
		final TextView linkTextView = dialogView.findViewById( R.id.textView5 );
		// Derived from the book and page number; it is both displayed and, on tap, copied from the
		// text view.
		final String link = FlipbookActivityPanelHelper.pageUrl( bookInfo, pageNumber );

		linkTextView.setText( link );
		snapshotImage.setImageBitmap( snapshot );
		btnsave.setOnClickListener( v -> {
			// Checked on every click, so once permission is granted a later click takes the direct
			// save path.
			if ( ContextCompat.checkSelfPermission( context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED )
			{
				// The bitmap is passed off before the request because the request is asynchronous
				// and this click handler does not run again when the user answers.
				callBack.saveTempBitmap( snapshot );
				ActivityCompat.requestPermissions( context, new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, 12 );
			}
			else
			{
				// The title carries a timestamp to the second, so two saves within the same second
				// get the same title.
				SimpleDateFormat df = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss", Locale.getDefault() );
				String formattedDate = df.format( new Date() );
				// insertImage returns a content URI string on success and null on failure; only
				// the null check decides which message is shown.
				boolean saved = MediaStore.Images.Media.insertImage( context.getContentResolver(), snapshot, "Flipbook Clipping " + formattedDate, "Clipping" ) != null;
				AlertDialog.Builder resultDialogBuilder = new AlertDialog.Builder( context );
				resultDialogBuilder.setMessage( saved ? "Image saved to gallery" : "Image could not be saved" ).setTitle( saved ? "Saved" : "Not saved" );
				resultDialogBuilder.setCancelable( true );
				// The listener is empty, so the button only closes the result dialog.
				resultDialogBuilder.setPositiveButton( "Ok", ( dialog, which ) -> {
				} );
				resultDialogBuilder.create().show();
			}
		} );
		btnshare.setOnClickListener( v -> {
			if ( ContextCompat.checkSelfPermission( context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED )
			{
				// The only difference from the save branch's denied path is which callback method
				// receives the bitmap.
				callBack.saveShareBitmap( snapshot );
				ActivityCompat.requestPermissions( context, new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, 12 );
			}
			else
			{
				SimpleDateFormat df = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss", Locale.getDefault() );
				String formattedDate = df.format( new Date() );
				// The content URI returned by the gallery insert is what gets shared. Each share
				// therefore also leaves a copy in the gallery; a failed insert shares nothing.
				String saved = MediaStore.Images.Media.insertImage( context.getContentResolver(), snapshot, "Flipbook Clipping " + formattedDate,
						"Clipping" );
				if ( saved == null )
				{
					return;
				}
				Uri imageUri = Uri.parse( saved );
				Intent intent = new Intent( Intent.ACTION_SEND );
				// Needed when the context is not an activity task; here it also starts the chooser
				// in its own task.
				intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
				intent.putExtra( Intent.EXTRA_STREAM, imageUri );
				intent.setType( "image/jpeg" );
				context.startActivity( Intent.createChooser( intent, "Flipbook Clipping" ) );
			}
		} );
		btnprint.setOnClickListener( v -> {
			PrintHelper photoPrinter = new PrintHelper( context );
			// Fit mode scales the whole bitmap onto the page without cropping.
			photoPrinter.setScaleMode( PrintHelper.SCALE_MODE_FIT );
			SimpleDateFormat df = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss", Locale.getDefault() );
			String formattedDate = df.format( new Date() );
			photoPrinter.printBitmap( "Flipbook Clipping " + formattedDate, snapshot );
		} );
		linkTextView.setOnClickListener( v -> {
			ClipboardManager clipboard = ( ClipboardManager ) context.getSystemService( Context.CLIPBOARD_SERVICE );
			// Copies whatever the text view currently shows, which is the page link set above.
			ClipData clip = ClipData.newPlainText( "Link", linkTextView.getText() );
			clipboard.setPrimaryClip( clip );
			Toast.makeText( context, "Link Copied", Toast.LENGTH_SHORT ).show();
		} );
		dialogBuilder.setView( dialogView );
		aDialog = dialogBuilder.create();
		// Dismissing only hides the dialog; the same instance can be shown again through show().
		btndone.setOnClickListener( v -> aDialog.dismiss() );
	}

	public void show()
	{
		aDialog.show();
	}

	public interface CallBack
	{
		void saveShareBitmap( Bitmap bmp );

		void saveTempBitmap( Bitmap bmp );
	}
}
