package com.evrelio.nativeapp.tdiflipbook.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANResponse;
import com.evrelio.nativeapp.R;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * This class contains static methods for various tasks within the flipbook:
 *
 * <p>getting urls and files, filetypes, parsing etc.
 *
 */
public class FlipbookUtils {

  private static final String TAG = FlipbookUtils.class.getSimpleName();
  /**
   * Shared image loader; stays null until setPicasso is first called.
   */
  private static Picasso picasso = null;
  public static boolean textSelectionStarted;
  private static boolean useInternal = false;
  private static boolean alreadyCheckedInternal = false;

  public static String generifyUrl(String forThis) {
    String replaceBy = "_";
    String strReturn = forThis.replace("http://", "insecure[");
    strReturn = strReturn.replace("https://", "secure[");
    strReturn = strReturn.replace("/", "][");
    strReturn = strReturn.replace("?", " Query:");
    if (strReturn.charAt(strReturn.length() - 1) == '[') {
      strReturn = strReturn.substring(0, strReturn.length() - 1);
    } else {
      strReturn = strReturn.replace("[ Query:", " Query:");
    }
    strReturn = strReturn.replace(".", replaceBy);
    return strReturn;
  }

  public static String getFlipbookFilesDir(Context context) {
    return context.getFilesDir().getAbsolutePath();
  }

  public static Picasso getPicasso() {
    return picasso;
  }

  /**
   * The argument must be non-null. The previous instance is shut down before it is replaced, so
   * only the newest instance keeps running.
   */
  public static void setPicasso(Picasso picasso) {
    picasso.setIndicatorsEnabled(false);
    if (FlipbookUtils.picasso != null) {
      FlipbookUtils.picasso.shutdown();
    }

    FlipbookUtils.picasso = picasso;
  }

  /**
   * Reports whether a HEAD request to the URL answers with a status from 200 to 399. Strings
   * without an http or https scheme, and any IOException, give false.
   */
  public static Boolean remoteFileExists(String inputUrl) {
    int iLoopCount;
    int iResponseCode;
    boolean bTryAgain;
    String strLocation;
    boolean bReturn = false;

    if ((inputUrl.contains("http://")) || (inputUrl.contains("https://"))) {
      iLoopCount = 0;

      try {
        do {
          URL aURL = new URL(inputUrl);
          // This setting is static and applies to every HttpURLConnection created afterwards. The
          // manual loop below covers redirects the connection does not follow by itself, such as a
          // change between http and https.
          HttpURLConnection.setFollowRedirects(true);

          HttpURLConnection aConn = (HttpURLConnection) aURL.openConnection();
          aConn.setRequestMethod("HEAD");

          bTryAgain = false;

          if ((aConn.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM)
              || (aConn.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP)
              || (aConn.getResponseCode() == HttpURLConnection.HTTP_SEE_OTHER)
              || (aConn.getResponseCode() == 307)) {
            iLoopCount++;
            strLocation = aConn.getHeaderField("Location"); // get redirect url from "location" header field
            bTryAgain = true;
          } else {
            strLocation = inputUrl;
          }

          // The first redirect raises the count to 1 and retries at the Location URL. A second
          // redirect raises it to 2 and ends the loop without moving on, so at most one redirect
          // is followed.
          if ((bTryAgain) && (iLoopCount < 2)) {
            inputUrl = strLocation;
          }

          iResponseCode = aConn.getResponseCode();

          // After a second redirect, the 3xx code itself falls inside this range, so the file is
          // reported as existing.
          bReturn = (iResponseCode > 199) && (iResponseCode < 400);
        } while (bTryAgain && (iLoopCount < 2));
      } catch (IOException e) {
        // any connection failure counts as "does not exist"
        bReturn = false;
      }
    }

    return (bReturn);
  }

  @SuppressWarnings("ConstantConditions")
  public static JSONObject getUriJsonObject(@NonNull String strUrl, @Nullable String strLocalPath) {
    // Picks the source in this order: an existing local file, a direct GET for a URL with no local
    // path, a plain file path, and otherwise a download into the given local path.
    if (strLocalPath != null && new File(strLocalPath).exists()) {
      return jsonObjectFromFile(new File(strLocalPath));
    } else if (strLocalPath == null
        && (strUrl.contains("https://") || strUrl.contains("http://"))) {
      return getJsonObject(strUrl);
    } else if (strLocalPath == null) {
      // local file instead of url
      return jsonObjectFromFile(new File(strUrl));
    } else {
      return downloadJsonObject(strUrl, strLocalPath);
    }
  }

