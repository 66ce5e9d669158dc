/*
 * Holds one issue's metadata and drives its download and local storage. Fields marked transient
 * (delegate, BookInfo, progress views, downloadProgress) come back null or 0 after
 * deserialization, so they must be set again. startDownloading creates a BookInfo that calls back
 * into this object; those callbacks update downloadState and forward to the TdiIssueDelegate.
 * Cover dimensions come from image-view callbacks or from the cached cover file. Disk size and
 * deletion both work on BookInfo's files directory for the issue's url.
 */
package com.evrelio.dissuereader.LibraryController;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evrelio.dissuereader.TdiImageViewDelegate;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfo;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfoDownloadDelegate;

import java.io.File;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

public class TdiIssue implements Serializable, TdiImageViewDelegate, BookInfoDownloadDelegate {

	private static final long serialVersionUID = 3422579846934167297L;
	
	public String title;
	public Date date;
	public String url;
	public String publicationName;
	public int color;
	public String backgroundColor;
	
	public float version;
	public String size;
	
	
	private transient TdiIssueDelegate delegate;
	private transient BookInfo bookinfo;
	private transient WeakReference<ProgressBar> progressBarWR;
	private transient WeakReference<TextView> progressTextWR;
	/**
	 * -1 marks "not known yet"; validateDimensions checks imageHeight against this value.
	 */
	private float imageWidth = -1;
	public transient float downloadProgress;
	
	public void setProgressBar(ProgressBar progressbar){
		progressBarWR = new WeakReference<>(progressbar);
	}
	
	public void setProgressText(TextView progressText){
		progressTextWR = new WeakReference<>(progressText);
	}
	
	public void setDelegate(TdiIssueDelegate delegate){
		this.delegate = delegate;
	}

    /**
     * Ignores the stored color field and returns the int for opaque black on every call.
     */
    public int getColor() {
        return Color.parseColor("#000000");
    }
	
	public enum DOWNLOAD_STATE{
		NOTSTARTED, DOWNLOADING, DOWNLOADED
	}
	
	public DOWNLOAD_STATE downloadState;
	
	public String localPath;
	public int numFilesToDownload;
	
	public String localImagePath;

	public String preloaderColor;
	
	public String companyId;
	private float imageHeight = -1;


    public Date getDate() {
        // A missing date becomes the current time at each call and is not stored.
        return (date == null ? new Date() : date);
    }

    public String getFilesUrl() {
        // Before version 10 the content sits under a "files/" subfolder, so "issue/" at version 6
        // gives "issue/files/".
        return version < 10 ? url + "files/" : url;
    }

    public TdiIssue(String title, Date date, String url, String publicationName, String color) {
		
		this.title 				= title;
		this.date				= date;
		// Strips "index.html" so url is the base folder. Color.parseColor throws
		// IllegalArgumentException on an unrecognised color string. Version defaults to 6, which
		// selects the "files/" prefix and bookinfo.xml.
		this.url				= url.replace("index.html", "");
		this.publicationName	= publicationName;
		this.color				= Color.parseColor(color);
		this.downloadState 		= DOWNLOAD_STATE.NOTSTARTED;
		this.numFilesToDownload = 0;
		this.version			= 6;
		
	}
	
	public TdiIssue(String title, Date date, String url, String publicationName, String color, float version) {
		
		this.title 				= title;
		this.date				= date;
		this.url				= url.replace("index.html", "");
		this.publicationName	= publicationName;
		this.color				= Color.parseColor(color);
		this.downloadState 		= DOWNLOAD_STATE.NOTSTARTED;
		this.numFilesToDownload = 0;
		this.version			= version;
		
	}
	
	@Override
	public String toString() {
		
		return "TdiIssue, Title: " + this.title + ", Date: " + this.date 
				+ ", URL: " + this.url + ", Publication: " + this.publicationName 
				+ ", Color: " + this.color + ", Download State: " + this.downloadState 
				+ ", LocalPath: " + this.localPath + ", NumFiles To Download: " 
				+ this.numFilesToDownload + ", localImagePath: " + this.localImagePath 
				+ ", Company Id" + this.companyId + ", Preloader Color: " + this.preloaderColor + ", Background Color: " + this.backgroundColor;
	}
	
