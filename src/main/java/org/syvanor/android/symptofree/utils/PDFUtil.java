/*
 * Shows a PDF from a URL, choosing between two paths by whether any installed app can view PDFs.
 * With such a viewer, showPDF hands the URL and cycle number to a background DownloadTask, which
 * saves the file in the public downloads folder and then, on the UI thread, starts the viewer on
 * it. Without one, the URL is wrapped in Google's embedded document viewer and loaded into a
 * BonusWebFragment that replaces the given container. The activity opens the file, and the context
 * answers the viewer lookup.
 */
package org.syvanor.android.symptofree.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import dk.normero.android.crashreport.DefaultExceptionHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;

import org.syvanor.android.symptofree.fragments.BonusWebFragment;

public class PDFUtil {

    private static final String PDF_MIME_TYPE = "application/pdf";

    private static final String HTML_MIME_TYPE = "text/html";

    private static final String GOOGLE_DRIVE_PDF_READER_PREFIX = "https://docs.google.com/gview?embedded=true&url=";

    private String TAG = "PDFUtil";

    private Context context;

    private Activity activity;

    private String _url;

    private String _cycleNb;

    public PDFUtil(Activity activity, Context context) {
        super();
        this.activity = activity;
        this.context = context;
    }

    /**
     * id is the container view replaced on the fallback path; cycleNb only names the downloaded
     * file.
     */
    public void showPDF(String url, String cycleNb, int id,FragmentManager supportFragmentManager) {
        if (isPDFSupported()) {
            downloadAndOpenPdf(url,cycleNb);
        } else {
            openPDFWithGoogle(url,id,supportFragmentManager);
        }
    }

    /**
     * The probe file need not exist: queryIntentActivities only matches intent filters against the
     * action, the file URI and the PDF type, and MATCH_DEFAULT_ONLY keeps activities that accept
     * CATEGORY_DEFAULT, as startActivity requires.
     */
    private boolean isPDFSupported() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "temp.pdf");
        intent.setDataAndType(Uri.fromFile(file), PDF_MIME_TYPE);
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    private void downloadAndOpenPdf(String url, String cycleNb) {
        HashMap<String, String> params = new HashMap<>();
        params.put("fileUrl", url);

        params.put("cycleNb",cycleNb);
        DownloadTask downloadTask = new DownloadTask();
        // execute runs doInBackground off the UI thread and then onPostExecute on it, so this
        // returns before the file is downloaded.
        downloadTask.execute(new HashMap[]{params});
    }

    public void openPDFWithGoogle(String url,int id,FragmentManager supportFragmentManager) {
        FragmentTransaction fragmentTransaction = supportFragmentManager.beginTransaction();
        BonusWebFragment bonusWebFragment = new BonusWebFragment();
        Bundle args = new Bundle();
        try {
            // Encoding keeps the PDF URL's own ?, & and = inside the viewer's url parameter; if
            // encoding failed, the raw URL is appended unchanged.
            url = URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "", e);
            DefaultExceptionHandler.writeExtraStcktrace(PDFUtil.class.getName(), e);
        }

        args.putString("url", GOOGLE_DRIVE_PDF_READER_PREFIX + url);
        bonusWebFragment.setArguments(args);
        // On the back stack, Back removes the viewer; commitAllowingStateLoss lets this run after
        // the activity state was saved, at the cost of the transaction being dropped if that state
        // is restored.
        fragmentTransaction.replace(id, bonusWebFragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * The result is the absolute path of the saved file, or the sentinel "ERROR" when any step
     * fails.
     */
    private class DownloadTask extends AsyncTask<HashMap<String, String>, String, String> {


        @Override
        protected String doInBackground(HashMap<String, String>... params) {
            try {
                HashMap<String, String> data = params[0];
                String fileUrl = data.get("fileUrl");
                String cycleNb = data.get("cycleNb");
                File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                // For cycleNb "12" the file is cycle_12_syvanor.pdf. An older file of that name is
                // deleted first, so an earlier download is not reused.
                String fileName = "cycle_" + cycleNb + "_syvanor.pdf";
                File file = new File(downloadDir, fileName);
                if (file.exists()) {
                    file.delete();
                }

                downloadDir.mkdirs();
                URL url = new URL(fileUrl);
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                // The POST carries no body; getInputStream throws for an HTTP error status, which
                // lands in the outer catch.
                c.setRequestMethod("POST");
                c.setDoInput(true);
                c.connect();

                InputStream inputStream = c.getInputStream();
                byte[] buffer = new byte[1024];
                int length = 0;
                FileOutputStream outputStream = new FileOutputStream(file);
                try {
                    while ((length = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, length);
                    }
                } catch (IOException e) {
                    // A copy failing midway removes the partial file before rethrowing, so the
                    // outer catch returns "ERROR" without leaving a truncated PDF; the stream is
                    // closed either way.
                    file.delete();
                    throw e;
                } finally {
                    outputStream.close();
                }

                return file.getAbsolutePath();

            } catch (Exception e) {
                Log.e(TAG, "doInBackground", e);
                DefaultExceptionHandler.writeExtraStcktrace(PDFUtil.class.getName(), e);
            }
            return "ERROR";
        }

        @Override
        protected void onPostExecute(String path) {
            try {
                if ("ERROR".equals(path)) {
                    Log.e(TAG, "Download fehlgeschlagen.");
                } else {
                    File file = new File(path);
                    Uri uri;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        uri = FileProvider.getUriForFile(activity, "org.syvanor.android.symptofree.fileprovider", file);
                    } else {
                        uri = Uri.fromFile(file);
                    }
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(uri, PDF_MIME_TYPE);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // The read grant lets the viewer open the content URI; NEW_TASK lets it start
                    // in its own task.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    activity.startActivity(intent);

                }
            } catch (Exception e) {
                // Any failure here, such as no activity taking the intent, is logged and reported,
                // never rethrown.
                Log.e(TAG, "execute", e);

                DefaultExceptionHandler.writeExtraStcktrace(PDFUtil.class.getName(), e);
            }
        }

    }

}