  @Nullable
  private static JSONObject jsonObjectFromFile(File jsonFile) {
    // Returns null when the file is missing, cannot be read, or does not hold a JSON object. Line
    // breaks are kept between lines as they are read.
    JSONObject json = null;
    StringBuilder jsonString = new StringBuilder();
    String line;

    if (jsonFile.exists()) {
      BufferedReader reader = null;
      try {
        reader = new BufferedReader(new FileReader(jsonFile));

        while ((line = reader.readLine()) != null) {
          jsonString.append(line).append('\n');
        }

        try {
          json = new JSONObject(jsonString.toString());
        } catch (JSONException e) {
          Log.e(TAG, "Failed to read json from string", e);
        }
      } catch (IOException e) {
        Log.e(TAG, "Failed to get JSONObject from file.", e);
      } finally {
        try {
          reader.close();
        } catch (IOException | NullPointerException e1) {
          Log.e(TAG, "Exception while closing connection", e1);
        }
      }
    }
    return json;
  }

  @Nullable
  private static JSONObject downloadJsonObject(
      @NonNull String strUrl, @NonNull String storagePath) {
    // Downloads only when the target file is absent, so an existing file is reused as is. Any
    // NullPointerException raised during these steps is logged and the method returns null.
    JSONObject json = null;
    File fileJson;

    try {
      Uri uri = Uri.parse(strUrl);
      fileJson = new File(storagePath);
      String fileName = uri.getLastPathSegment();
      // The folder is the absolute path with the file name removed, so "/x/files/a.json" gives
      // "/x/files/".
      String folderName = fileJson.getAbsolutePath().replace(fileJson.getName(), "");

      if (!fileJson.exists()) {
        ANResponse response =
            AndroidNetworking.download(strUrl, folderName, fileName)
                .addHeaders("User-Agent", "Flipbook Viewer Android")
                .build()
                .executeForDownload();
        if (!response.isSuccess()) {
          // A failed download removes any partial file, so the next call tries again instead of
          // reading a broken cache.
          if (fileJson.exists()) {
            fileJson.delete();
          }
          // 404 and 403 answers fail quietly, and any other failure is logged.
          if (response.getOkHttpResponse().code() != 404
              && response.getOkHttpResponse().code() != 403) {
            Log.e(
                TAG,
                "Failed to get JSONObject from url. "
                    + response.getError().getErrorDetail());
          }
        }
      }

      json = jsonObjectFromFile(fileJson);
    } catch (NullPointerException e) {
      Log.w(
          TAG,
          "Null pointer exception while attempting to load json object",
          e);
    }

    return json;
  }

  @Nullable
  private static JSONObject getJsonObject(@NonNull String strUrl) {
    JSONObject jsonObject = null;
    ANResponse response =
        AndroidNetworking.get(strUrl)
            .addHeaders("User-Agent", "Flipbook Viewer Android")
            .build()
            .executeForJSONObject();
    if (response.isSuccess()) {
      jsonObject = (JSONObject) response.getResult();
    }

    return jsonObject;
  }

  /**
   * Unlike the JSONObject version, this does not check the local file first. downloadJsonArray
   * skips the download itself when the file exists, so the result is the same.
   */
  public static JSONArray getUriJsonArray(String strUrl, @Nullable String strLocalPath) {
    if (strLocalPath == null && (strUrl.contains("https://") || strUrl.contains("http://"))) {
      return getJsonArray(strUrl);
    } else if (strLocalPath == null) {
      // local file instead of url
      return jsonArrayFromFile(new File(strUrl));
    } else {
      return downloadJsonArray(strUrl, strLocalPath);
    }
  }

  @Nullable
  private static JSONArray getJsonArray(@NonNull String strUrl) {
    JSONArray jsonArray = null;
    ANResponse response =
        AndroidNetworking.get(strUrl)
            .addHeaders("User-Agent", "Flipbook Viewer Android")
            .build()
            .executeForJSONArray();
    if (response.isSuccess()) {
      jsonArray = (JSONArray) response.getResult();
    }

    return jsonArray;
  }