	public String getImageUrl() {
		// An explicit coverImage wins; otherwise the first smartphone page under the base url is
		// used.
		return (coverImage != null ? coverImage : url + "files/pages/smartphone/1.jpg");
	}
	
	public String coverImage;
	
	/**
	 * Downloading
	 */
	
	@SuppressLint("SetTextI18n")
	@Override
	public void bookInfoUpdatingProgress(float progress, BookInfo book) {

		try {

			// The value is kept even when nothing is drawn. Views are updated only while a
			// delegate and a non-live BookInfo exist. A collected view makes get() return null,
			// and the NullPointerException is swallowed.
			downloadProgress = progress;
			if (this.delegate != null && bookinfo != null && !bookinfo.isLiveView()) {
				if (progressBarWR != null && progressTextWR != null) {
					progressBarWR.get().setMax(100);
					progressBarWR.get().setProgress(Math.round(progress));
					progressTextWR.get().setText(Math.round(progress) + "%");
				}
			}

		} catch (NullPointerException ignored) { }
	}
	
	public void startDownloading(Context context){
		String urlString = url;
		// Appends the bookinfo path unless url already names it: version 6 with "issue/" gives
		// "issue/files/data/bookinfo.xml", version 8 or later gives bookinfo.json. The files
		// directory is still derived from the plain url.
		if(!urlString.contains("bookinfo.xml") && !urlString.contains("bookinfo.json"))
			urlString += version < 8 ? "files/data/bookinfo.xml": "files/data/bookinfo.json";
		// setDelegate must be called first, because delegate is used here without a null check.
		delegate.downloadStarted(this);
		downloadState = DOWNLOAD_STATE.DOWNLOADING;
		bookinfo = new BookInfo(urlString, BookInfo.getFilesDirectoryForFlipbook(url, context), false);
		bookinfo.startLoadingWithDownloadDelegate(this);
	}
	
	public void pauseDownloading(){
		// Resetting to NOTSTARTED makes isDownloading false and keeps bookInfoDownloadCompleted
		// from marking the issue DOWNLOADED. Errors from stopTasks are ignored, and bookinfo is
		// kept.
		downloadState = DOWNLOAD_STATE.NOTSTARTED;
		if(bookinfo != null){
			try {
				bookinfo.stopTasks();
			}catch (Exception ignored){}
		}
	}
	
	public boolean isDownloaded(Context context) {
		return BookInfo.isFlipbookDownloaded(url, context);
	}
    public boolean isDownloading(Context context) {
        // Both the in-memory state and BookInfo's check for the url must agree.
        return downloadState == DOWNLOAD_STATE.DOWNLOADING && BookInfo.isFlipbookDownloading(url, context);
    }
	
	@Override
	public void bookInfoDownloadCompleted(BookInfo book) {
		// Only an active download becomes DOWNLOADED; a paused one that still completes stays
		// NOTSTARTED.
		if(downloadState == DOWNLOAD_STATE.DOWNLOADING)
			downloadState = DOWNLOAD_STATE.DOWNLOADED;
		if(delegate != null){
			delegate.downloadFinished(this);
		}
	}
	
	@Override
	public void bookInfoDownloadFailedNetwork(BookInfo book) {
		downloadState = DOWNLOAD_STATE.NOTSTARTED;
		if(delegate != null){
			delegate.downloadFailedNetwork(this);
		}
		// Dropping bookinfo also stops bookInfoUpdatingProgress from drawing, since that method
		// requires bookinfo to be non-null.
		book.stopTasks();
		bookinfo = null;
	}
	
	@Override
	public void bookInfoDownloadFailedDiskSpace(BookInfo book) {
		downloadState = DOWNLOAD_STATE.NOTSTARTED;
		if(delegate != null){
			delegate.downloadFailedDiskSpace(this);
		}
		book.stopTasks();
		bookinfo = null;
	}
	
	@Override
	public boolean networkAvailable() {
		// Without a delegate the network counts as unavailable and getContext returns null.
		if(delegate != null)
			return delegate.isNetworkAvailable();
		return false;
	}
	
