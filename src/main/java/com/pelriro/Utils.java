/*
 * Helpers that share only the context given at construction. The screen checks read the
 * configuration's size bucket. openApp starts a view intent only when some activity resolves it.
 * getTransferUtility builds an S3 transfer client whose credentials come from a Cognito identity
 * pool. The file helpers unpack zips, localise category names and cut file names out of URLs.
 * Nothing is cached, so each getTransferUtility call builds new clients.
 */
package com.pelriro;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.cognitoidentity.AmazonCognitoIdentityClient;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;

import es.itbook.panenka.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen size checks, the S3 transfer client and file helpers shared by the catalog and downloads.
 */
public class Utils {

    private final Context context;

    public Utils(Context context) {
        this.context = context;
    }

    private int screenSize() {
        // screenLayout packs several fields into one value. The mask keeps only the size bucket,
        // whose values rise from small to xlarge, so the checks below can compare with >=.
        return context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    }

    /** Large screens and above. */
    public boolean isTablet() {
        // Xlarge screens count as tablets too.
        return screenSize() >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** Extra large screens. */
    public boolean isBig() {
        return screenSize() >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Opens url in an app that takes it, and tells whether one did.
     */
    public static boolean openApp(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK lets the start work from a context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // When no activity takes the URL, nothing is started and the caller gets false, so it can
        // choose a fallback.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            return false;
        }
        context.startActivity(intent);
        return true;
    }

    /**
     * S3 transfers signed with Cognito credentials from Constants' identity pool. Both services are
     * reached at R.string.awsEndpoint.
     */
    public TransferUtility getTransferUtility(Context context) {
        String endpoint = context.getString(R.string.awsEndpoint);
        AmazonCognitoIdentityClient cognito =
                new AmazonCognitoIdentityClient(new AnonymousAWSCredentials(), new ClientConfiguration());
        // Anonymous credentials are enough because the identity calls need no signing. The
        // provider turns the pool identity into temporary credentials for S3.
        cognito.setRegion(Region.getRegion(Regions.fromName(Constants.COGNITO_POOL_REGION)));
        cognito.setEndpoint(endpoint);
        CognitoCachingCredentialsProvider credentials = new CognitoCachingCredentialsProvider(
                context, null, Constants.COGNITO_POOL_ID, null, null, cognito, null);
        AmazonS3Client s3 = new AmazonS3Client(credentials);
        s3.setRegion(Region.getRegion(Regions.fromName(Constants.BUCKET_REGION)));
        s3.setEndpoint(endpoint);
        // The bucket name holds a dot, so it goes in the path rather than the host.
        s3.setS3ClientOptions(new S3ClientOptions().withPathStyleAccess(true));
        // The transfer utility gets the application context, not the caller's.
        return new TransferUtility(s3, context.getApplicationContext());
    }

    /**
     * Unpacks every entry of folder/zipName into folder.
     */
    public void unpackZip(String folder, String zipName) {
        byte[] buffer = new byte[8192];
        // Entries are written under folder by their stored names. A directory entry is created,
        // and a file entry replaces any file of the same name. Any I/O error is printed and stops
        // the unpacking; entries already written stay in place.
        try {
            ZipInputStream zip = new ZipInputStream(new FileInputStream(new File(folder, zipName)));
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File target = new File(folder, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                OutputStream out = new FileOutputStream(target);
                int n;
                // read returns -1 at the end of the current entry, so each entry is copied on its
                // own before getNextEntry moves on.
                while ((n = zip.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                out.close();
            }
            zip.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rewrites each category's "Categoria" in place through DownloadMagazines.selectLenguaje.
     */
    public void splitCategories(JSONArray categories) throws JSONException {
        // Each object is changed in place, so the caller's array holds the localised names
        // afterwards. An object without Categoria throws JSONException part way through, and the
        // earlier objects stay rewritten.
        for (int i = 0; i < categories.length(); i++) {
            JSONObject category = categories.getJSONObject(i);
            category.put("Categoria", DownloadMagazines.selectLenguaje(category.getString("Categoria")));
        }
    }

    /** The last path segment of url. */
    public String obtenerFile(String url) {
        // For a/b/panenka50.jpg this gives panenka50.jpg. With no slash, lastIndexOf gives -1 and
        // the whole string comes back.
        return url.substring(url.lastIndexOf("/") + 1);
    }
}