  @SuppressWarnings({"ConstantConditions", "TryFinallyCanBeTryWithResources"})
  @Nullable
  private static JSONArray jsonArrayFromFile(File jsonFile) {
    JSONArray json = null;
    StringBuilder jsonString = new StringBuilder();
    String line;

    if (jsonFile.exists()) {
      BufferedReader reader = null;
      try {
        reader = new BufferedReader(new FileReader(jsonFile));

        while ((line = reader.readLine()) != null) {
          jsonString.append(line).append('\n');
        }

        json = new JSONArray(jsonString.toString());
      } catch (IOException | JSONException e) {
        Log.e(TAG, "Failed to get jsonArray from file.", e);
      } finally {
        try {
          if (reader != null) {
            reader.close();
          }
        } catch (IOException | NullPointerException ignored) {
        }
      }
    }

    return json;
  }

  @Nullable
  private static JSONArray downloadJsonArray(
      @NonNull String strUrl, @NonNull String storagePath) {
    JSONArray json = null;
    File fileJson;

    try {
      Uri uri = Uri.parse(strUrl);
      fileJson = new File(storagePath);
      String fileName = uri.getLastPathSegment();
      String folderName = fileJson.getAbsolutePath().replace(fileJson.getName(), "");

      if (!fileJson.exists()) {
        ANResponse response =
            AndroidNetworking.download(strUrl, folderName, fileName)
                .addHeaders("User-Agent", "Flipbook Viewer Android")
                .build()
                .executeForDownload();
        // Unlike the JSONObject download, every failure is logged here, including 404 and 403.
        if (!response.isSuccess()) {
          if (fileJson.exists()) {
            //noinspection ResultOfMethodCallIgnored
            fileJson.delete();
          }
          Log.e(
              TAG,
              "Failed to get JSONArray from url. " + response.getError().getErrorDetail());
        }
      }

      json = jsonArrayFromFile(fileJson);
    } catch (NullPointerException e) {
      Log.w(
          TAG,
          "Null pointer exception while attempting to load json object",
          e);
    }

    return json;
  }

  /**
   * Opens a stream to a URL or a local file and hands it to the caller, who must close it. Null
   * means the file is missing, the final status is outside 200 to 399, or the connection failed.
   */
  public static InputStream getInputStreamForParser(String strContent) {
    InputStream inputStream = null;
    File file;

    if (strContent.contains("http://") || strContent.contains("https://")) {
      // parse online
      int iLoopCount = 0;
      boolean bTryAgain;
      int iResponseCode;
      String strLocation;
      HttpURLConnection aConn;

      try {
        // Same redirect rule as remoteFileExists, using the default GET method: at most one
        // redirect is followed before the status is checked.
        do {
          URL aURL = new URL(strContent);
          HttpURLConnection.setFollowRedirects(true);

          aConn = (HttpURLConnection) aURL.openConnection();

          bTryAgain = false;

          if ((aConn.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM)
              || (aConn.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP)
              || (aConn.getResponseCode() == HttpURLConnection.HTTP_SEE_OTHER)
              || (aConn.getResponseCode() == 307)) {
            iLoopCount++;
            strLocation = aConn.getHeaderField("Location"); // get redirect url from "location" header field
            bTryAgain = true;
          } else {
            strLocation = strContent;
          }

          if ((bTryAgain) && (iLoopCount < 2)) {
            strContent = strLocation;
          }
        } while (bTryAgain && (iLoopCount < 2));

        // The status is read from the last connection in the loop, and its body is returned
        // without being buffered.
        iResponseCode = aConn.getResponseCode();

        if ((iResponseCode > 199) && (iResponseCode < 400)) {
          inputStream = aConn.getInputStream();
        }
      } catch (IOException e) {
        // stream stays null on connection failure
      }
    } else {
      file = new File(strContent);

      try {
        if (file.exists()) {
          inputStream = new FileInputStream(file);
        } else {
          Log.e(TAG, "File does not exist");
        }
      } catch (FileNotFoundException e) {
        e.printStackTrace();
      }
    }

    return inputStream;
  }

  @Nullable
  @SuppressWarnings("unused")
  public static XmlPullParser getUriXmlPullParser(String strUri) {
    XmlPullParserFactory factory;
    XmlPullParser parser = null;

    try {
      factory = XmlPullParserFactory.newInstance();
      factory.setNamespaceAware(true);
      parser = factory.newPullParser();
    } catch (XmlPullParserException e) {
      Log.d("getUriXmlPullParser", "Unable to create XmlPullParser", e);
      return null;
    }

    InputStream inputStream = getInputStreamForParser(strUri);

    try {
      // A null encoding lets the parser detect it from the input. Any exception from setInput,
      // including when no stream could be opened, gives null instead of a parser.
      parser.setInput(inputStream, null);
    } catch (Exception e) {
      parser = null;
    }

    return parser;
  }