	@Override
	public Context getContext() {
		if(delegate != null)
			return delegate.getContext();
		return null;
	}
	
	/**
	 * Size on disk in megabytes
	 */
	public long sizeOnDisk(Context context) {

		long totalSize = 0L;
		File file = new File(BookInfo.getFilesDirectoryForFlipbook(url, context));
		if(file.exists() && file.listFiles() != null){
			File[] children = file.listFiles();
			int count = children.length;
			int index = 0;
			while (index < count) {
				File child = children[index];
				if (child.isFile()) {
					totalSize += child.length();
				} else {
					totalSize += this.folderSize(child);
				}
				++index;
			}
		}
		// Integer division truncates to whole megabytes, so 3,500,000 bytes gives 3,417 KB and
		// then 3 MB. A missing or unreadable directory gives 0.
		return totalSize / 1024L / 1024L;
	}

	/**
	 * Sums file lengths recursively in bytes; a folder whose listing is null adds 0.
	 */
	public long folderSize(File folder) {
		long totalSize = 0L;
		if(folder.listFiles() != null) {
			File[] children = folder.listFiles();
			int count = children.length;
			int index = 0;
			while (index < count) {
				File child = children[index];
				if (child.isFile()) {
					totalSize += child.length();
				} else {
					totalSize += this.folderSize(child);
				}
				++index;
			}
		}
		return totalSize;
	}

	@Override
	public void startedLoadingImage() {

	}
	
	@Override
	public void imageDownloadedWithWidth(float width, float height) {
		// Dimensions are stored before the delegate is notified, so imageReady can read them.
		// imageSet notifies without changing them.
		this.imageWidth = width;
		this.imageHeight = height;
		if(delegate != null){
			delegate.imageReady(this);
		}
	}


	@Override
	public void imageSet() {
        if(delegate != null) {
            delegate.imageReady(this);
        }
    }
	
	public float getImageWidth() {
		return this.imageWidth;
	}
	
	public float getImageHeight() {
		return this.imageHeight;
	}
	
	public void validateDimensions(Context context){

		// Runs only while the height is unknown. It reads just the bounds of the cached cover,
		// named by the MD5 of getImageUrl(), without decoding the pixels.
		if(imageHeight == -1) {

			String path = context.getCacheDir().getAbsolutePath() + File.separator + md5(getImageUrl()) + ".jpg";
			File file = new File(path);
			if (file.exists()) {
				try {
					final BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;

					BitmapFactory.decodeFile(path, options);
					imageWidth = options.outWidth;
					imageHeight = options.outHeight;
				} catch (Exception ignored) { }
			}
		}
	}
	
	/**
	 * Produces lowercase hex with each byte padded to two digits, so byte 0x0A becomes "0a".
	 * Returns "" if MD5 is unavailable. getBytes uses the platform's default charset.
	 */
	private String md5(String s) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuilder hexString = new StringBuilder();
			for (byte aMessageDigest : messageDigest) {
				String h = Integer.toHexString(0xFF & aMessageDigest);
				while (h.length() < 2) {
					h = "0" + h;
				}
				hexString.append(h);
			}
			return hexString.toString();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}

	public void deleteStoredFiles(Context context){

		try {
			String localPath = BookInfo.getFilesDirectoryForFlipbook(url, context);
			File f = new File(localPath);
			if(f.exists()){
				removeDirectory(f);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The state is reset even if deletion threw.
		downloadState = DOWNLOAD_STATE.NOTSTARTED;
	}
	
	/**
	 * Returns false for null or a non-directory and true for a missing path. Children are deleted
	 * depth-first before the directory itself, and only the final delete decides the result.
	 */
	private static boolean removeDirectory(File directory){

		if (directory == null)
			return false;
		if (!directory.exists())
			return true;
		if (!directory.isDirectory())
			return false;

		String[] list = directory.list();

		// File.list() may return null on an I/O error.
		if (list != null) {
			for (String aList : list) {
				File entry = new File(directory, aList);

				if (entry.isDirectory())
				{
					removeDirectory(entry);
				}
				else
				{
					entry.delete();
				}
			}
		}

		return directory.delete();
	}
}