  // Creates a MD5 hash of that string
  public static String md5(String s) {
    try {
      // Create MD5 Hash
      MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
      // The bytes use the platform default charset.
      digest.update(s.getBytes());
      byte[] messageDigest = digest.digest();

      // Create Hex String, two digits per byte
      StringBuilder hexString = new StringBuilder();
      for (byte aMessageDigest : messageDigest) {
        // Masking with 0xFF turns the signed byte into 0 to 255. Padding keeps two digits per
        // byte, so 10 gives "0a" instead of "a", and the result is always 32 lowercase hex
        // characters.
        String hex = Integer.toHexString(0xFF & aMessageDigest);
        while (hex.length() < 2) {
          hex = "0" + hex;
        }
        hexString.append(hex);
      }
      return hexString.toString();
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    }
    // Reached only when MD5 is not available.
    return "";
  }

  @SuppressWarnings("SpellCheckingInspection")
  public static String encryptAES(String keyPass, String clearText) {
    try {
      byte[] mIv = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

      // The UTF-8 key bytes must be 16, 24 or 32 long for AES. Any other length makes init throw,
      // and the method returns null.
      byte[] raw = keyPass.getBytes("UTF-8");

      SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");

      // Instantiate the cipher
      Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

      // Instantiate the parameter spec
      IvParameterSpec param = new IvParameterSpec(mIv);

      cipher.init(Cipher.ENCRYPT_MODE, skeySpec, param);
      // The clear text uses the platform default charset. PKCS5 padding rounds it up to whole
      // 16-byte blocks, so a 5-byte input gives 16 bytes of cipher text.
      byte[] encryptedText = cipher.doFinal(clearText.getBytes());

      StringBuilder hexString = new StringBuilder();
      for (byte b : encryptedText) {
        hexString.append(String.format("%02X", b));
      }

      // The upper-case hex text is Base64-encoded with no line breaks. For example, 16 cipher
      // bytes give 32 hex characters and then 44 Base64 characters.
      return Base64.encodeToString(hexString.toString().getBytes(), Base64.NO_WRAP);
    } catch (Exception e) {
      return null;
    }
  }

  // Make calculations for UI based on device dp/density
  public static int densityPixelsToWholePixels(Context context, int dp) {
    // The cast truncates, so 10 dp at density 2.625 gives 26.25 and then 26.
    return (int)
        TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
  }

  /**
   * Keeps the fraction, so 10 dp at density 2.625 returns 26.25.
   */
  public static float densityPixelsToPixels(Context context, float dp) {
    return TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
  }

  /**
   * Counts only the CONNECTED state, so a network that is still connecting gives false. Any
   * exception, such as a missing permission, also gives false.
   */
  public static boolean isNetworkOnline(Context context) {
    boolean status = false;
    try {
      ConnectivityManager cm =
          (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      if (cm != null) {
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null
            && netInfo.getState() == NetworkInfo.State.CONNECTED) {
          status = true;
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
    return status;
  }

  public static boolean isDeviceSmartphone(Context context) {
    // The answer depends on the R.bool.tablet value that resources pick for the current
    // configuration.
    return !context.getResources().getBoolean(R.bool.tablet);
  }

  /**
   * Collects files whose names end with a suffix, searching through subfolders.
   */
  private static class FileExtensionFinder implements FileFilter {

    private final String fileName;
    /**
     * Results build up across calls, so reusing one finder also returns the files found by earlier
     * searches.
     */
    private final List<File> foundFiles;

    FileExtensionFinder(String fileName) {
      this.fileName = fileName;
      this.foundFiles = new ArrayList<>();
    }

    public boolean accept(File file) {
      // Directories always pass the filter so that findFiles can recurse into them. The name is
      // lowercased but the suffix is not, so a suffix such as ".PDF" never matches.
      return file.isDirectory() || file.getName().toLowerCase().endsWith(fileName);
    }

    List<File> findFiles(File... files) {
      for (File file : files) {
        if (file.isDirectory()) {
          this.findFiles(file.listFiles(this));
        } else {
          if (file.getName().toLowerCase().endsWith(fileName)) {
            foundFiles.add(file);
          }
        }
      }

      return foundFiles;
    }
  }
}
